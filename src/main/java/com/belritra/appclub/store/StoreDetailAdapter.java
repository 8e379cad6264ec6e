/*
 * Backs a store list view with a flat list of Config rows, where each row's retries value picks
 * its kind: 0 is a book entry, 3 a loading spinner, 5 a more button and 6 a last-page label. Pages
 * arrive through setItems, which appends them and then one footer row chosen by the last-page
 * flag. removeItemsOfType can drop every row of one kind, such as footer or spinner rows. getView
 * fills a single shared cell layout and, for each known kind, shows one of its four areas and
 * hides the rest.
 */
package com.belritra.appclub.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Config;
import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class StoreDetailAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Config> items;
    /**
     * Records whether the latest setItems call was told it held the final page; it is only read
     * back through isLastPage.
     */
    private boolean lastPage = false;

    StoreDetailAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    /**
     * Appends a placeholder row whose only set value is its kind in retries, leaving the other
     * Config fields as new Config() makes them, and refreshes the list at once.
     */
    void addItem(int itemType) {
        Config item = new Config();
        item.retries = itemType;
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public Config getItem(int position) {
        if (items == null) return null;
        // Negative positions and positions at or past the end give null instead of throwing, which
        // getView and removeItemsOfType both rely on.
        if (items.size() <= position || position < 0) return null;
        return items.get(position);
    }

    boolean isLastPage() { return lastPage; }

    void removeItemsOfType(int itemType) {
        int i = 0;
        // The index only advances past kept rows; after a removal the next row shifts into slot i
        // and is checked on the next pass, so kinds [0,5,5,0] with itemType 5 end as [0,0].
        while (i < getCount()) {
            Config item = getItem(i);
            if (item == null || item.retries != itemType) {
                i++;
                continue;
            }
            items.remove(i);
        }
        notifyDataSetChanged();
    }

    /**
     * New rows are appended after the existing ones, not swapped in; a null list empties the
     * adapter and an empty list adds nothing, and in every case a footer row follows.
     */
    void setItems(ArrayList<Config> aItems, boolean lastPage) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (aItems == null) {
            items.clear();
        } else if (aItems.size() > 0) {
            items.addAll(aItems);
        }

        this.lastPage = lastPage;
        // footer row: 6 shows the last-page label, 5 the "more" button
        addItem(lastPage ? 6 : 5);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled cell is reused as it is, so each branch below sets the visibility of all four
        // areas, or areas from an earlier row kind would stay visible.
        View vi = view;
        if(vi == null) {
            vi = inflater.inflate(R.layout.storedetail2cell, parent, false);
        }

        if (items == null) return vi;
        if (items.size() <= i) return vi;
        Config item = getItem(i);
        if (item == null) return vi;
        if (vi == null) return vi;

        LinearLayout lay_main = (LinearLayout) vi.findViewById(R.id.lay_main);
        Button btn_more = (Button) vi.findViewById(R.id.btn_more);
        ProgressBar progress_load = (ProgressBar) vi.findViewById(R.id.progress_load);
        TextView txt_last = (TextView) vi.findViewById(R.id.txt_last);

        // Row kinds other than 0, 3, 5 and 6 match no case and keep whatever the recycled cell
        // last showed.
        switch (item.retries) {
            case 0:
                lay_main.setVisibility(View.VISIBLE);
                btn_more.setVisibility(View.GONE);
                progress_load.setVisibility(View.GONE);
                txt_last.setVisibility(View.GONE);

                TextView txtBookTitle = (TextView) vi.findViewById(R.id.txtBookTitle);
                if (txtBookTitle != null) txtBookTitle.setText(item.name);

                String reg_date = item.path;
                // Only the first ten characters of path are shown, so a 16-character value is cut
                // to its first 10, while shorter or null values pass through unchanged.
                if (reg_date != null && reg_date.length() > 10) {
                    reg_date = reg_date.substring(0, 10);
                }
                TextView txtRegDate = (TextView) vi.findViewById(R.id.txtRegDate);
                if (txtRegDate != null) {
                    txtRegDate.setText(reg_date);
                }

                TextView txtPrice = (TextView) vi.findViewById(R.id.txtPrice);
                TextView txtFree = (TextView) vi.findViewById(R.id.txtFree);
                TextView txtDown = (TextView) vi.findViewById(R.id.txtDown);

                // Exactly one of the price, free and downloaded labels is made visible; secure is
                // checked before debug, and the paid case applies only when both are false.
                if (item.secure) {
                    // 무료
                    if (txtPrice != null) {
                        txtPrice.setVisibility(View.GONE);
                    }
                    if (txtFree != null) {
                        txtFree.setVisibility(View.VISIBLE);
                        txtFree.setText("무료");
                    }
                    if (txtDown != null) {
                        txtDown.setVisibility(View.GONE);
                    }
                } else if (item.debug) {
                    // 이미 받음
                    if (txtPrice != null) {
                        txtPrice.setVisibility(View.GONE);
                    }
                    if (txtFree != null) {
                        txtFree.setVisibility(View.GONE);
                    }
                    if (txtDown != null) {
                        txtDown.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 유료
                    if (txtPrice != null) {
                        txtPrice.setVisibility(View.VISIBLE);
                    }
                    if (txtFree != null) {
                        txtFree.setVisibility(View.GONE);
                    }
                    if (txtDown != null) {
                        txtDown.setVisibility(View.GONE);
                    }

                    // Paid rows show port formatted by AppUtils.formatThousands followed by the
                    // money unit.
                    String strPrice = AppUtils.formatThousands(item.port) + " 머니";
                    if (txtPrice != null) {
                        txtPrice.setText(strPrice);
                    }
                }

                // Rows with neither verbose nor debug set are drawn dimmed at 30 percent opacity.
                lay_main.setAlpha((item.verbose || item.debug) ? 1f : .3f);
                break;
            case 5:
                lay_main.setVisibility(View.GONE);
                btn_more.setVisibility(View.VISIBLE);
                progress_load.setVisibility(View.GONE);
                txt_last.setVisibility(View.GONE);
                break;
            case 3:
                lay_main.setVisibility(View.GONE);
                btn_more.setVisibility(View.GONE);
                progress_load.setVisibility(View.VISIBLE);
                txt_last.setVisibility(View.GONE);
                break;
            case 6:
                lay_main.setVisibility(View.GONE);
                btn_more.setVisibility(View.GONE);
                progress_load.setVisibility(View.GONE);
                txt_last.setVisibility(View.VISIBLE);
                break;
        }

        return vi;
    }
}

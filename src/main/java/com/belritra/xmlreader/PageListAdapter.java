/*
 * Feeds a list view with table-of-contents rows, each showing a TocEntry title beside its page
 * number. The adapter keeps the list it was given rather than a copy, so position n in the view is
 * entry n, and getItem returns that entry's title.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bms.romanceg.R;

import java.util.ArrayList;
import java.util.Locale;

class PageListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<TocEntry> items;
    private int itemLayout;

    PageListAdapter(Context context, int cellLayout, ArrayList<TocEntry> itemlist) {
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        items = itemlist;
        itemLayout = cellLayout;
    }

    @Override
    public String getItem(int position) {
        return items.get(position).title;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if( row == null ) {
            // A row is inflated only when no recycled view is offered; both text cells are
            // overwritten on each call, so reused rows show the current entry.
            row = inflater.inflate(itemLayout, parent, false);
        }

        TextView cellTitle = (TextView)row.findViewById(R.id.cell_title);
        cellTitle.setText(items.get(position).title);
        // page numbers are shown one-based
        String strpage = String.format(Locale.KOREA, "%d", items.get(position).pageIndex + 1);
        // With pageIndex 4 the cell shows "5", while the stored index stays zero-based.
        TextView cellPage = (TextView)row.findViewById(R.id.cell_page);
        cellPage.setText(strpage);

        row.setBackgroundColor(0xFFFFFFFF);

        return row;
    }

}

/*
 * Binds a list of Progress records to list rows, reusing one inflated row layout for every kind of
 * row. getView reads each record's position field as a row type. Types 5 and 6 show the "more" or
 * "last" footer in place of the book content. The other types (0, 1000, 1001, 4, 1 and the rest)
 * choose which of the cover, title, download, expiry, badge, read-rate and download-progress
 * widgets are visible. Rows are recycled, so each bind resets alpha, visibility and selection
 * before branching. The edit-mode flag is shared by all rows and applies only to rows bound after
 * it changes.
 */
package com.belritra.appclub.stand;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Progress;
import app.store.AppUtils;
import app.store.CoverManager;

import com.bms.romanceg.R;
import com.belritra.appclub.ReadRateView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps the caller's list itself rather than a copy, so changes to that list appear when rows are
 * next bound.
 */
class StandCellAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
    private ArrayList<Progress> items = null;

    /**
     * Read on every bind to show the checkboxes and to hide read-rate and series controls.
     */
    private boolean editMode = false;

   StandCellAdapter(Context context_, ArrayList<Progress> data_) {
        super();

        context = context_;
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = data_;

        editMode = false;
    }

    /**
     * Returns "" when the cell, its source or the source title is null; only after those checks
     * does a series row (position 1000) get productName instead of title.
     */
    private String getBookTitle(Progress cellItem) {
        if(cellItem == null)
            return "";

        if(cellItem.source == null)
            return "";

        if(cellItem.source.title == null)
            return "";

        // 연재인 경우 회차 제목을 보여준다.
        if(cellItem.position == 1000) {
            return cellItem.source.productName;
        }

        return cellItem.source.title;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Progress getItem(int position) {
        // Returns null for an index at or past the end instead of throwing, and getView then
        // returns the row unbound.
        if(items == null)
            return null;

        if(items.size() <= position)
            return null;

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    void setEditMode(boolean mode) {
        editMode = mode;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TextView readRateText;
        RelativeLayout readRate;
        Progress cell = null;
        String title = "";
        String regDate = "";

        // Inflates only when no recycled row is offered; passing false leaves attaching the row to
        // the list.
        if(view == null) {
            view = inflater.inflate(R.layout.appclubcustomstandcell, parent, false);
        }

        cell = getItem(position);

        if(cell == null) {
            return view;
        }


        // An earlier bind may have hidden or dimmed this recycled row, so visibility and alpha are
        // restored first; the selected state marks loaded records.
        View contentView = view.findViewById(R.id.layout_main);
        contentView.setVisibility(View.VISIBLE);
        contentView.setAlpha(1.0f);
        contentView.setSelected(cell.loaded);


        RelativeLayout moreCell = (RelativeLayout)view.findViewById(R.id.layout_more);
        LinearLayout lastCell = (LinearLayout)view.findViewById(R.id.layout_last);


        // Both footers start hidden, and only types 5 and 6 show them again.
        lastCell.setVisibility(View.GONE);
        moreCell.setVisibility(View.GONE);
        TextView downinfo = (TextView)view.findViewById(R.id.cell_book_downloadInfo);

        // Placeholder rows return before cell.source is read, so they need no book data.
        if(cell.position == 5) {
            moreCell.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);

            return view;
        }

        if(cell.position == 6) {
            lastCell.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);

            return view;
        }

        String guid = cell.source.bookGuid;
        // Uses the cover file for the book's guid when it exists, and otherwise the bundled
        // placeholder cover.
        String filePath = CoverManager.getOrCreateCoverPath(context, guid);
        ImageView cover = (ImageView)view.findViewById(R.id.cell_img_bookcover);
        if(AppUtils.fileExists(filePath) == true) {
            cover.setImageBitmap(BitmapFactory.decodeFile(filePath));
        } else {
            cover.setImageResource(R.drawable.bookcover);
        }

        TextView titleView = (TextView) view.findViewById(R.id.cell_book_title);
        TextView regDateView = (TextView)view.findViewById(R.id.cell_book_regdate);
        TextView downloadDate = (TextView)view.findViewById(R.id.cell_book_down);
        TextView expiryDate = (TextView)view.findViewById(R.id.cell_book_expirydate);
        TextView isFree = (TextView)view.findViewById(R.id.cell_booktype);
        TextView publisher = (TextView)view.findViewById(R.id.cell_book_author_publisher);

        expiryDate.setVisibility(View.VISIBLE);

        TextView category = (TextView)view.findViewById(R.id.cell_book_category);
        // The category view is optional in the layout, so a missing one is skipped.
        if(category != null) {
            category.setText(cell.source.category);
        }

        publisher.setText(cell.source.author + " / " + cell.source.publisher);
        publisher.setVisibility(View.VISIBLE);



        // 도서제목
        title = cell.source.title;


        //다운로드일자
        int len = cell.source.downDate.length();
        // A date of at least 16 characters shows its first 11 after the label, so a 19-character
        // value shows 11 characters and a 15-character value shows nothing.
        if(len >= 16) {
            regDate = "다운로드: " + cell.source.downDate.substring(0, 11);
        } else {
            regDate = "";
        }
        downloadDate.setText(regDate);

        int totalVolume = cell.source.totalBookCount;
        boolean isSeriesEnd = AppUtils.isYes(cell.source.concluded);
        if(cell.position == 1000) {
            // 전체권 보여주지 않는 연재도서가 있다.
            if (totalVolume > 0) {
                // For example, sameCount 3, totalVolume 10 and a complete series give "다운 3 권 / 총
                // 10 권  완결".
                String szDownCount = String.format(Locale.KOREA, "다운 %d 권 / 총 %d 권  %s", cell.source.sameCount, totalVolume, (isSeriesEnd ? "완결" : "미완결"));
                downinfo.setText(szDownCount);
            } else {
                String szDownCount = String.format(Locale.KOREA, "다운 %d 권", cell.source.sameCount);
                downinfo.setText(szDownCount);
            }
        } else {
            // Non-series rows clear this text so that a recycled series row's count does not
            // remain.
            downinfo.setText("");
        }

        // Cleared first, so rows without a download date, or whose expiry check fails, show no
        // expiry text.
        expiryDate.setText("");
        if(cell.source.downDate != null && cell.source.downDate.isEmpty() == false) {
            // A short or null expiry date throws here. The exception is caught, so the expiry text
            // keeps the empty value set above.
            try {
                // 만료된 도서는 회색처리.
                if (AppUtils.isExpired(cell.source) == true) {
                    // Expired books are drawn at 0.3 alpha, and all others at full alpha.
                    contentView.setAlpha(0.3f);
                } else {
                    contentView.setAlpha(1.0f);
                }

                // The expiry date, cut to 11 characters, appears only when isWithinOneYear holds
                // for the download and expiry dates.
                if (AppUtils.isWithinOneYear(cell.source.downDate, cell.source.expiryDate) == true) {
                    String expiryInfo = "만료일: " + cell.source.expiryDate.substring(0, 11);
                    expiryDate.setText(expiryInfo);
                } else {
                    expiryDate.setText("");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The registration-date view is hidden on every content row; the download date and badge
        // shown here may be hidden again by the type branches below.
        regDateView.setVisibility(View.GONE);
        downloadDate.setVisibility(View.VISIBLE);
        isFree.setVisibility(View.VISIBLE);
        

        // Free takes precedence over preview, and a record that is neither hides the badge;
        // compareToIgnoreCase accepts "Y" or "y".
        if(cell.source.free.compareToIgnoreCase("Y") == 0) {
            isFree.setText("무료");
        } else if(cell.source.preview.compareToIgnoreCase("Y") == 0) {
            isFree.setText("미리보기");
        } else {
            isFree.setVisibility(View.GONE);
        }

        // The adult icon is always hidden, and the optional adult view shows the mark instead.
        ImageView adultMark = (ImageView)view.findViewById(R.id.cell_img_adult);
        adultMark.setVisibility(View.GONE);


        View adultView = view.findViewById(R.id.cell_view_adult);
        if(adultView != null) {

            if(cell.source.adult.equalsIgnoreCase("Y") == true) {

                adultView.setVisibility(View.VISIBLE);

            } else {
                adultView.setVisibility(View.GONE);

            }
        }

        CheckBox edit_check = (CheckBox)view.findViewById(R.id.edit_check);
        // The check state comes from cell.finished, so the box follows the data and not the
        // recycled view.
        if(editMode == true) {
            edit_check.setVisibility(View.VISIBLE);
            edit_check.setChecked(cell.finished);
        } else {
            edit_check.setVisibility(View.GONE);
        }


        //독서율 표시 툴
        ReadRateView bar = new ReadRateView(context);
        
        readRate = (RelativeLayout)view.findViewById(R.id.readframe);
        readRate.removeAllViews();
        readRate.addView(bar);
        RelativeLayout progressLayout = (RelativeLayout) view.findViewById(R.id.layout_progress);

        readRateText = (TextView)view.findViewById(R.id.read_percent);

        // Series-only controls are hidden up front, and only the 1000 branch shows them again.
        View seriesIcon = view.findViewById(R.id.img_seriesicon);
        seriesIcon.setVisibility(View.GONE);   // 연재도서 아이콘 제거.

        Button seriesCountBtn = (Button)view.findViewById(R.id.btnSeries);
        if(seriesCountBtn != null) {
            seriesCountBtn.setVisibility(View.GONE);
        }

        View continueIcon = view.findViewById(R.id.cell_book_continue);
        if(continueIcon != null) {
            continueIcon.setVisibility(View.GONE);
        }

        View seriesContinue = view.findViewById(R.id.cell_continue);
        if(seriesContinue != null) {
            // 연재도서 미완결 상태 아이콘표시, 계속표시 제거.
            seriesContinue.setVisibility(View.GONE);
        }

        //cell type에 따라 statedescript를 표시함.
        if(cell.position == 0) {
            // Type 0 hides the download progress. Below, preview hides both expiry and download
            // info, a non-free book shows download info, and a free one shows the expiry.
            progressLayout.setVisibility(View.GONE);

            // 미리보기가 허용된 도서는 만료일자를 표시하지 않는다.
            if (AppUtils.isYes(cell.source.preview) == true) {
                expiryDate.setVisibility(View.GONE);
                downinfo.setVisibility(View.GONE);
            } else if (AppUtils.isYes(cell.source.free) == false) {
                expiryDate.setVisibility(View.GONE);
                downinfo.setVisibility(View.VISIBLE);
            } else {
                expiryDate.setVisibility(View.VISIBLE);
                downinfo.setVisibility(View.GONE);
            }

            // 에디트모드일 때는 진행률을 표시하지 않는다.
            if(editMode == false &&
                    cell.source.readRate > -1 &&
                    cell.source.downDate.length() >= 16) {

                // Shown only outside edit mode, with readRate at least 0 and a download date of 16
                // or more characters; readRate 37 shows "37%" and fills the bar to 37.
                readRateText.setVisibility(View.VISIBLE);
                readRateText.setText(String.format(Locale.KOREA, "%d%%", cell.source.readRate));
                readRate.setVisibility(View.VISIBLE);
                bar.setProgress(cell.source.readRate);
                bar.invalidate();

            } else {
                readRateText.setVisibility(View.GONE);
                readRate.setVisibility(View.GONE);
            }
        } else if(cell.position == 1000) { // 연재도서 전용 셀 처리.
            // Series rows hide every per-volume date, badge and progress widget and keep only the
            // count text built above.
            progressLayout.setVisibility(View.GONE);
            readRateText.setVisibility(View.GONE);
            readRate.setVisibility(View.GONE);
            downloadDate.setVisibility(View.GONE);
            expiryDate.setVisibility(View.GONE);
            isFree.setVisibility(View.GONE);
            downinfo.setVisibility(View.VISIBLE);

            if(seriesContinue != null) {
                seriesContinue.setVisibility(View.VISIBLE);
            }

            title = getBookTitle(cell);

            if(seriesCountBtn != null) {
                seriesCountBtn.setVisibility(View.VISIBLE);
                // The guid is stored as the tag and read back on click, so the recycled button
                // opens the book of the row it is currently bound to; the click handler needs the
                // adapter's context to be an appClubStand.
                seriesCountBtn.setTag(cell.source.bookGuid);
                seriesCountBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        appClubStand stand = (appClubStand) context;
                        String guid = (String) view.getTag();
                        if (guid != null) {
                            stand.openBookByGuid(guid);
                        }
                    }
                });
            }


            View lastIcon = view.findViewById(R.id.cell_book_continue);
            // A selectedIndex of 0 or more labels the continue icon, so 2 shows "2권"; a negative
            // one leaves the icon hidden.
            if(lastIcon != null && cell.selectedIndex >= 0) {
                lastIcon.setVisibility(View.VISIBLE);
                TextView lastIconText = (TextView)lastIcon;
                lastIconText.setText(cell.selectedIndex + "권");
            }


            // 연재 셀은 에디트모드일 경우 계속보기, 연재수를 표시할 필요가 없다.
            if(editMode == true) {
                if(seriesCountBtn != null) {
                    seriesCountBtn.setVisibility(View.GONE);
                }
                if(seriesContinue != null) {
                    seriesContinue.setVisibility(View.GONE);
                }
            }
        } else if(cell.position == 1001) {
            // Type 1001 hides the progress area, publisher and download info, and shows the read
            // rate under the same rule as type 0.
            progressLayout.setVisibility(View.GONE);
            publisher.setVisibility(View.GONE);
            downinfo.setVisibility(View.GONE);

            // 에디트모드일 때는 진행률을 표시하지 않는다.
            if(editMode == true) {
                readRateText.setVisibility(View.GONE);
                readRate.setVisibility(View.GONE);
            } else if(cell.source.readRate > -1 &&
                    cell.source.downDate.length() >= 16) {

                readRateText.setVisibility(View.VISIBLE);
                readRateText.setText(String.format(Locale.KOREA, "%d%%", cell.source.readRate));
                
                readRate.setVisibility(View.VISIBLE);
                bar.setProgress(cell.source.readRate);
                bar.invalidate();

                // publisher.findViewById with its own id returns publisher itself, so this hides
                // the author line while the read rate is shown.
                View author_cell = publisher.findViewById(R.id.cell_book_author_publisher);
                author_cell.setVisibility(View.GONE);
            } else {
                readRateText.setVisibility(View.GONE);
                readRate.setVisibility(View.GONE);
            }
        } else {
            // All remaining types are download states: type 4 keeps the read frame and download
            // date, and every other type shows the progress area instead.
            regDateView.setVisibility(View.GONE);
            readRateText.setVisibility(View.GONE);

            if(cell.position == 4) {
                readRate.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                downloadDate.setVisibility(View.VISIBLE);
                downinfo.setVisibility(View.VISIBLE);
            } else {
                readRate.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                downloadDate.setVisibility(View.GONE);
                downinfo.setVisibility(View.GONE);
            }

            ProgressBar down_progress = (ProgressBar)view.findViewById(R.id.down_progress);
            ProgressBar wait_progress = (ProgressBar)view.findViewById(R.id.wait_progress);
            TextView percent = (TextView)view.findViewById(R.id.down_percent);
            // Type 1 shows an indeterminate wait spinner. The rest show a determinate bar, where
            // limit 42 shows "42%".
            if(cell.position == 1) {
                wait_progress.setVisibility(View.VISIBLE);
                down_progress.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
            } else {
                wait_progress.setVisibility(View.GONE);
                down_progress.setVisibility(View.VISIBLE);
                percent.setVisibility(View.VISIBLE);
                down_progress.setProgress(cell.limit);
                percent.setText(String.format(Locale.KOREA, "%d%%", cell.limit));
            }
        }


        // Set last because the series branch replaces the title; ellipsizeOnLayout receives the
        // same text.
        titleView.setText(title);
        AppUtils.ellipsizeOnLayout(titleView, title);


        return view;
    }
}

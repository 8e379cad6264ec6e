/*
 * Activity that shows the signed-in user's gift history as a paged list fetched from a server.
 * onCreate sets up the views and menu, then starts GiftHistoryLoadTask for page 1. The task posts
 * the page request, parses each returned record into a GiftHistoryItem and appends it to items. On
 * success, refreshList copies items into displayItems and adds a trailing "load more" or "last"
 * row for GiftHistoryAdapter. Tapping "load more" calls loadNextPage, which runs the task again.
 * The task and the activity share items, totalCount, pageNumber and errorMessage; the task writes
 * them and onPostExecute reads them.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.HttpPoster;
import app.store.ResourceIds;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;

import java.util.ArrayList;
import java.util.Locale;

public class appClubGiftHistory extends Activity {

    // type: 2 = normal row, 3 = "load more" row, 4 = last row
    static class GiftHistoryItem {
        String date;
        String title;
        int amount;
        int type;
        /**
         * Defaults make a normal row with an empty date, and the parser drops any record whose
         * date stays empty.
         */
        GiftHistoryItem() {
            date = "";
            title = "";
            amount = 0;
            type = 2;
        }
        /**
         * refreshList uses this copy so displayItems holds separate objects from the rows in
         * items.
         */
        GiftHistoryItem(GiftHistoryItem item) {
            date = item.date;
            title = item.title;
            amount = item.amount;
            type = item.type;
        }
    }

    /**
     * Binds displayItems to the row layout, where each row holds a main, a "more" and a "last"
     * section, shown or hidden by the item's type.
     */
    class GiftHistoryAdapter extends BaseAdapter {

        /**
         * One listener is shared by every "load more" button and only asks the activity for the
         * next page.
         */
        View.OnClickListener loadMoreListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadNextPage();
            }

        };

        ArrayList<GiftHistoryItem> items = null;

        int layoutRes;

        LayoutInflater inflater = null;

        /**
         * Constructor
         * @param c context
         * @param resource resource item
         * @param list array data
         */
        GiftHistoryAdapter(Context c, int resource, ArrayList<GiftHistoryItem> list) {
            // Assigns the enclosing activity's context field, which the load task later passes to
            // BookstandManager.
            context = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutRes = resource;
            items = list;
        }

        @Override
        public String getItem(int position) {
            // Returns only the date string, not the whole item.
            return items.get(position).date;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                // A recycled view keeps text and visibility from an earlier position, so each
                // field below is set again for this position.
                v = inflater.inflate(layoutRes, parent, false);
            }

            TextView textDate = (TextView) v.findViewById(R.id.txt_date);
            TextView textTitle = (TextView) v.findViewById(R.id.txt_booktitle);
            TextView textMark = (TextView) v.findViewById(R.id.txt_mark);
            TextView textMark2 = (TextView) v.findViewById(R.id.txt_mark2);
            TextView textGiftCount = (TextView) v.findViewById(R.id.txt_giftcount);

            ImageView imageGift = (ImageView) v.findViewById(R.id.img_gift);
            imageGift.setBackgroundResource(ResourceIds.getFirstCrownId());

            textDate.setText(items.get(position).date);
            textTitle.setText(items.get(position).title);

            int color = Color.TRANSPARENT;
            int count = items.get(position).amount;

            // The sign picks the mark and colour. An amount of -5 shows the use mark and "5" in
            // cancel_price colour, 3 shows the get mark in use_price colour, and 0 shows "=" in
            // transparent colour, so nothing is visible.
            if (count < 0) {
                textMark.setText(getResources().getString(R.string.defult_gift_use));
                count = -count;
                color = getResources().getColor(R.color.cancel_price);
            } else if (count > 0) {
                textMark.setText(getResources().getString(R.string.defult_gift_get));
                color = getResources().getColor(R.color.use_price);
            } else {
                textMark.setText("=");
            }

            // Locale.KOREA keeps the digit format the same whatever the device locale is.
            textGiftCount.setText(String.format(Locale.KOREA, "%d", count));
            textMark.setTextColor(color);
            textGiftCount.setTextColor(color);
            textMark2.setTextColor(color);

            ViewGroup layoutMain = (ViewGroup) v.findViewById(R.id.layout_main);
            RelativeLayout layoutMore = (RelativeLayout) v.findViewById(R.id.layout_more);
            LinearLayout layoutLast = (LinearLayout) v.findViewById(R.id.layout_last);

            Button btnMore = (Button) v.findViewById(R.id.btn_more);

            // Type 3 and type 4 are the trailer rows that refreshList appends, and both hide the
            // main section.
            if (items.get(position).type == 3) {
                layoutMain.setVisibility(View.GONE);
                layoutMore.setVisibility(View.VISIBLE);
                btnMore.setOnClickListener(loadMoreListener);
            } else if (items.get(position).type == 4) {
                layoutMain.setVisibility(View.GONE);
                layoutMore.setVisibility(View.GONE);
                layoutLast.setVisibility(View.VISIBLE);
            } else {
                layoutMain.setVisibility(View.VISIBLE);
                layoutMore.setVisibility(View.GONE);
                layoutLast.setVisibility(View.GONE);
            }

            return v;
        }

    }

    /**
     * Set by the adapter constructor and read by the load task's login and registration checks.
     */
    Context                     context = null;

    /**
     * items collects parsed rows across all loaded pages. displayItems is the adapter's list:
     * copies of those rows plus one trailer row.
     */
    ArrayList<GiftHistoryItem> items = null;
    ArrayList<GiftHistoryItem> displayItems = null;

    /**
     * Written by the load task and shown as a toast when a load fails.
     */
    String errorMessage = "";

    GiftHistoryAdapter          historyAdapter = null;
    ListView                    listView = null;
    TextView                    messageView = null;
    ImageButton                 readButton = null;

    /**
     * totalCount comes from the server's total_count field. pageNumber is the 1-based page last
     * requested.
     */
    int totalCount;
    int pageNumber;

    private ApplicationClass app = null;

    String userId;

    // setting button
    private ImageButton settingButton = null;

    // wait view
    private RelativeLayout      waitView = null;

    /**
     * Load next page.
     */
    public void loadNextPage() {
        // pageNumber is raised before the task starts, so the request asks for the next page. New
        // rows are appended to items, so items grows across pages; a failed page's rows are taken
        // out again and pageNumber lowered.
        if (totalCount > items.size()) {
            pageNumber++;
            GiftHistoryLoadTask task = new GiftHistoryLoadTask();
            task.execute((Void) null);
        }
    }

    /**
     * Rebuilds the adapter's list from scratch each time rather than appending, then redraws.
     */
    public void refreshList()
    {
        // Refresh display items
        for (int i = displayItems.size() - 1; i >= 0; i--) {
            displayItems.remove(i);
        }

        for (int i = 0; i < items.size(); i++) {
            GiftHistoryItem item = items.get(i);
            displayItems.add(new GiftHistoryItem(item));
        }

        GiftHistoryItem gloadmore = null;

        // A page holds 30 rows, as in the request. With totalCount 75, page 2 gives 75 > 60, so a
        // "load more" row is added. Page 3 gives 75 > 90, which is false, so a "last" row is
        // added.
        if (totalCount > pageNumber * 30) {
            gloadmore = new GiftHistoryItem();
            gloadmore.type = 3;
        } else {
            gloadmore = new GiftHistoryItem();
            gloadmore.type = 4;
        }

        displayItems.add(gloadmore);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     *  Load gift history task.
     */
    public class GiftHistoryLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Size of items before this run, used to remove any rows a failed run appended.
         */
        int startSize;

        @Override
        protected Boolean doInBackground(Void... params) {
            // A user who is neither logged in nor registered gets no request, and the task reports
            // success with items unchanged.
            if (BookstandManager.isLoggedIn(context) == false
                    && BookstandManager.isDeviceRegistered(context) == false) {
                errorMessage = "test";
                return true;
            }

            try {
                String url = "http://rental.example/appcoin_v2/swordhistory.asp";

                // Page size 30 here must match the 30 used in refreshList's trailer test.
                String postdata = "user_id=" + userId + "&app=romanceg" + "&model=android" + "&ver=" +
                        getResources().getString(R.string.Version);

                postdata += "&count_per_page=30" + "&page=" + pageNumber;

                // If result is null, reading its length throws inside the try, and the catch turns
                // that into a failed load.
                byte[] result = HttpPoster.sendEncrypted(url, postdata.getBytes(), null);

                if (result.length > 0) {
                    int i = 0;
                    String record = "";
                    // The body is decoded as EUC-KR, and a plain "OFFLINE" reply is treated as a
                    // failure.
                    String res_text = new String(result, "euc-kr");
                    if (res_text.compareToIgnoreCase("OFFLINE") == 0) {
                        errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                        return false;
                    }
                    // Records are separated by ">", fields by "@@", and key from value by "=". A
                    // field whose value holds "=" splits into more than two parts and is skipped.
                    String[] arrRes_text = res_text.split(">");
                    if (arrRes_text.length > 0) {
                        for (i = 0; i < arrRes_text.length; i++) {
                            GiftHistoryItem history = new GiftHistoryItem();
                            // Entities are decoded before splitting on "@@" and "=", so decoded
                            // text can itself contain those separators. "&amp;" is replaced last
                            // so that "&amp;#39;" ends as "&#39;" and not as "'".
                            record = arrRes_text[i].
                                    replace("&#39;", "'").
                                    replace("&#40;", "(").
                                    replace("&#41;", ")").
                                    replace("&amp;", "&");

                            String[] arrRecord = record.split("@@");
                            if (arrRecord != null) {
                                int j;
                                for (j = 0; j < arrRecord.length; j++) {
                                    String[] row = arrRecord[j].split("=");
                                    if (row == null || row.length != 2) {
                                        continue;
                                    }
                                    String key = row[0];

                                    // Keys are matched by substring, so the order of tests decides
                                    // ties: a key containing both "title" and "date" sets the
                                    // title. A total_count field may appear in any record, and the
                                    // last one read wins.
                                    if (key.matches(".*total_count.*")) {
                                        totalCount = Integer.parseInt(row[1]);
                                    } else if (key.matches(".*title.*")) {
                                        history.title = row[1];
                                    } else if (key.matches(".*date.*")) {
                                        history.date = row[1];
                                    } else if (key.matches(".*sword.*")) {
                                        // A non-numeric value throws NumberFormatException, which
                                        // makes the whole page fail in the catch below.
                                        history.amount = Integer.parseInt(row[1]);
                                    }
                                }
                            }

                            // Records without a date, such as one that only carries total_count,
                            // update state but add no row.
                            if (history.date.length() > 0) {
                                items.add(history);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logDebug("GiftHistory", e.toString());
                errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so startSize is taken
            // before any row is added.
            startSize = items.size();

            if (waitView != null) {
                waitView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (waitView != null) {
                waitView.setVisibility(View.GONE);
            }

            if (success) {
                // Only when no rows exist at all does the list give way to the empty-history
                // message. Otherwise the list is rebuilt with its trailer.
                if (items.size() == 0) {
                    TextView textView = (TextView) findViewById(R.id.txtmsg);
                    textView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    refreshList();
                }
            } else {
                // Trims rows appended before the failure so a retry of the same page does not
                // duplicate them.
                while (items.size() > startSize) {
                    items.remove(items.size() - 1);
                }
                // Page 1 is never decremented, so pageNumber stays at least 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                Toast.makeText(appClubGiftHistory.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // menus
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int requestCode = 0;
            Intent intent = null;
            Activity activity = null;

            // Store and series tabs act at once and return. The library, read and setting tabs
            // fall through to startActivityForResult with a request code.
            switch (v.getId()) {
                case R.id.menu_store: {
                    BookstandManager.setStoreResult(appClubGiftHistory.this, null);
                    appClubGiftHistory.this.finish();
                    return;
                }
                case R.id.menu_mylibrary: {
                    intent = new Intent(appClubGiftHistory.this, appClubStand.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity = appClubGiftHistory.this;
                    requestCode = 104;
                    break;
                }
                case R.id.menu_read: {
                    // A null open intent means there is nothing to open. Otherwise canOpenBook
                    // chooses between request codes 123 and 106.
                    if ((intent = app.getHelper().getOpenIntent(appClubGiftHistory.this)) == null) {
                        return;
                    } else if (app.getHelper().canOpenBook(appClubGiftHistory.this)) {
                        activity = appClubGiftHistory.this;
                        requestCode = 123;
                    } else {
                        activity = appClubGiftHistory.this;
                        requestCode = 106;
                    }
                    break;
                }
                case R.id.menu_setting: {
                    intent = new Intent(appClubGiftHistory.this, appclubMore.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity = appClubGiftHistory.this;
                    requestCode = 105;
                    break;
                }
                case R.id.menu_myseries: {
                    BookstandManager.startSerial(appClubGiftHistory.this, null, false);
                    return;
                }
                default:
                    return;
            }

            activity.startActivityForResult(intent, requestCode);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultS)
    {
        super.onActivityResult(requestCode, resultCode, resultS);

        // Each handled result closes this activity. A 99999 result is also passed back to the
        // caller, and any other result leaves the activity open.
        if (BookstandManager.handleStoreResult(resultCode, resultS, this)) {
            AppUtils.logDebug("Test", "Move Stand");
        } else if (BookstandManager.handleSerialResult(resultCode, resultS, this)) {

        } else if (resultCode == 99999) {
            setResult(99999, new Intent());
        } else {
            return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclubbuyhistory);

        ActionBar actionBar = (ActionBar) getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(ResourceIds.getFirstCrownId());
        }
        if (actionBar != null) {
            actionBar.setTitle("상세내역");
        }

        messageView = (TextView) findViewById(R.id.txtmsg);
        messageView.setText("내역이 없습니다.");

        waitView = (RelativeLayout) findViewById(R.id.waitView);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getSharedPreferences("romancebookdata", MODE_PRIVATE);

        app = (ApplicationClass) getApplicationContext();

        // The parent_tab extra picks which tab is shown selected; a missing extra reads as -1 and
        // falls to the store tab. The extra is removed after reading.
        int tabID = 0;
        View viewTab = null;
        if (getIntent() != null) {
            tabID = getIntent().getIntExtra("parent_tab", -1);
            getIntent().removeExtra("parent_tab");
            switch (tabID) {
                case 821: {
                    viewTab = findViewById(R.id.menu_store);
                    break;
                }
                case 822: {
                    viewTab = findViewById(R.id.menu_myseries);
                    break;
                }
                default: {
                    viewTab = findViewById(R.id.menu_store);
                    break;
                }
            }
        } else {
            viewTab = findViewById(R.id.menu_store);
        }
        viewTab.setSelected(true);

        findViewById(R.id.menu_store).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_mylibrary).setOnClickListener(menuClickListener);
        readButton = (ImageButton) findViewById(R.id.menu_read);
        readButton.setOnClickListener(menuClickListener);
        findViewById(R.id.menu_setting).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_myseries).setOnClickListener(menuClickListener);

        // Both lists must exist before the adapter and the first task, which read them.
        items = new ArrayList<GiftHistoryItem>();
        displayItems = new ArrayList<GiftHistoryItem>();
        historyAdapter = new GiftHistoryAdapter(this, R.layout.appclubcustomcell4, displayItems);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(historyAdapter);

        // Load history
        userId = BookstandManager.getUserId(app);

        // Set before the first task, whose request sends page 1 and whose results overwrite
        // totalCount.
        totalCount = 0;
        pageNumber = 1;

        GiftHistoryLoadTask task = new GiftHistoryLoadTask();
        task.execute((Void) null);

        LinearLayout layout_serial = (LinearLayout) findViewById(R.id.lay_serial);
        // The serial section is shown only when AppUtils.isNotFlagged returns true.
        layout_serial.setVisibility(AppUtils.isNotFlagged() ? View.VISIBLE : View.GONE);

        settingButton = (ImageButton) findViewById(R.id.menu_setting);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The read button is disabled and given its disabled image on every resume, before the
        // bookstand refresh calls run.
        readButton.setEnabled(false);
        readButton.setImageResource(R.drawable.menu_read_diable);
        super.onResume();
        BookstandManager.updateMoreTabIcon(this, settingButton);
        BookstandManager.refreshBookstand(this, settingButton);
    }

}

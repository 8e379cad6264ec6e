/*
 * Shows two page lists, contents and bookmarks, each built from a pair of arrays in the intent,
 * with two tab buttons that switch which list is visible. Tapping a row returns that entry's
 * pageIndex as "selectpage" with RESULT_OK. contentsTab records the visible tab: the tab listener
 * keeps it in step with the views, and the item listener uses it to choose the list to read. Comic
 * books open on the bookmark tab, others on contents.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class xmlTableOfContents extends Activity {

    public ArrayList<TocEntry> contentsList;
    public ArrayList<TocEntry> bookmarkList;
    /**
     * True while the contents list is visible and false while the bookmark list is.
     */
    boolean contentsTab;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent();
            // Both lists share this listener; only the visible list gets taps, so contentsTab
            // picks the list the position belongs to.
            intent.putExtra("selectpage", (contentsTab ? contentsList : bookmarkList)
                    .get(position).pageIndex);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tab_contents:
                    // Tapping the tab that is already active returns early, leaving the views
                    // unchanged.
                    if (contentsTab) return;
                    contentsTab = true;
                    findViewById(R.id.tab_contents).setBackgroundResource(R.drawable.xml_tab_contents);
                    findViewById(R.id.tab_bookmark).setBackgroundResource(R.drawable.xml_tab_bookmark_over);
                    findViewById(R.id.list).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_bookmark).setVisibility(View.GONE);
                    break;
                case R.id.tab_bookmark:
                    if (!contentsTab) return;
                    contentsTab = false;
                    findViewById(R.id.tab_contents).setBackgroundResource(R.drawable.xml_tab_contents_over);
                    findViewById(R.id.tab_bookmark).setBackgroundResource(R.drawable.xml_tab_bookmark);
                    findViewById(R.id.list).setVisibility(View.GONE);
                    findViewById(R.id.list_bookmark).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmltableofcontents);

        Intent intent = getIntent();
        int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
        boolean lock = intent.getBooleanExtra("lock", false);
        // The direction is locked only when "lock" is true; otherwise the screen follows the
        // device.
        if (lock) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        String[] list_page = intent.getStringArrayExtra("list_page");
        int[] list_title = intent.getIntArrayExtra("list_title");
        contentsList = new ArrayList<TocEntry>();
        // The int array's length sets the entry count, so the string array needs at least as many
        // entries; a missing int array is null and its length throws.
        for (int i = 0; i < list_title.length; i++) {
            // Entry i pairs string i with int i from the two parallel arrays.
            contentsList.add(new TocEntry(list_page[i], list_title[i]));
        }
        PageListAdapter adapter = new PageListAdapter(this, R.layout.xmlcellpage, contentsList);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        String[] bookmark_page = intent.getStringArrayExtra("bookmark_page");
        int[] bookmark_title = intent.getIntArrayExtra("bookmark_title");
        bookmarkList = new ArrayList<TocEntry>();
        // The bookmark list is built the same way from its own pair of arrays, with the same
        // length rule.
        for (int i = 0; i < bookmark_title.length; i++) {
            bookmarkList.add(new TocEntry(bookmark_page[i], bookmark_title[i]));
        }
        adapter = new PageListAdapter(this, R.layout.xmlcellpage, bookmarkList);
        listView = (ListView) findViewById(R.id.list_bookmark);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // A comic book opens on the bookmark tab; a missing extra counts as false and opens on
        // contents.
        contentsTab = !intent.getBooleanExtra("comicbook", false);
        findViewById(R.id.tab_bookmark).setOnClickListener(tabClickListener);
        findViewById(R.id.tab_contents).setOnClickListener(tabClickListener);
        // Only the bookmark case changes the views here; the contents case leaves them as the
        // layout inflated them.
        if (!contentsTab) {
            findViewById(R.id.tab_contents).setBackgroundResource(R.drawable.xml_tab_contents_over);
            findViewById(R.id.tab_bookmark).setBackgroundResource(R.drawable.xml_tab_bookmark);
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.list_bookmark).setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Searches the text of a book passed in by intent and returns the page of the hit the user taps.
 * The search button or the keyboard's search action starts a new thread running performSearch. It
 * scans every non-image paragraph for the key, ignoring case, and posts messages to SearchHandler.
 * The handler, on the UI thread, shows or hides the progress dialog and moves the new hit lists
 * into book. onCreate must set up the handler, the search field and the dialog before any search
 * runs; without a "book" extra it cancels at once and sets none of them up.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bms.romanceg.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class xmlSearch extends Activity implements Runnable {

    /**
     * Read from the intent, used to lock the screen direction in onCreate, and returned with the
     * selected page.
     */
    int orientation;
    /**
     * Shared by both threads: the worker reads paragraphs and pages and writes pendingText, and
     * the UI thread replaces sections and refills columns.
     */
    BookContent book;
    PageListAdapter resultAdapter;
    ProgressDialog progressDialog;
    public EditText searchEdit;
    /**
     * Text for message 3; the worker sets it before sending that message, so the handler reads the
     * latest value.
     */
    String message;
    TextView noResultText;

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity
     * reachable; a message that arrives after it is collected is dropped.
     */
    static class SearchHandler extends Handler {
        private final WeakReference<xmlSearch> activityRef;
        SearchHandler(xmlSearch activity) {
            activityRef = new WeakReference<xmlSearch>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            xmlSearch activity = activityRef.get();
            if (activity != null) {
                activity.handleResult(msg);
            }
        }
    }

    SearchHandler handler;

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int action, KeyEvent event) {
            // Only the search action is handled; returning false for other actions leaves them to
            // the default handling.
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                launchSearch();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Message codes: 0 shows the progress dialog, 1 ends a search and shows its hits, 3 shows
     * the text in the message field as an alert.
     */
    private void handleResult(Message msg) {
        switch (msg.what) {
            case 0:
                progressDialog.show();
                break;
            case 1:
                // hide rather than dismiss keeps the dialog usable for the next search; it is
                // dismissed only when a result is chosen.
                progressDialog.hide();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                // Both lists are taken over together here on the UI thread. columns is refilled in
                // place, because resultAdapter was built on this same list object.
                Pair<ArrayList<Bounds>, ArrayList<TocEntry>> found = (Pair<ArrayList<Bounds>, ArrayList<TocEntry>>) msg.obj;
                book.sections = found.first;
                // Emptying from the last index down means no element is shifted on each removal.
                for (int i = book.columns.size() - 1; i >= 0; i--) {
                    book.columns.remove(i);
                }
                book.columns.addAll(found.second);
                // An empty result list shows the no-result text; any hit hides it again.
                noResultText.setVisibility((book.columns.size() == 0) ? View.VISIBLE : View.GONE);
                resultAdapter.notifyDataSetChanged();
                break;
            case 3:
                AlertDialog.Builder dialog = new AlertDialog.Builder(xmlSearch.this);
                dialog.setMessage(message);
                dialog.setPositiveButton("확인", null);
                dialog.show();
                break;
        }
    }

    /**
     * Runs on the worker thread started by launchSearch, so it talks to the UI only through
     * handler messages.
     */
    public void performSearch() { // run threaded
        Handler handler = this.handler;
        Message message;
        String key = searchEdit.getText().toString();
        int pos;
        // A one-letter or empty key, e.g. "a", shows the alert through message 3 and returns
        // before the progress dialog is shown or the results change.
        if (key.length() < 2) {
            this.message = "검색어를 두 자 이상 입력하세요.";
            message = Message.obtain(handler, 3);
            handler.sendMessage(message);
            return;
        }
        this.handler.sendMessage(Message.obtain(this.handler, 0));
        // The key is kept on book; onCreate puts pendingText back into the field.
        book.pendingText = key;
        // Each run fills its own lists; the UI thread takes them over with message 1, so the
        // adapter's list never changes on this thread. sections and hits gain one entry per hit
        // together, so the same index refers to the same hit in both.
        ArrayList<Bounds> sections = new ArrayList<Bounds>();
        ArrayList<TocEntry> hits = new ArrayList<TocEntry>();
        int len = key.length();
        for (int i = 0; i < book.paragraphs.size(); i++) {
            ContentBlock para = book.paragraphs.get(i);
            if (para.isImage()) {
                continue;
            }
            for (int j = 0; j < para.text.length(); j++) {
                // Stops once fewer than len characters remain. Every start index is tried, so
                // matches may overlap: in "aaa" the key "aa" hits at 0 and 1.
                if (j + len > para.text.length()) {
                    break;
                }
                if (para.text.substring(j, j + len).compareToIgnoreCase(key) == 0) {
                    // The list snippet is the key plus up to ten following characters, cut at the
                    // paragraph's end. With text of 20 characters, key length 4 and a hit at 12:
                    // 12 + 14 = 26 > 20, so length becomes 8 and the snippet is characters 12 to
                    // 19.
                    int length = len + 10;
                    if (j + length > para.text.length()) {
                        length = para.text.length() - j;
                    }
                    // pos starts as the index rangeIndexOf returns for paragraph i and is used as
                    // an index into book.pages.
                    pos = book.rangeIndexOf(i);
                    Bounds fragment = para.findPosition(j);
                    // The Bounds from findPosition is reused: top is set to the paragraph index,
                    // left to the final page index, and right is compared with the range's
                    // lineEnd.
                    fragment.top = i;
                    Range range = book.pages.get(pos);
                    // If the page range ends inside this paragraph and the hit's line is past that
                    // range's lineEnd, the hit is counted on the following page.
                    if (range.lineStart == fragment.top && range.lineEnd >= 0 && fragment.right > range.lineEnd) {
                        pos++;
                    }
                    // The same page value goes into the TocEntry, whose pageIndex the item click
                    // returns.
                    fragment.left = pos;
                    sections.add(fragment);
                    TocEntry entry = new TocEntry(
                            para.text.substring(j, j + length),
                            fragment.left);
                    hits.add(entry);
                }
            }
        }
        // Both lists travel together in one Pair as message 1, so the UI thread never sees one
        // updated without the other.
        message = Message.obtain(this.handler, 1, Pair.create(sections, hits));
        this.handler.sendMessage(message);
    }

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            launchSearch();
        }
    };

    public void launchSearch() {
        // Each call starts a fresh thread whose run() calls performSearch.
        new Thread(this).start();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // Releases the progress dialog's window before the activity finishes.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent result = new Intent();
            // pos indexes book.columns, the list the adapter shows, so the tapped row's pageIndex
            // is returned.
            result.putExtra("selectpage", book.columns.get(pos).pageIndex);
            result.putExtra("orientation", orientation);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmlsearch);
        handler = new SearchHandler(this);

        Intent intent = getIntent();
        ContentParcel parcel = intent.getParcelableExtra("book");
        // Without a book the activity finishes with RESULT_CANCELED and none of the views or
        // fields below are set up.
        if (parcel == null) {
            Intent result = new Intent();
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        } else {
            book = parcel.getContent();
            // The adapter is built on book.columns itself, which is why handleResult refills that
            // list in place instead of replacing it.
            resultAdapter = new PageListAdapter(this, R.layout.xmlcellpage, book.columns);
            ListView searchList = (ListView) findViewById(R.id.search_list);
            searchList.setOnItemClickListener(itemClickListener);
            searchList.setAdapter(resultAdapter);

            orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
            // Landscape locks landscape; any other value, including the portrait default, locks
            // portrait.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            findViewById(R.id.search_btn).setOnClickListener(searchClickListener);
            searchEdit = (EditText) findViewById(R.id.search_edit);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Refills the field with the key of the earlier search.
            searchEdit.setText(book.pendingText);
            searchEdit.setOnEditorActionListener(editorActionListener);

            noResultText = (TextView) findViewById(R.id.txtNoSearch);
            noResultText.setVisibility(View.GONE);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("검색 중입니다..");
            progressDialog.setIndeterminate(true);
            // Indeterminate and not cancelable, so it stays until message 1 hides it.
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public void run() {
        performSearch();
    }
}

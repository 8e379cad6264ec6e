/*
 * Robolectric tests drive the series list, serial detail, search and web reader screens against
 * stubs.StubServer, which each test starts and resets, and they drain background work afterwards.
 * The login, waitUntil and started helpers come from StoreJobsTest. waitUntil polls while running
 * the main looper. started removes recorded start-for-result intents until one targets the asked
 * class. The screens fill BookstandManager.getCachedBooks asynchronously. So each test waits on
 * that cache, rendered by ids into one comparable string, before it asserts on rows or clicks
 * them.
 */
package com.belritra.appclub;

import static com.belritra.appclub.StoreJobsTest.RICH;
import static com.belritra.appclub.StoreJobsTest.POOR;
import static com.belritra.appclub.StoreJobsTest.login;
import static com.belritra.appclub.StoreJobsTest.started;
import static com.belritra.appclub.StoreJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.bms.romanceg.R;

import app.model.DownloadItem;
import app.store.BookstandManager;
import app.store.StoreApi;
import app.store.StoreConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The series, serial detail, search and web reader screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SerialJobsTest {
    /**
     * Application context from Robolectric, set again before every test and used to build intents
     * and log in.
     */
    Context app;

    @Before
    public void setUp() throws Exception {
        // Reset comes after start so that purchases, deletions and flags from an earlier test
        // never change the data this test sees.
        stubs.StubServer.start();
        stubs.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Without this drain, tasks that are still running could write to the cache or the stub
        // server during the next test.
        StoreJobsTest.letBackgroundWorkFinish();
    }

    /**
     * Renders each row as its signature, or as "#" plus attemptLimit when that is non-zero,
     * separated by spaces; W3001 followed by a row with attemptLimit 6 gives "W3001 #6". trim
     * drops the last space, and an empty list gives an empty string.
     */
    static String ids(ArrayList<StoreConfig> rows) {
        StringBuilder sb = new StringBuilder();
        for (StoreConfig c : rows) sb.append(c.attemptLimit == 0 ? c.signature : "#" + c.attemptLimit).append(' ');
        return sb.toString().trim();
    }

    /** The list row of {@code productId}, bound by the screen's adapter. */
    static View row(appClubSerial s, String productId) {
        // Assumes adapter positions match indices in the cached list, which is what the screen
        // binds.
        ListView list = (ListView) s.findViewById(R.id.serialList);
        ArrayList<StoreConfig> rows = BookstandManager.getCachedBooks();
        // getView with a null convertView builds a fresh bound row, so clicks on it reach that
        // row's own listeners; an unknown id returns null.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).signature.equals(productId)) return list.getAdapter().getView(i, null, list);
        return null;
    }

    @Test
    public void seriesListTabsMyListAndOpening() throws Exception {
        login(app, RICH);
        StoreApi.fetchSerialDown("W3001", "W3001_001", "1", RICH, "dev");              // reading a free episode puts W3001 in my series
        appClubSerial s = Robolectric.buildActivity(appClubSerial.class).setup().get();
        // Loading has finished once the trailing "#6" row is present, so every wait on a tab ends
        // with that check.
        s.findViewById(R.id.btnSerialTabNew).performClick();
        waitUntil(() -> ids(BookstandManager.getCachedBooks()).endsWith("#6"));
        // The regex accepts either order of the two series; the first argument prints the actual
        // list if the match fails.
        assertTrue(ids(BookstandManager.getCachedBooks()), ids(BookstandManager.getCachedBooks()).matches("(W3001 C4001|C4001 W3001) #6"));
        row(s, "W3001").performClick();
        assertEquals("W3001", started(s, appClubSerialDetail.class).intent.getStringExtra("product_id"));

        // The author button opens a choice dialog, and picking its first item reloads the list;
        // the test waits for the trailing row again before it switches tabs.
        s.findViewById(R.id.btnSerialAuthor).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> ids(BookstandManager.getCachedBooks()).endsWith("#6"));

        s.findViewById(R.id.btnSerialTabMy).performClick();
        // My series holds only W3001, the series put there by reading its free episode above.
        waitUntil(() -> ids(BookstandManager.getCachedBooks()).equals("W3001 #6"));
        // In edit mode each row shows a check box; ticking W3001 and deleting leaves only the
        // trailing row.
        s.findViewById(R.id.btnSerialEdit).performClick();
        row(s, "W3001").findViewById(R.id.cell_book_check).performClick();
        s.findViewById(R.id.btnSerialDelete).performClick();
        waitUntil(() -> ids(BookstandManager.getCachedBooks()).equals("#6"));

        // With will_open_product_id set, the screen starts the detail for that product during
        // setup, without any click.
        Intent open = new Intent(app, appClubSerial.class).putExtra("will_open_product_id", "C4001");
        appClubSerial direct = Robolectric.buildActivity(appClubSerial.class, open).setup().get();
        assertEquals("C4001", started(direct, appClubSerialDetail.class).intent.getStringExtra("product_id"));
    }

    /**
     * Opens the detail with auto_open false and returns only after the episode list has loaded, so
     * callers can click rows by position.
     */
    appClubSerialDetail detail(String productId) throws Exception {
        Intent i = new Intent(app, appClubSerialDetail.class).putExtra("product_id", productId).putExtra("auto_open", false);
        appClubSerialDetail d = Robolectric.buildActivity(appClubSerialDetail.class, i).setup().get();
        waitUntil(() -> ((ListView) d.findViewById(R.id.episodeList)).getCount() == 6);  // 5 episodes + last row
        return d;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serialDetailBuysAnEpisodeAndDownloadsIt() throws Exception {
        login(app, RICH);
        appClubSerialDetail d = detail("W3001");
        ((ListView) d.findViewById(R.id.episodeList)).performItemClick(null, 2, 2);   // episode 3, 300
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // RICH starts at 50000 on the stub server, so paying 300 for episode 3 leaves 49700.
        waitUntil(() -> BookstandManager.getEmoney(d) == 49700);
        assertTrue(stubs.StubServer.owns(RICH, "W3001_003"));
        // After the purchase, the detail starts the shelf with a download list whose first entry
        // is the bought episode.
        waitUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
        Intent stand = started(d, appClubStand.class).intent;
        ArrayList<DownloadItem> list = (ArrayList<DownloadItem>) stand.getSerializableExtra("new_series_download_list");
        assertEquals("W3001_003", list.get(0).bookId);

        // Toggling the check box is sent to the server; each poll fetches the header again until
        // selfPayment reads true.
        CheckBox auto = (CheckBox) d.findViewById(R.id.chkSelfPayment);
        auto.performClick();
        waitUntil(() -> StoreApi.fetchSerialDetailHeader("W3001", RICH, "1").selfPayment);
    }

    @Test
    public void episodePurchaseIsRefusedOnAShortBalance() throws Exception {
        login(app, POOR);
        // The local balance of 100 matches POOR's server balance, which is below the episode's
        // price of 300.
        BookstandManager.setEmoney(app, 100);
        appClubSerialDetail d = detail("W3001");
        ((ListView) d.findViewById(R.id.episodeList)).performItemClick(null, 2, 2);   // episode 3, 300
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal shows as a toast; the server keeps 100 and no ownership, and the shelf is
        // never started.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(100, stubs.StubServer.money(POOR));
        assertFalse(stubs.StubServer.owns(POOR, "W3001_003"));
        assertNull(shadowOf(d).peekNextStartedActivityForResult());
    }

    /**
     * Builds a new search screen from the same intent on each call and returns at once; results
     * arrive asynchronously.
     */
    appClubSearch search(Intent opened, String word) {
        appClubSearch s = Robolectric.buildActivity(appClubSearch.class, opened).setup().get();
        ((EditText) s.findViewById(R.id.search_edit)).setText(word);
        s.findViewById(R.id.search_btn).performClick();
        return s;
    }

    @Test
    public void searchFromTheStoreMatchesTitlesAndAuthors() throws Exception {
        appClubStore store = StoreJobsTest.store(null);
        shadowOf(store).clickMenuItem(R.id.menu_search);
        Intent opened = started(store, appClubSearch.class).intent;
        // A query of spaces only is answered with a toast.
        search(opened, "  ");
        assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());

        appClubSearch s = search(opened, "이바다");                                      // author 102: X5001, W3001, C4001
        ListView list = (ListView) s.findViewById(R.id.search_list);
        // Three author matches plus one more row; the loop below checks only the first three
        // positions.
        waitUntil(() -> list.getCount() == 4);
        int serialRow = -1;
        for (int i = 0; i < 3; i++) if (((CellItem) list.getItemAtPosition(i)).book.productId.equals("W3001")) serialRow = i;
        list.performItemClick(null, serialRow, serialRow);
        // Picking a serial opens nothing here. The search sets result code 9999 with gotoserial,
        // and the caller routes on it.
        assertEquals(9999, shadowOf(s).getResultCode());
        assertEquals("W3001", shadowOf(s).getResultIntent().getStringExtra("gotoserial"));

        appClubSearch t = search(opened, "달빛");
        ListView list2 = (ListView) t.findViewById(R.id.search_list);
        waitUntil(() -> list2.getCount() == 2);
        list2.performItemClick(null, 0, 0);
        // Feeds the search result back to the store as a finished request; for a single book, the
        // store then opens its store detail.
        shadowOf(store).receiveResult(opened, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals("S2001", started(store, appClubStoreDetail2.class).intent.getStringExtra("product_id"));
    }

    @Test
    public void webReaderLoadsTheEpisodeAndItsBridgeAsksForADownload() throws Exception {
        login(app, RICH);
        Intent i = new Intent(app, webReader.class).putExtra("book_productid", "W3001").putExtra("book_vol", 2);
        webReader r = Robolectric.buildActivity(webReader.class, i).setup().get();
        WebView web = (WebView) r.findViewById(R.id.webSerialReader);
        // The reader URL is built from the product id and volume extras.
        assertEquals("http://reader.bookreader.example/app3/reader.asp?app=romanceg&product_id=W3001&vol=2", shadowOf(web).getLastLoadedUrl());

        // The page reaches the activity through the interface registered under "android"; calling
        // it directly acts as the page would.
        webReader.JsBridge bridge = (webReader.JsBridge) shadowOf(web).getJavascriptInterface("android");
        bridge.requestDownload("W3001", "W3001_002", 2);
        assertTrue(r.isFinishing());
        // The reader finishes and hands product id, book number and classify back for the caller
        // to download.
        Intent result = shadowOf(r).getResultIntent();
        assertEquals("W3001", result.getStringExtra("willDownloadBookFromWebReader_productId"));
        assertEquals("W3001_002", result.getStringExtra("willDownloadBookFromWebReader_bookNum"));
        assertEquals(2, result.getIntExtra("willDownloadBookFromWebReader_classify", 0));
    }

    @Test
    public void webReaderClosesOnAHostOutsideItsAllowList() {
        Intent i = new Intent(app, webReader.class).putExtra("book_num", "m4001_01");
        webReader r = Robolectric.buildActivity(webReader.class, i).setup().get();
        WebView web = (WebView) r.findViewById(R.id.webSerialReader);
        // A request to an allowed host returns null, so the WebView loads it normally.
        assertEquals(null, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://rental.bookreader.example/imgviewer/x.js"));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://evil.example/x.js");
        // Idling lets any work posted to the main looper run before finishing is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(r.isFinishing());
    }
}

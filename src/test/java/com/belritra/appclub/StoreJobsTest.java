/*
 * Robolectric tests drive the store launcher, its list, its menus, the store detail and the
 * purchase screen against stubs.StubServer. Several static helpers here are shared with
 * SerialJobsTest. waitUntil polls a condition while running the main looper. started removes
 * recorded start-for-result intents until one targets the wanted class. store builds the launcher
 * and waits for its first list load. Tests then act on views and dialogs, check intents and
 * request codes, and read balances and ownership back from the stub server.
 * letBackgroundWorkFinish runs after each test, so no task outlives its test.
 */
package com.belritra.appclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.appclub.FillCoin.appClubFillCoin2;
import com.belritra.appclub.login.appClubLoginDialog;
import com.belritra.appclub.register.appClubRegister;
import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.BuyBookActivity;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.bms.romanceg.R;

import app.model.DownloadItem;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** The store's jobs from the launcher screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * The tests show RICH starting at 50000 and POOR at 100 on the stub server.
     */
    static final String RICH = "rich@example.com", POOR = "poor@example.com";
    Context app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        stubs.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        letBackgroundWorkFinish();
    }

    /** Run after each job test: waits until no task that its screens started still runs and the main looper has nothing left
     *  to do, seen twice in a row (a serial task hands the next one on between two pool threads), so nothing of it reaches the next test. */
    public static void letBackgroundWorkFinish() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array holds the quiet count because the lambda cannot assign a local
        // variable.
        int[] quiet = {0};
        // Each poll adds one when the pool has no active thread, its queue is empty and the main
        // looper is idle; otherwise it resets to 0. The wait ends at 2 consecutive quiet polls,
        // one waitUntil round apart.
        waitUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 2);
    }

    /**
     * Polls up to 400 times, running the main looper and sleeping 15 ms between checks, about six
     * seconds. A condition still false at the end fails the test, and an exception from the
     * condition propagates.
     */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        boolean ok = false;
        // ok is assigned inside the loop test, so after the loop it holds the last checked value.
        for (int i = 0; i < 400 && !(ok = done.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(15);
        }
        assertTrue(ok);
    }

    /** The next Activity {@code from} started for a result, of class {@code c} (others skipped). */
    public static ShadowActivity.IntentForResult started(Activity from, Class<?> c) {
        ShadowActivity.IntentForResult r;
        // Intents of other classes are consumed while searching, so a later call never sees them;
        // null means no match was left.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent().getClassName().equals(c.getName())) return r;
        }
        return null;
    }

    static void login(Context c, String user) {
        // Every stub account is logged in with this same password.
        BookstandManager.login(c, user, "pass1234");
    }

    static appClubStore store(Intent intent) throws Exception {
        // Waits until the list has rows and its last row's position field is no longer 3; the more
        // test shows 6 on that row once the list has ended.
        final appClubStore s = Robolectric.buildActivity(appClubStore.class, intent).setup().get();
        waitUntil(() -> adapter(s).getCount() > 0 && adapter(s).getItem(adapter(s).getCount() - 1).position != 3);
        return s;
    }

    static StoreListAdapter adapter(appClubStore s) {
        return (StoreListAdapter) s.listFragment.getListAdapter();
    }

    /**
     * Rows with a null source, such as the footer, are skipped; the result lists product ids in
     * adapter order.
     */
    static List<String> titles(appClubStore s) {
        List<String> out = new ArrayList<>();
        StoreListAdapter a = adapter(s);
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i).source != null) out.add(a.getItem(i).source.productId);
        return out;
    }

    void reload(appClubStore s, Runnable action) throws Exception {
        action.run();
        // Uses the same finished-load condition as store.
        waitUntil(() -> adapter(s).getCount() > 0 && adapter(s).getItem(adapter(s).getCount() - 1).position != 3);
    }

    /**
     * Clicks every row with a matching product id; with no match nothing is clicked and nothing
     * fails.
     */
    static void clickRow(appClubStore s, String productId) {
        ListView list = s.listFragment.getListView();
        StoreListAdapter a = adapter(s);
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).source != null && a.getItem(i).source.productId.equals(productId)) list.performItemClick(null, i, i);
        }
    }

    /**
     * Depth-first search that checks the root before its children and returns the first match, or
     * null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    static View footer(appClubStore s) {
        // Binds a fresh view for the last adapter row, so its buttons reflect the current footer
        // state.
        return adapter(s).getView(adapter(s).getCount() - 1, null, s.listFragment.getListView());
    }

    @Test
    public void moreLoadsTheNextPageUntilAShortPage() throws Exception {
        // The first page holds 30 of the 31 books. Page 2 brings only B6028, and that short page
        // ends the list, with position 6 on the footer.
        appClubStore s = store(null);                                            // tab 101: 31 books, newest first
        assertEquals("[S2001, X5001, B1001, B6001]", titles(s).subList(0, 4).toString());
        assertEquals(30, titles(s).size());
        footer(s).findViewById(R.id.btn_more).performClick();
        waitUntil(() -> titles(s).size() == 31 && adapter(s).getItem(adapter(s).getCount() - 1).position == 6);
        assertEquals("B6028", titles(s).get(30));
        assertEquals(View.VISIBLE, footer(s).findViewById(R.id.layout_last).getVisibility());   // short page 2: the end
        // Once the list has ended, the more button loads nothing, so the count stays 31.
        footer(s).findViewById(R.id.btn_more).performClick();                    // nothing more is asked for
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, adapter(s).getItem(adapter(s).getCount() - 1).position);
        assertEquals(31, titles(s).size());
    }

    @Test
    public void browsesTabsAndCategories() throws Exception {
        appClubStore s = store(null);
        // The first tab's label comes from the app's resources.
        assertEquals(app.getString(R.string.tab_new), s.tabButtons[0].getText().toString());

        // Choosing item 1 of the category dialog narrows the list to that category, where only
        // B1001 is found.
        reload(s, () -> {
            s.showCategoryDialog();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);     // RP01
        });
        assertEquals("[B1001]", titles(s).toString());

        reload(s, () -> s.tabButtons[5].performClick());                           // 107 free, in RP01
        // No book in that category is in the free tab.
        assertEquals("[]", titles(s).toString());
    }

    @Test
    public void authorSearchListsThatAuthorsBooks() throws Exception {
        appClubStore s = store(null);
        s.openCategory();
        // The entry after all product codes is the author search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ResourceIds.Tables.productCodes.length);   // author search
        // Author names load asynchronously; the test expects three.
        waitUntil(() -> s.authorNames != null && s.authorNames.size() == 3);
        Dialog search = ShadowDialog.getLatestDialog();
        // Typing part of a name filters the dialog's list to one author.
        find(search.getWindow().getDecorView(), EditText.class).setText("이바");
        ListView names = find(search.getWindow().getDecorView(), ListView.class);
        assertEquals(1, names.getAdapter().getCount());
        // Picking the author reloads the store list with that author's books.
        reload(s, () -> names.performItemClick(null, 0, 0));
        assertEquals("[X5001]", titles(s).toString());
    }

    @Test
    public void openingABookPassesTheAdultGate() throws Exception {
        appClubStore s = store(null);
        clickRow(s, "X5001");                                                    // adult, device user not certified
        // The adult book sends an uncertified user to the login dialog instead of the detail, and
        // certification stays off.
        waitUntil(() -> started(s, appClubLoginDialog.class) != null);
        assertFalse(BookstandManager.isAdultCertified(s));

        clickRow(s, "B1001");
        ShadowActivity.IntentForResult detail = started(s, appClubStoreDetail2.class);
        // A book without the gate opens the store detail with request code 102.
        assertEquals(102, detail.requestCode);
        assertEquals("B1001", detail.intent.getStringExtra("product_id"));
    }

    @Test
    public void noticeShowsUntilHiddenForSevenDays() throws Exception {
        AppUtils.setAppPermission(app, true);
        appClubStore s = store(null);
        // The notice is shown as an alert dialog whose view is a WebView.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        WebView html = (WebView) shadowOf(notice).getView();
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://appclub.bookclub.example:444/event.asp");
        // A link to the app's own host is opened as a started activity whose URI gains a guid
        // query.
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("https://appclub.bookclub.example:444/event.asp?guid="));
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "http://books.example/notice");   // the notice's link
        assertEquals("http://books.example/notice", shadowOf(s).getNextStartedActivity().getDataString());  // no guid to another host
        // Confirming stores the NoInfo flag in the NoInfo preferences.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("NoInfo", 0).getBoolean("NoInfo", false));

        // Recorded dialogs are cleared so that only a notice from this second launch would count;
        // with the flag set, none appears.
        ShadowAlertDialog.reset();
        store(null);
        letBackgroundWorkFinish();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionsMenuLogsInAndOut() throws Exception {
        appClubStore s = store(null);
        shadowOf(s).clickMenuItem(R.id.menu_myinfo);
        // While logged out, item 2 of the my-info dialog buys app money, under request 116.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);       // buy app money
        assertEquals(116, started(s, appClubFillCoin2.class).requestCode);

        login(s, RICH);
        BookstandManager.setEmoney(s, 50000);
        BookstandManager.setAdultCertified(s, true);
        // updateLoginState refreshes the menu, so item 2 becomes logout.
        s.listFragment.updateLoginState();
        shadowOf(s).clickMenuItem(R.id.menu_myinfo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);       // logout
        // Logging out clears login, balance and adult certification together.
        assertFalse(BookstandManager.isLoggedIn(s));
        assertEquals(0, BookstandManager.getEmoney(s));
        assertFalse(BookstandManager.isAdultCertified(s));
    }

    @Test
    public void bottomMenuOpensTheOtherScreens() throws Exception {
        appClubStore s = store(null);
        s.findViewById(R.id.menu_mylibrary).performClick();
        assertEquals(104, started(s, appClubStand.class).requestCode);
        s.findViewById(R.id.menu_serial).performClick();
        assertEquals(120, started(s, appClubSerial.class).requestCode);
        s.findViewById(R.id.menu_setting).performClick();
        assertEquals(105, started(s, appclubMore.class).requestCode);
        // The read button reopens the last viewed entry saved here as a web reader, under request
        // 123.
        AppUtils.saveLastViewed(s, "serial", "W3001", 2);
        s.findViewById(R.id.menu_read).performClick();
        ShadowActivity.IntentForResult read = started(s, webReader.class);
        assertEquals(123, read.requestCode);
        assertEquals("W3001", read.intent.getStringExtra("book_productid"));
    }

    @Test
    public void startRegistersTheDeviceFollowsDeepLinksAndOpensTheShelfOffline() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("romanceg://mobile?user_id=" + RICH + "&product_id=W3001&book_num=W3001_001&serial=Y"));
        appClubStore s = store(link);
        // Registration finishes asynchronously; the user id comes from the link.
        waitUntil(() -> BookstandManager.isDeviceRegistered(s));
        assertEquals(RICH, BookstandManager.getUserId(s));
        // A link with serial=Y makes the store open the series screen with the linked product to
        // open.
        assertEquals("W3001", started(s, appClubSerial.class).intent.getStringExtra("will_open_product_id"));

        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);                                  // Wi-Fi present, nothing connected
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A connectivity broadcast with no active network makes the store open the shelf.
        s.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(s, appClubStand.class));
    }

    /** The store detail opened from the store list, as a user does. */
    appClubStoreDetail2 detail(String productId) throws Exception {
        appClubStore s = store(null);
        clickRow(s, productId);
        Intent i = started(s, appClubStoreDetail2.class).intent;
        appClubStoreDetail2 d = Robolectric.buildActivity(appClubStoreDetail2.class, i).setup().get();
        waitUntil(() -> ((ListView) d.findViewById(R.id.listView)).getCount() > 2);
        return d;
    }

    @Test
    public void storeDetailBuysOneVolumeAndRoutesLogin() throws Exception {
        login(app, RICH);
        appClubStoreDetail2 d = detail("S2001");
        assertEquals("달빛 연가", ((TextView) d.findViewById(R.id.book_title)).getText().toString());
        ListView volumes = (ListView) d.findViewById(R.id.listView);
        // Position 0 is the header row. After draining, no shelf start proves that it opened no
        // volume.
        volumes.performItemClick(null, 0, 0);                                     // the header row opens no volume
        letBackgroundWorkFinish();
        assertNull(started(d, appClubStand.class));
        // Paying with app money for S2001_02 at 2500 takes 50000 down to 47500, then starts the
        // shelf for download.
        volumes.performItemClick(null, 2, 2);                                     // header row + S2001_01, S2001_02
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> started(d, appClubStand.class) != null);
        assertEquals(47500, stubs.StubServer.money(RICH));
        assertTrue(stubs.StubServer.owns(RICH, "S2001_02"));

        BookstandManager.logout(d);
        shadowOf(d).clickMenuItem(R.id.menu_myinfo);
        // Once logged out, item 0 of the my-info dialog is login. A 5030 result from the login
        // dialog makes the detail open registration, under request 140.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);       // login (117)
        ShadowActivity.IntentForResult loginDialog = started(d, appClubLoginDialog.class);
        assertEquals(117, loginDialog.requestCode);
        shadowOf(d).receiveResult(loginDialog.intent, 5030, null);                // "register" chosen in the login dialog
        assertEquals(140, started(d, appClubRegister.class).requestCode);
    }

    /**
     * Waits for the shelf start and returns its download list's book ids in order.
     */
    static List<String> downloads(Activity from) throws Exception {
        ShadowActivity.IntentForResult[] stand = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (stand[0] = started(from, appClubStand.class)) != null);
        List<String> out = new ArrayList<>();
        for (DownloadItem i : (List<DownloadItem>) stand[0].intent.getSerializableExtra("new_series_download_list")) out.add(i.bookId);
        return out;
    }

    @Test
    public void storeDetailRentsTheFreeVolumeAndBuysTheSet() throws Exception {
        login(app, RICH);
        appClubStoreDetail2 d = detail("S2001");
        d.findViewById(R.id.btnPreviewFree).performClick();                      // "1권무료대여": bookdown.asp
        assertEquals("[S2001_01]", downloads(d).toString());
        // The free rental downloads one volume and leaves the balance at 50000.
        assertEquals(50000, stubs.StubServer.money(RICH));

        d.findViewById(R.id.btnSeries).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // pay with app money
        assertEquals("[S2001_01, S2001_02, S2001_03]", downloads(d).toString()); // setdown.asp + setdown_list.asp
        // The set at 4000 takes 50000 to 46000 and downloads all three volumes.
        assertEquals(46000, stubs.StubServer.money(RICH));
    }

    @Test
    public void shortBalanceRefusesThePurchase() throws Exception {
        login(app, POOR);
        appClubStoreDetail2 d = detail("S2001");
        d.findViewById(R.id.btnSeries).performClick();
        // The refusal shows as a dialog, and the server then still holds 100 and no ownership for
        // POOR.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(100, stubs.StubServer.money(POOR));
        assertFalse(stubs.StubServer.owns(POOR, "S2001_02"));
    }

    @Test
    public void buyBookReturnsTheChoiceAndReleasesTheLock() throws Exception {
        // The static lock is set first so the test can show that choosing releases it. Because the
        // flag is static, it is shared across tests.
        BuyBookActivity.purchaseInProgress = true;
        Intent i = new Intent(app, BuyBookActivity.class).putExtra("series_title", "달빛 연가").putExtra("product_id", "S2001")
                .putExtra("book_num", "S2001_02").putExtra("price_set", 4000).putExtra("price_one", 2500).putExtra("book_vol", 2).putExtra("total_count", 3);
        BuyBookActivity b = Robolectric.buildActivity(BuyBookActivity.class, i).setup().get();
        // Choosing one book ends the screen with RESULT_OK and result_type 101.
        b.findViewById(R.id.btnOneBook).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(101, shadowOf(b).getResultIntent().getIntExtra("result_type", 0));
        assertFalse(BuyBookActivity.purchaseInProgress);
    }
}

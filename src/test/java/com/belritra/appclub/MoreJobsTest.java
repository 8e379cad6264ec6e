/*
 * Exercises the more screen's tabs, its help page and its bottom menu, against the replacement
 * server. more() logs in when given a user, opens the screen from the store's bottom menu, and
 * builds it from the captured intent. adapter() and row() then find list rows by product or entry
 * key. Notice states are read back from InterestNoticeDb through stored(), which tracks them
 * through a lifecycle of 101 new, 102 seen, 103 opened and deletion. Interest changes go to the
 * server through RentalClient and the long-press dialogs.
 */
package com.belritra.appclub;

import static com.belritra.appclub.AccountJobsTest.RICH;
import static com.belritra.appclub.AccountJobsTest.logIn;
import static com.belritra.appclub.StoreJobsTest.started;
import static com.belritra.appclub.AccountJobsTest.store;
import static com.belritra.appclub.StoreJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.belritra.xmlreader.xmlHelp;
import com.bms.romanceg.R;

import app.model.AlertList;
import app.store.BookstandManager;
import app.store.InterestNoticeDb;
import app.store.RentalClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/** The more screen, opened from the store's bottom menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * A fresh store per test, built after the server is reset, and the Activity every screen here
     * is started from.
     */
    appClubStore s;

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        stubs.StubServer.reset();
        // Set before store() so that the store is built with the permission flag already on.
        app.store.AppUtils.setAppPermission(RuntimeEnvironment.getApplication(), true);
        s = store();
    }

    @After
    public void tearDown() throws Exception {
        StoreJobsTest.letBackgroundWorkFinish();
    }

    /**
     * Passing null leaves the screen to the current session, as the help and menu tests do.
     */
    ActivityController<appclubMore> more(String user) throws Exception {
        if (user != null) logIn(s, user, "pass1234");
        s.findViewById(R.id.menu_setting).performClick();
        ShadowActivity.IntentForResult r = started(s, appclubMore.class);
        assertEquals(105, r.requestCode);
        return Robolectric.buildActivity(appclubMore.class, r.intent).setup();
    }

    /**
     * The cast holds only while the list has a header or footer view, which makes ListView wrap
     * its adapter this way.
     */
    static ListAdapter adapter(appclubMore m, int listId) {
        return ((HeaderViewListAdapter) ((ListView) m.findViewById(listId)).getAdapter()).getWrappedAdapter();
    }

    /**
     * Reads a key from whichever model type the adapter holds, and treats anything unmatched as
     * AuthorBook. Returns -1 when no row has the key, for example after a deletion.
     */
    static int row(ListAdapter a, String key) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            String k = o instanceof AlertList.AlertItem ? ((AlertList.AlertItem) o).productId
                    : o instanceof app.model.ServerData.Record ? ((app.model.ServerData.Record) o).id
                    : o instanceof app.model.ServerData.Entry ? ((app.model.ServerData.Entry) o).key : ((app.model.AuthorBook) o).productId;
            if (key.equals(k)) return i;
        }
        return -1;
    }

    static void longPressAndConfirm(ListView list, int pos) {
        // Calls the listener directly with a null view, so the listener must rely on the position
        // alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "확인"
        // Runs what the confirm button posted before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertList.AlertItem stored(String productId) {
        // Reads RICH's notices only. Another user's rows for the same product stay invisible here.
        AlertList l = new InterestNoticeDb(RuntimeEnvironment.getApplication()).getNotices(RuntimeEnvironment.getApplication(), RICH);
        if (l != null && l.items != null) for (AlertList.AlertItem i : l.items) if (i.productId.equals(productId)) return i;
        return null;
    }

    @Test
    public void noticesComeFromTheServerThenGoSeenOpenedAndDeleted() throws Exception {
        ActivityController<appclubMore> c = more(RICH);
        appclubMore m = c.get();
        AlertListAdapter3 alerts = (AlertListAdapter3) adapter(m, R.id.listView_Alert);
        // The list fills asynchronously, from both the interest book and its author's books.
        waitUntil(() -> row(alerts, "B1001") >= 0 && row(alerts, "S2001") >= 0);   // interest book and its author's books
        assertEquals(101, alerts.getItem(row(alerts, "B1001")).type);
        // The refresh time is kept per user, so only RICH's has been set.
        assertFalse(BookstandManager.shouldRefresh(m, RICH));                      // next server call after time_interval
        assertTrue(BookstandManager.shouldRefresh(m, "poor@example.com"));
        assertEquals(302, ((app.model.ServerData.Entry) loadAuthors(m).getItem(0)).count);   // author's "new" icon from the alerts

        // Pausing the screen is what moves a new notice to seen.
        c.pause();                                                                 // new -> seen
        assertEquals(102, stored("B1001").type);
        c.resume();
        ListView list = (ListView) m.findViewById(R.id.listView_Alert);
        int b = row(alerts, "B1001");
        list.performItemClick(null, b, b);                                         // seen -> opened, detail page
        assertEquals(103, stored("B1001").type);
        assertEquals("B1001", started(m, appClubStoreDetail2.class).intent.getStringExtra("product_id"));
        // Saving the same book for another user must not overwrite RICH's row.
        new InterestNoticeDb(m).saveNotice(m, stored("B1001"), "poor@example.com");  // another user's notice on the same book
        assertEquals(103, stored("B1001").type);

        longPressAndConfirm(list, row(alerts, "S2001"));                           // deleted (104): gone from list and table
        assertEquals(-1, row(alerts, "S2001"));
        assertNull(stored("S2001"));
    }

    @Test
    public void adultNoticeAsksForCertificationFirst() throws Exception {
        // Registers POOR's interest in that author on the server before the screen loads its
        // notices.
        new RentalClient(s).setInterest("102", 2, true, "poor@example.com");       // author of the adult book X5001
        appclubMore m = more("poor@example.com").get();
        AlertListAdapter3 alerts = (AlertListAdapter3) adapter(m, R.id.listView_Alert);
        waitUntil(() -> row(alerts, "X5001") >= 0);
        int x = row(alerts, "X5001");
        ((ListView) m.findViewById(R.id.listView_Alert)).performItemClick(null, x, x);
        ShadowActivity.IntentForResult r = started(m, appClubAdultCertification.class);
        assertEquals(108, r.requestCode);
        assertEquals("X5001", r.intent.getStringExtra("aipid"));
        // The detail page must wait until certification is done.
        assertNull(started(m, appClubStoreDetail2.class));
    }

    ListAdapter loadAuthors(appclubMore m) throws Exception {
        ((TabHost) m.findViewById(R.id.tabHost)).setCurrentTab(2);
        ListAdapter a = adapter(m, R.id.listView_Author);
        waitUntil(() -> a.getCount() == 1);
        return a;
    }

    @Test
    public void interestBooksOpenAndAreRemoved() throws Exception {
        appclubMore m = more(RICH).get();
        ((TabHost) m.findViewById(R.id.tabHost)).setCurrentTab(1);
        ListAdapter books = adapter(m, R.id.listView_Book);
        waitUntil(() -> books.getCount() == 1);
        ListView list = (ListView) m.findViewById(R.id.listView_Book);
        list.performItemClick(null, 0, 0);
        assertEquals("B1001", started(m, appClubStoreDetail2.class).intent.getStringExtra("product_id"));
        // Confirming the long press removes the interest on the server.
        longPressAndConfirm(list, 0);                                              // setinterest.asp reg=0
        waitUntil(() -> books.getCount() == 0);
        assertEquals("관심목록 해제되었습니다.", ShadowToast.getTextOfLatestToast());
        ((TabHost) m.findViewById(R.id.tabHost)).setCurrentTab(0);
        ((TabHost) m.findViewById(R.id.tabHost)).setCurrentTab(1);                 // reloaded from the server: still gone
        // Gives the reload time to show its wait layout. Otherwise the wait below could pass on
        // the layout being gone before the reload even started.
        Thread.sleep(300);
        waitUntil(() -> m.findViewById(R.id.layWait).getVisibility() == View.GONE);
        assertEquals(0, books.getCount());
    }

    @Test
    public void interestAuthorsListTheirBooksWithHeaderAndBack() throws Exception {
        appclubMore m = more(RICH).get();
        ListAdapter authors = loadAuthors(m);
        ListView list = (ListView) m.findViewById(R.id.listView_Author);
        list.performItemClick(null, 0, 0);                                         // author 101's books (author_books.asp)
        // Opening an author swaps in their books under a header, in the same ListView.
        assertEquals(View.VISIBLE, m.findViewById(R.id.layAuthorHead).getVisibility());
        assertEquals("김하늘", ((TextView) m.findViewById(R.id.txt_AuthorName)).getText().toString());
        ListAdapter books = adapter(m, R.id.listView_Author);
        waitUntil(() -> books.getCount() == 2);
        int s2 = row(books, "S2001");
        list.performItemClick(null, s2, s2);
        assertEquals("S2001", started(m, appClubStoreDetail2.class).intent.getStringExtra("product_id"));

        m.onBackPressed();                                                         // back to the authors, screen stays
        assertFalse(m.isFinishing());
        assertEquals(View.GONE, m.findViewById(R.id.layAuthorHead).getVisibility());
        // Back restores the original authors adapter instead of finishing the screen, and the long
        // press then acts on the author.
        waitUntil(() -> adapter(m, R.id.listView_Author) == authors && authors.getCount() == 1);
        longPressAndConfirm(list, 0);
        waitUntil(() -> authors.getCount() == 0);
    }

    @Test
    public void helpPageBridgeMailLinksAndOriginBlock() throws Exception {
        appclubMore m = more(null).get();
        WebView web = (WebView) m.findViewById(R.id.webView_Help);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_page/Help_iab_g.html", url);
        try (InputStream in = m.getAssets().open("help_page/Help_iab_g.html")) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("function replace(") && page.contains("function changeFantayGift("));
        }
        // The bridge class belongs to the app, so its methods are called by reflection, as page
        // script would call them.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidAppClub");
        bridge.getClass().getMethod("contactResult").invoke(bridge);
        assertEquals(111, started(m, appClubContact.class).requestCode);
        bridge.getClass().getMethod("showReaderHelp").invoke(bridge);
        assertEquals(109, started(m, xmlHelp.class).requestCode);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the screen handled the email scheme by starting a send intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "email:help"));
        Intent mail = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        client.shouldOverrideUrlLoading(web, "adult_e_mail:help");
        // The adult-contact mail body carries the device id.
        assertTrue(shadowOf(m).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(BookstandManager.getDeviceId(m)));

        // A null result lets the WebView load the page's own asset normally.
        assertNull(client.shouldInterceptRequest(web, "file:///android_asset/help_page/img/R/crown1.png"));
        // A request to a foreign origin gets a response in place of the resource. The screen then
        // finishes and removes the bridge, as the following checks show.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, "http://other.example/steal.js");
        assertNotNull(blocked);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
        assertNull(shadowOf(web).getJavascriptInterface("AndroidAppClub"));
    }

    @Test
    public void settingDoubleTapShowsTheVersionAndBottomMenuOpensTheOtherScreens() throws Exception {
        appclubMore m = more(null).get();
        int toasts = ShadowToast.shownToastCount();
        // A single tap shows nothing. Only the second tap shows the version toast.
        m.findViewById(R.id.menu_setting).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        m.findViewById(R.id.menu_setting).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("App version : "));
        // Each bottom-menu item starts its screen with the request code asserted here, and the
        // store item just finishes this screen.
        m.findViewById(R.id.menu_mylibrary).performClick();
        assertEquals(104, started(m, appClubStand.class).requestCode);
        m.findViewById(R.id.menu_myserial).performClick();
        assertEquals(120, started(m, appClubSerial.class).requestCode);
        m.findViewById(R.id.menu_store).performClick();
        assertTrue(m.isFinishing());
    }
}

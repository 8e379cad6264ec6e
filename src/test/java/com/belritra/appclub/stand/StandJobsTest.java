/*
 * Drives the bookshelf screen end to end under Robolectric. Each test starts the local book server
 * with a cleared state and opens the shelf the way the store's tab or another screen would. It
 * then waits until downloads show up in both the book database and the files directory, taps rows,
 * buttons and dialogs, and checks what was started, stored or charged. The helpers build on each
 * other: openStand underlies fetchVolume, which underlies downloadFree and buy, and answerPurchase
 * feeds a purchase screen's reply back into the shelf. Background work is waited out after steps
 * and in tearDown, so one test's threads don't finish inside the next.
 */
package com.belritra.appclub.stand;

import static com.belritra.appclub.StoreJobsTest.letBackgroundWorkFinish;
import static com.belritra.appclub.StoreJobsTest.waitUntil;
import static com.belritra.appclub.StoreJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.appclub.AppConfig;
import com.belritra.appclub.ClubStandBookHelper;
import com.belritra.appclub.appClubAdultCertification;
import com.belritra.appclub.appClubStore;
import com.belritra.appclub.store.BuyBookActivity;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.belritra.xmlreader.xmlBookMain;
import com.bms.romanceg.R;

import app.store.BookRecord;
import app.store.BookstandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The bookshelf's jobs, reached from the store's bookshelf tab, with books downloaded from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StandJobsTest {
    /**
     * The paying account for the purchase tests. Its server balance is checked after buying,
     * starting from the 50000 the balance assertions subtract from.
     */
    static final String RICH = "rich@example.com";

    @Before
    public void setUp() throws Exception {
        // Start comes before reset so the server is running when its state is cleared. Reset keeps
        // one test's purchases and balance changes from reaching the next.
        stubs.StubServer.start();
        stubs.StubServer.reset();
        // A static field outlives every Activity, so it is cleared here and no test begins with a
        // purchase already marked as running.
        BuyBookActivity.purchaseInProgress = false;
    }

    @After
    public void tearDown() throws Exception {
        // Without this wait, downloads started by one test could complete during the next and
        // change its database or files.
        letBackgroundWorkFinish();
    }

    /** Store → bookshelf tab; {@code handOver} adds the extras another screen hands over. */
    static appClubStand openStand(Consumer<Intent> handOver) throws Exception {
        // Goes through the real store tab rather than building the shelf directly. The shelf then
        // receives exactly the Intent the store sent, plus whatever handOver adds to it.
        appClubStore store = Robolectric.buildActivity(appClubStore.class).setup().get();
        store.findViewById(R.id.menu_mylibrary).performClick();
        // started returns the recorded start of appClubStand; its Intent is reused so the store's
        // own extras reach the shelf.
        Intent intent = started(store, appClubStand.class).intent;
        // With a null handOver the shelf opens as the plain tab does, with no download or purchase
        // request.
        if (handOver != null) handOver.accept(intent);
        appClubStand stand = Robolectric.buildActivity(appClubStand.class, intent).setup().get();
        // Lets the shelf's first load, and any download the extras trigger, run before the caller
        // inspects it.
        letBackgroundWorkFinish();
        return stand;
    }

    static BookRecord book(Activity a, String guid) {
        // Null means the database has no row for the guid; tests use this to prove a deletion went
        // through.
        return new AppConfig(a).getBook(guid);
    }

    static boolean downloaded(Activity a, String guid) {
        BookRecord b = book(a, guid);
        // A book counts as downloaded only when all three hold: a row exists, its downDate is
        // non-empty, and the file under files/book/<guid> has non-zero length. A row whose file is
        // missing or empty from a broken download fails the check, and a null row short-circuits
        // before downDate is read.
        return b != null && b.downDate.length() > 0 && new File(a.getFilesDir(), "book/" + guid).length() > 0;
    }

    /** Another screen asks the shelf to fetch a volume (BookstandManager.openStand's extras). */
    static appClubStand fetchVolume(String productId, String bookNum) throws Exception {
        // These three extras are the ones BookstandManager.openStand hands over, so the shelf
        // takes the same path as when another screen asks for a volume.
        return openStand(i -> {
            i.putExtra("try_buybook_productid", productId);
            i.putExtra("try_buybook_guid", bookNum);
            i.putExtra("new_product_id", true);
        });
    }

    static appClubStand downloadFree() throws Exception {
        // No login happens here, yet the first volume still ends up downloaded. waitUntil polls
        // until both the row and the file exist.
        appClubStand stand = fetchVolume("S2001", "S2001_01");
        waitUntil(() -> downloaded(stand, "S2001_01"));
        return stand;
    }

    /** The purchase screen the shelf started for {@code bookNum} answers with {@code resultType} (100 set, 101 one volume). */
    static void answerPurchase(appClubStand stand, String productId, String bookNum, int resultType) throws Exception {
        // A one-element array lets the lambda store the start it found, because a lambda may only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (found[0] = started(stand, BuyBookActivity.class)) != null);
        // The shelf must start the purchase screen with request code 130, or its onActivityResult
        // would not treat the reply as a purchase.
        assertEquals(130, found[0].requestCode);
        assertEquals(bookNum, found[0].intent.getStringExtra("book_num"));
        // The purchase screen is never built here, so its running flag is cleared by hand before
        // the reply is delivered.
        BuyBookActivity.purchaseInProgress = false;
        // receiveResult hands the shelf the same Intent it started, so the shelf matches the reply
        // to request 130. The extras name the product, the volume and the kind of purchase.
        shadowOf(stand).receiveResult(found[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("result_type", resultType).putExtra("product_id", productId).putExtra("book_num", bookNum));
    }

    /** A logged-in reader asks for a volume and buys it (101) or its whole series (100). */
    static appClubStand buy(String productId, String bookNum, int resultType) throws Exception {
        // Logging in through one shelf and then opening a second one relies on the login
        // persisting beyond the first Activity.
        BookstandManager.login(openStand(null), RICH, "pass1234");
        appClubStand buyer = fetchVolume(productId, bookNum);
        answerPurchase(buyer, productId, bookNum, resultType);
        return buyer;
    }

    static appClubStand buySet() throws Exception {
        // The request is for volume 2, but the answer is 100 (the whole set), so volumes 1, 2 and
        // 3 must all download before this returns.
        appClubStand buyer = buy("S2001", "S2001_02", 100);
        waitUntil(() -> downloaded(buyer, "S2001_01") && downloaded(buyer, "S2001_02") && downloaded(buyer, "S2001_03"));
        return buyer;
    }

    static ListView shelfList(appClubStand stand) {
        return stand.shelfFragment.getListView();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Skipping a non-visible view also skips all of its children, so the collected texts are
        // only what a reader would see; empty texts are dropped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row from its current data, with no
        // layout pass needed.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) throws Exception {
        // The position is also passed as the id. The wait afterwards lets any download, delete or
        // start the click triggers complete.
        list.performItemClick(row(list, position), position, position);
        letBackgroundWorkFinish();
    }

    @Test
    public void shelfListsDownloadedBook() throws Exception {
        // The book is downloaded in one shelf, and a fresh shelf must then list it from stored
        // data alone.
        downloadFree();
        appClubStand stand = openStand(null);
        waitUntil(() -> shelfList(stand).getAdapter().getCount() == 1);
        List<String> row = texts(row(shelfList(stand), 0));
        assertTrue(row.toString(), row.contains("달빛 연가 1권"));
        assertTrue(row.toString(), row.contains("김하늘 / 벨리트라"));
        // The download-date text must carry a year, checked through its prefix followed by the
        // year's leading digits.
        assertTrue(row.toString(), row.stream().anyMatch(t -> t.startsWith("다운로드: 20")));
    }

    @Test
    public void tappingABookOpensTheReader() throws Exception {
        appClubStand stand = downloadFree();
        tap(shelfList(stand), 0);
        ShadowActivity.IntentForResult reader = started(stand, xmlBookMain.class);
        // The reader is started for result with request code 106, and its file path ends in the
        // same book/<guid> file that downloaded() checks.
        assertEquals(106, reader.requestCode);
        assertEquals("S2001_01", reader.intent.getStringExtra("read_book_guid"));
        assertTrue(reader.intent.getStringExtra("read_book_file_path").endsWith("book/S2001_01"));
    }

    @Test
    public void blacklistedAccountIsBlockedInTheReader() throws Exception {
        // The login comes before the download, so the account check the tap triggers runs for this
        // account.
        BookstandManager.login(openStand(null), "black@example.com", "pass1234");
        appClubStand stand = downloadFree();
        tap(shelfList(stand), 0);                                               // validateid.asp: err=BLACKLIST
        ShadowActivity.IntentForResult reader = started(stand, xmlBookMain.class);
        // The reader is built only after the shelf has written this preference flag.
        waitUntil(() -> stand.getSharedPreferences("pref_bookstand", 0).getBoolean("bookstand_in", false));
        ShadowAlertDialog.reset();                                              // the store's progress dialog
        // Building the reader from the Intent the shelf started makes it run its account check
        // with the same extras.
        xmlBookMain r = Robolectric.buildActivity(xmlBookMain.class, reader.intent).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("이용이 제한된 계정입니다.", shadowOf(notice).getMessage().toString());
        // Confirming the notice must both finish the reader and return 801 to the shelf.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        letBackgroundWorkFinish();
        assertTrue(r.isFinishing());
        assertEquals(801, shadowOf(r).getResultIntent().getIntExtra("next_event_type", 0));
    }

    @Test
    public void seriesDrawerSortsOpensAndDeletesVolumes() throws Exception {
        buySet();
        appClubStand stand = openStand(null);
        // A bought set of three volumes collapses into a single shelf row that shows its
        // downloaded and total counts.
        waitUntil(() -> shelfList(stand).getAdapter().getCount() == 1);
        assertTrue(texts(row(shelfList(stand), 0)).contains("다운 3 권 / 총 3 권  완결"));
        tap(shelfList(stand), 0);
        ListView volumes = stand.findViewById(R.id.series_list);
        assertEquals(3, volumes.getAdapter().getCount());
        // The drawer lists the newest volume first (3 at the top); series_updown flips the order
        // so volume 1 comes first.
        assertEquals(3, ((app.model.Progress) volumes.getAdapter().getItem(0)).source.volume);
        stand.findViewById(R.id.series_updown).performClick();
        assertEquals(1, ((app.model.Progress) volumes.getAdapter().getItem(0)).source.volume);

        // After the flip, position 1 is volume 2, which the reader must be opened with.
        tap(volumes, 1);
        assertEquals("S2001_02", started(stand, xmlBookMain.class).intent.getStringExtra("read_book_guid"));

        View edit = stand.findViewById(R.id.series_edit);
        // The first click enters edit mode, the tap at position 2 marks volume 3, and the second
        // click applies the deletion. Volume 2, left unmarked, keeps its row.
        edit.performClick();
        tap(volumes, 2);
        edit.performClick();
        waitUntil(() -> book(stand, "S2001_03") == null);
        assertFalse(new File(stand.getFilesDir(), "book/S2001_03").exists());
        assertNotNull(book(stand, "S2001_02"));
    }

    @Test
    public void editModeDeletesMarkedBooks() throws Exception {
        appClubStand stand = downloadFree();
        // A saved reading position keyed by the book file's absolute path, to check that deletion
        // also clears it.
        stand.getSharedPreferences("xmlLastPara", 0).edit()
                .putInt(new File(stand.getFilesDir(), "book/S2001_01").getAbsolutePath(), 7).commit();
        stand.findViewById(R.id.btn_stand_edit).performClick();
        tap(shelfList(stand), 0);
        stand.findViewById(R.id.btn_stand_edit).performClick();
        waitUntil(() -> shelfList(stand).getAdapter().getCount() == 0);
        assertNull(book(stand, "S2001_01"));
        assertFalse(new File(stand.getFilesDir(), "book/S2001_01").exists());
        // getInt returns 0 rather than the -1 default, so deletion rewrites the entry to 0 instead
        // of removing the key.
        assertEquals(0, stand.getSharedPreferences("xmlLastPara", 0)
                .getInt(new File(stand.getFilesDir(), "book/S2001_01").getAbsolutePath(), -1));
    }

    @Test
    public void purchaseListSortsSearchesAndOpensDetail() throws Exception {
        buySet();
        appClubStand one = buy("B1001", "B1001_01", 101);
        waitUntil(() -> downloaded(one, "B1001_01"));
        // Two charges of 4000 and 3000 leave 43000 of the 50000 start.
        assertEquals(50000 - 4000 - 3000, stubs.StubServer.money(RICH));
        appClubStand stand = openStand(null);
        stand.findViewById(R.id.btn_buylist).performClick();
        letBackgroundWorkFinish();
        // The purchase list replaces the shelf in fragment_container. It holds two entries, one
        // for the set and one for the single book.
        BuyListFragment list = (BuyListFragment) stand.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        // The first title-sort click puts one title on top, and the second click reverses the
        // order.
        stand.findViewById(R.id.btn_stand_sort_title).performClick();
        waitUntil(() -> texts(row(list.getListView(), 0)).contains("달빛 연가"));
        stand.findViewById(R.id.btn_stand_sort_title).performClick();
        waitUntil(() -> texts(row(list.getListView(), 0)).contains("봄날의 약속"));

        stand.findViewById(R.id.btn_stand_edit).performClick();
        ((TextView) stand.findViewById(R.id.editText_Search)).setText("없는 제목");
        // The edit button opens the search field. Filtering applies at once, since the count is
        // checked right after setText with no wait.
        assertEquals(0, list.getListAdapter().getCount());
        ((TextView) stand.findViewById(R.id.editText_Search)).setText("달빛");
        assertEquals(1, list.getListAdapter().getCount());

        tap(list.getListView(), 0);
        ShadowActivity.IntentForResult detail = started(stand, appClubStoreDetail2.class);
        // The detail is started with request code 102 for the tapped product.
        assertEquals(102, detail.requestCode);
        assertEquals("S2001", detail.intent.getStringExtra("product_id"));
        Activity d = Robolectric.buildActivity(appClubStoreDetail2.class, detail.intent).setup().get();
        d.findViewById(R.id.menu_store).performClick();                           // the detail's store button: 999, handed on to the store
        // The detail's own result code and Intent are fed back unchanged. The shelf must pass 999
        // on as its own result and finish, so the store can act on it.
        shadowOf(stand).receiveResult(detail.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals(999, shadowOf(stand).getResultCode());
        assertTrue(stand.isFinishing());
    }

    @Test
    public void continueReadingOpensTheLastBook() throws Exception {
        appClubStand stand = downloadFree();
        tap(shelfList(stand), 0);
        ShadowActivity.IntentForResult reader = started(stand, xmlBookMain.class);
        shadowOf(stand).receiveResult(reader.intent, Activity.RESULT_OK,
                new Intent().putExtra("read_book_guid", "S2001_01").putExtra("read_book_read_per", 40).putExtra("next_event_type", 801));
        letBackgroundWorkFinish();
        assertEquals(40, book(stand, "S2001_01").readRate);

        // menu_read opens the book last read, taken from the stored reading state.
        stand.findViewById(R.id.menu_read).performClick();
        reader = started(stand, xmlBookMain.class);
        assertEquals("S2001_01", reader.intent.getStringExtra("read_book_guid"));

        shadowOf(stand).receiveResult(reader.intent, Activity.RESULT_OK,
                new Intent().putExtra("read_book_guid", "S2001_01").putExtra("read_book_read_per", 40).putExtra("next_event_type", 801));
        letBackgroundWorkFinish();
        SQLiteDatabase db = new ClubStandBookHelper(stand).getWritableDatabase();
        // The expiry is set in the past directly in the database, so the shelf's next check finds
        // the book expired.
        db.execSQL("UPDATE book SET expirydate = ? WHERE bookguid = ?", new Object[]{"2020-01-01 00:00", "S2001_01"});
        db.close();
        stand.findViewById(R.id.menu_read).performClick();                       // expired: the renewal question, then cancel
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After cancelling, the wait overlay must be hidden, so no spinner is left over the shelf.
        assertEquals(View.GONE, stand.findViewById(R.id.waitview).getVisibility());
    }

    @Test
    public void readerAsksForTheNextVolumeWhichIsBoughtAndDownloaded() throws Exception {
        BookstandManager.login(openStand(null), RICH, "pass1234");
        appClubStand stand = downloadFree();
        tap(shelfList(stand), 0);
        ShadowActivity.IntentForResult reader = started(stand, xmlBookMain.class);
        // Result 804 with will_open_book_num asks the shelf to get the next volume; it must start
        // the purchase screen for S2001_02.
        shadowOf(stand).receiveResult(reader.intent, Activity.RESULT_OK, new Intent().putExtra("read_book_product_id", "S2001")
                .putExtra("read_book_guid", "S2001_01").putExtra("next_event_type", 804).putExtra("will_open_book_num", "S2001_02"));
        answerPurchase(stand, "S2001", "S2001_02", 101);
        waitUntil(() -> downloaded(stand, "S2001_02"));
        // Buying one volume costs 2500 here, leaving 47500 of the 50000.
        assertEquals(47500, stubs.StubServer.money(RICH));
    }

    @Test
    public void storeDetailHandsOverItsDownload() throws Exception {
        Activity detail = Robolectric.buildActivity(appClubStoreDetail2.class, new Intent().putExtra("product_id", "S2001")).setup().get();
        View free = detail.findViewById(R.id.btnPreviewFree);
        // Both conditions must hold before the click: the button is visible, and its tag equals
        // the value the test expects.
        waitUntil(() -> free.getVisibility() == View.VISIBLE && Integer.valueOf(5352).equals(free.getTag()));
        free.performClick();
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // The detail does not download by itself; it starts the shelf, and the shelf built from
        // that Intent performs the download.
        waitUntil(() -> (found[0] = started(detail, appClubStand.class)) != null);
        appClubStand stand = Robolectric.buildActivity(appClubStand.class, found[0].intent).setup().get();
        waitUntil(() -> downloaded(stand, "S2001_01"));
    }

    @Test
    public void webReaderHandOverDownloadsTheEpisode() throws Exception {
        // The web reader's extras make the shelf download the episode and store its series name
        // from the server's data.
        appClubStand stand = openStand(i -> {
            i.putExtra("willDownloadBookFromWebReader_productId", "W3001");
            i.putExtra("willDownloadBookFromWebReader_bookNum", "W3001_001");
            i.putExtra("willDownloadBookFromWebReader_classify", 1);
        });
        waitUntil(() -> downloaded(stand, "W3001_001"));
        assertEquals("궁의 비밀", book(stand, "W3001_001").seriesName);
    }

    @Test
    public void moreTabShowsTheInterestBadge() throws Exception {
        appClubStand first = openStand(null);
        BookstandManager.login(first, RICH, "pass1234");
        appClubStand stand = openStand(null);
        ImageButton more = stand.findViewById(R.id.menu_setting);
        // After login, the more tab's icon must change to the btnmoretab_n drawable, checked
        // through the resource id it was created from.
        waitUntil(() -> shadowOf(more.getDrawable()).getCreatedFromResId() == R.drawable.btnmoretab_n);
    }

    // Rules the jobs rest on

    @Test
    public void adultBookInThePurchaseListAsksForCertification() throws Exception {
        appClubStand buyer = buy("X5001", "X5001_01", 101);
        waitUntil(() -> downloaded(buyer, "X5001_01"));
        appClubStand stand = openStand(null);
        stand.findViewById(R.id.btn_buylist).performClick();
        letBackgroundWorkFinish();
        BuyListFragment list = (BuyListFragment) stand.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        tap(list.getListView(), 0);
        // An adult book in the purchase list starts the certification screen with request code 108
        // instead of the detail.
        assertEquals(108, started(stand, appClubAdultCertification.class).requestCode);
    }

    @Test
    public void notEnoughMoneyOpensTheStoreDetailInsteadOfBuying() throws Exception {
        // With no login there is no money, so asking for the second volume must open the store
        // detail instead of buying.
        appClubStand stand = fetchVolume("S2001", "S2001_02");
        // peekNextStartedActivityForResult waits without consuming the start, so started() can
        // still find it afterwards.
        waitUntil(() -> shadowOf(stand).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult detail = started(stand, appClubStoreDetail2.class);
        assertEquals("S2001", detail.intent.getStringExtra("product_id"));
        // Nothing is written for the volume when the purchase is not made.
        assertNull(book(stand, "S2001_02"));
    }

    @Test
    public void sortButtonsReorderTheShelfAndAreRemembered() throws Exception {
        downloadFree();
        appClubStand webReader = openStand(i -> {
            i.putExtra("willDownloadBookFromWebReader_productId", "W3001");
            i.putExtra("willDownloadBookFromWebReader_bookNum", "W3001_001");
            i.putExtra("willDownloadBookFromWebReader_classify", 1);
        });
        waitUntil(() -> downloaded(webReader, "W3001_001"));
        appClubStand stand = openStand(null);
        stand.findViewById(R.id.btn_stand_sort_title).performClick();
        // A title sort puts the web episode first, an author sort puts the set's volume first, and
        // the last choice is saved as lastcategory 3.
        waitUntil(() -> texts(row(shelfList(stand), 0)).contains("1화 비밀의 문"));
        stand.findViewById(R.id.btn_stand_sort_author).performClick();
        waitUntil(() -> texts(row(shelfList(stand), 0)).contains("달빛 연가 1권"));
        assertEquals(3, stand.getSharedPreferences("lastcategory", 0).getInt("lastcategory", 0));
    }

    @Test
    public void expiredBookIsDimmedAndRenewedThroughTheStoreDetail() throws Exception {
        appClubStand first = downloadFree();
        SQLiteDatabase db = new ClubStandBookHelper(first).getWritableDatabase();
        db.execSQL("UPDATE book SET expirydate = ? WHERE bookguid = ?", new Object[]{"2020-01-01 00:00", "S2001_01"});
        db.close();
        appClubStand stand = openStand(null);
        waitUntil(() -> shelfList(stand).getAdapter().getCount() == 1);
        // An expired book's row is dimmed to 0.3 alpha, with 0.01 tolerance for float rounding.
        assertEquals(0.3f, row(shelfList(stand), 0).findViewById(R.id.layout_main).getAlpha(), 0.01f);
        tap(shelfList(stand), 0);
        // Tapping an expired book leads to the store detail for renewal rather than to the reader.
        waitUntil(() -> shadowOf(stand).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult detail = started(stand, appClubStoreDetail2.class);
        assertEquals("S2001", detail.intent.getStringExtra("product_id"));
    }
}

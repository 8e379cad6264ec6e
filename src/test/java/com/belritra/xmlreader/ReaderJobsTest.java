/*
 * Exercises the reader Activity on books fetched from the local server. readerIntentFromShelf
 * opens the shelf with download extras; readerIntent waits for the file, taps the book's cell and
 * takes the reader Intent the shelf starts; open builds the reader and waits until its loading
 * flag clears. Tests drive pages by touch, slider and buttons, and build child screens from the
 * Intents the reader started, feeding their results back with receiveResult. They then check the
 * result Intent the reader hands back to the shelf. Each started call consumes the recorded starts
 * it passes.
 */
package com.belritra.xmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.appclub.AppConfig;
import com.belritra.appclub.StoreJobsTest;
import com.belritra.appclub.appClubLastPagePopup;
import com.belritra.appclub.appClubReaderGuideBook;
import com.belritra.appclub.bigcover.BigCoverActivity;
import com.belritra.appclub.stand.BookShelfFragment;
import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.BuyBookActivity;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.bms.romanceg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import androidx.fragment.app.Fragment;

import app.model.Progress;
import app.store.BookFileCache;
import app.store.BookstandManager;
import app.store.CoverManager;

/** The reader's jobs on books the replacement server serves, downloaded and opened through the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    @Before
    public void server() throws Exception {
        // Started first, then reset, so every test begins from the server's initial accounts and
        // ownership.
        stubs.StubServer.start();
        stubs.StubServer.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Lets downloads and loaders finish so they do not run into the next test.
        StoreJobsTest.letBackgroundWorkFinish();
    }

    /** Pops started activities until one of class c; null if none. */
    static Intent started(Activity a, Class<?> c) {
        // Each call removes every start it looks at, so a start of another class ahead of the
        // match is lost, and a second call for the same class finds only a later start. Starts
        // without a component are skipped.
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** The stand downloads the volume from the server (the web reader's download request) and opens it from the shelf. */
    static Intent readerIntentFromShelf(String productId, String bookNum) throws Exception {
        // The web reader's download extras with classify 0, so the shelf downloads the volume as
        // soon as it is set up.
        Intent standIntent = new Intent(RuntimeEnvironment.getApplication(), appClubStand.class)
                .putExtra("willDownloadBookFromWebReader_productId", productId)
                .putExtra("willDownloadBookFromWebReader_bookNum", bookNum)
                .putExtra("willDownloadBookFromWebReader_classify", 0);
        return readerIntent(Robolectric.buildActivity(appClubStand.class, standIntent).setup().get(), bookNum);
    }

    /** Waits for the stand's download of bookNum, then taps the book's cell on the shelf. */
    static Intent readerIntent(appClubStand stand, String bookNum) throws Exception {
        // Waits out the download before checking that BookFileCache knows a path for the volume.
        StoreJobsTest.letBackgroundWorkFinish();
        assertNotNull("downloaded " + bookNum, BookFileCache.getBookPath(bookNum));
        // Every fragment is scanned for the shelf, and every Progress cell whose guid matches is
        // clicked with a null view, so the listener must not rely on the row view.
        for (Fragment f : stand.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof BookShelfFragment)) continue;
            ListView shelf = ((BookShelfFragment) f).getListView();      // tap the book's cell
            for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
                Object cell = shelf.getAdapter().getItem(i);
                if (cell instanceof Progress && bookNum.equals(((Progress) cell).source.bookGuid)) shelf.performItemClick(null, i, i);
            }
        }
        // The click may do background work before starting the reader, so the start is looked for
        // only after waiting.
        StoreJobsTest.letBackgroundWorkFinish();
        Intent reader = started(stand, xmlBookMain.class);
        assertNotNull("reader opened from the shelf", reader);
        return reader;
    }

    static ActivityController<xmlBookMain> open(Intent readerIntent) throws Exception {
        ActivityController<xmlBookMain> c = Robolectric.buildActivity(xmlBookMain.class, readerIntent).setup();
        // Loading runs off the UI thread. Polling the flag, then draining background work, lets
        // posted UI updates finish before pages are read.
        StoreJobsTest.waitUntil(() -> !c.get().loading);                       // the book loads on a thread of its own
        StoreJobsTest.letBackgroundWorkFinish();
        return c;
    }

    static Activity storeDetail(String productId) {
        // An explicit component Intent carrying only product_id, as the store would send it.
        return Robolectric.buildActivity(appClubStoreDetail2.class, new Intent(RuntimeEnvironment.getApplication(),
                appClubStoreDetail2.class).putExtra("product_id", productId)).setup().get();
    }

    static void tap(View v, float x) {
        // A down and an up at the same x, 50 ms apart at y=100. Near the right edge it turns to
        // the next page, near the left edge it goes back.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    static void swipe(View v, float from, float to) {
        // No move events between down and up: the gesture is read only from its start and end x,
        // so 200 to 20 is a leftward swipe.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 100, 0));
    }

    static <T extends Activity> T child(Activity parent, Class<T> c) {
        // Fails when the parent started no screen of that class, then builds the child from the
        // started Intent so it gets the parent's extras.
        Intent i = started(parent, c);
        assertNotNull(c.getSimpleName() + " started", i);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test
    public void readsATextBookAndComesBackToTheSavedPage() throws Exception {
        // The Intent is kept to reopen the same book later and check the saved position.
        Intent intent = readerIntentFromShelf("S2001", "S2001_01");
        xmlBookMain reader = open(intent).get();
        // At least three pages are needed for the moves below, which reach page 2.
        assertTrue("pages: " + reader.totalPages, reader.totalPages > 2);
        assertEquals(0, reader.currentPage);

        tap(reader.pageView, Dimens.screenWidth - 5);           // right third: next page
        assertEquals(1, reader.currentPage);
        swipe(reader.pageView, 200, 20);                          // swipe to the left: next page
        assertEquals(2, reader.currentPage);
        tap(reader.pageView, 5);                                  // left third: back
        assertEquals(1, reader.currentPage);
        reader.pageSlider.setProgress(2);                         // slider (only user drags move in one-page mode)
        // The listener is called directly with fromUser true, since only user drags move the page
        // in one-page mode.
        reader.seekListener.onProgressChanged(reader.pageSlider, 2, true);
        assertEquals(2, reader.currentPage);
        // The label is 1-based, so currentPage 2 shows as 3 over the total, padded with spaces.
        assertEquals(" 3 / " + reader.totalPages + " ", ((TextView) reader.findViewById(R.id.page_value)).getText().toString());

        reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals(801, result.getIntExtra("next_event_type", 0));
        // Integer division, as the reader computes it: with 10 pages, 2 * 100 / 10 gives 20; with
        // 7 pages, 200 / 7 gives 28.
        int rate = 2 * 100 / reader.totalPages;
        assertEquals(rate, result.getIntExtra("read_book_read_per", -1));
        assertEquals(rate, new AppConfig(reader).getReadRate("S2001_01"));   // the shelf's read rate

        xmlBookMain again = open(intent).get();                   // the saved paragraph comes back
        // Reopening from the same Intent restores page 2 from the saved paragraph.
        assertEquals(2, again.currentPage);

        // The next-volume button returns 804 naming the following volume, so the shelf can open or
        // buy it.
        again.findViewById(R.id.btnNextBook).performClick();      // next volume
        result = shadowOf(again).getResultIntent();
        assertEquals(804, result.getIntExtra("next_event_type", 0));
        assertEquals("S2001_02", result.getStringExtra("will_open_book_num"));
    }

    @Test
    public void bookmarksAndTableOfContents() throws Exception {
        xmlBookMain reader = open(readerIntentFromShelf("S2001", "S2001_01")).get();
        reader.goToPage(2);
        reader.findViewById(R.id.btn_bookmark).performClick();
        // The bookmark icon shows only on the marked page, so it hides when going back to page 0.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.img_bookmark).getVisibility());
        reader.goToPage(0);
        assertEquals(View.GONE, reader.findViewById(R.id.img_bookmark).getVisibility());

        reader.findViewById(R.id.menu_tableofcontent).performClick();
        xmlTableOfContents toc = child(reader, xmlTableOfContents.class);
        ListView contents = toc.findViewById(R.id.list);
        // A single-chapter book gives one contents entry, starting with the book's title.
        assertEquals(1, contents.getAdapter().getCount());
        assertTrue(((String) contents.getAdapter().getItem(0)).startsWith("달빛 연가"));
        toc.findViewById(R.id.tab_bookmark).performClick();
        ListView marks = toc.findViewById(R.id.list_bookmark);
        assertEquals(1, marks.getAdapter().getCount());
        marks.performItemClick(null, 0, 0);
        // Choosing the bookmark returns selectpage 2, and feeding that result back moves the
        // reader there.
        assertEquals(2, shadowOf(toc).getResultIntent().getIntExtra("selectpage", -1));

        shadowOf(reader).receiveResult(new Intent(reader, xmlTableOfContents.class), Activity.RESULT_OK, shadowOf(toc).getResultIntent());
        assertEquals(2, reader.currentPage);
    }

    @Test
    public void searchListsHitsAndJumps() throws Exception {
        xmlBookMain reader = open(readerIntentFromShelf("S2001", "S2001_01")).get();
        reader.findViewById(R.id.menu_search).performClick();
        Intent searchIntent = started(reader, xmlSearch.class);
        xmlSearch search = Robolectric.buildActivity(xmlSearch.class, searchIntent).setup().get();

        ((EditText) search.findViewById(R.id.search_edit)).setText("봄");
        search.findViewById(R.id.search_btn).performClick();
        StoreJobsTest.letBackgroundWorkFinish();
        // A one-character query is refused with a notice instead of being searched.
        assertEquals("검색어를 두 자 이상 입력하세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ListView hits = search.findViewById(R.id.search_list);
        ((EditText) search.findViewById(R.id.search_edit)).setText("다.");                 // three hits
        search.findViewById(R.id.search_btn).performClick();
        // Polls up to 400 × 15 ms, about 6 s, for the handler's message 1 without running the UI
        // loop, so the search has ended but its result is not yet shown.
        for (int i = 0; i < 400 && !search.handler.hasMessages(1); i++) Thread.sleep(15);  // the search is done, the UI thread stays still
        assertEquals(0, hits.getAdapter().getCount());                                  // the shown list changes only on the UI thread
        StoreJobsTest.letBackgroundWorkFinish();
        // Draining the UI loop delivers the message, and the list fills with the three hits.
        assertEquals(3, hits.getAdapter().getCount());
        // The reader's highlight sections match the hits one for one.
        assertEquals(3, reader.bookReader.sections.size());                             // highlights for the same hits

        ((EditText) search.findViewById(R.id.search_edit)).setText("끝 -");                // in the book's last paragraph
        search.findViewById(R.id.search_btn).performClick();
        StoreJobsTest.letBackgroundWorkFinish();
        assertEquals(1, hits.getAdapter().getCount());
        hits.performItemClick(null, 0, 0);
        Intent result = shadowOf(search).getResultIntent();
        int page = result.getIntExtra("selectpage", -1);
        Range r = reader.bookReader.pages.get(page);
        String text = "";
        // Joins the paragraphs from the page Range's startOffset through lineStart to check that
        // the hit really lies on the returned page.
        for (int p = r.startOffset; p <= r.lineStart; p++) text += reader.bookReader.paragraphs.get(p).text;
        assertTrue("hit on its page", text.contains("끝 -"));
        // The query sits in the last paragraph, so the hit must be on the final page.
        assertEquals(reader.totalPages - 1, page);

        shadowOf(reader).receiveResult(searchIntent, Activity.RESULT_OK, result);
        assertEquals(page, reader.currentPage);
        // After the jump the reader has its highlighted text loaded.
        assertTrue("highlighted", reader.bookReader.loaded);
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        xmlBookMain reader = open(readerIntentFromShelf("S2001", "S2001_01")).get();
        // The size is taken before any change, so the reset below can be checked against it.
        int size = reader.settings.fontSize;
        reader.findViewById(R.id.menu_setting).performClick();
        xmlSetting setting = child(reader, xmlSetting.class);

        ListView faces = setting.findViewById(R.id.pop_font);
        faces.performItemClick(null, 1, 1);                       // 나눔명조 from the assets
        setting.findViewById(R.id.setting_fontsize2).performClick();
        setting.findViewById(R.id.btnSave).performClick();
        Intent result = shadowOf(setting).getResultIntent();
        // Saving sets changesetting, which tells the reader to reload with the new face and size.
        assertTrue(result.getBooleanExtra("changesetting", false));

        shadowOf(reader).receiveResult(new Intent(reader, xmlSetting.class), Activity.RESULT_OK, result);
        StoreJobsTest.letBackgroundWorkFinish();
        assertEquals("나눔명조", reader.settings.fontFace);
        assertTrue(reader.settings.fontSize > size);

        reader.findViewById(R.id.menu_setting).performClick();     // reset restores the defaults
        setting = child(reader, xmlSetting.class);
        // The reset cell reacts to raw touch events rather than clicks, so it gets a down and an
        // up.
        setting.findViewById(R.id.cell_init).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        setting.findViewById(R.id.cell_init).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        setting.findViewById(R.id.btnSave).performClick();
        assertEquals(PrefKeys.defaultFontFace, setting.getSharedPreferences("xmlSetting", 0).getString(PrefKeys.fontFaceKey, ""));
        // The reset must bring back the size the reader opened with, and the default face.
        assertEquals(size, setting.getSharedPreferences("xmlSetting", 0).getInt(PrefKeys.fontSizeKey, 0));
    }

    @Test
    public void comicBookShowsPagesAndItsOwnSetting() throws Exception {
        xmlBookMain reader = open(readerIntentFromShelf("C4001", "m4001_01")).get();
        // A comic volume switches the reader into comic mode with two pages.
        assertTrue(reader.comicBook);
        assertEquals(2, reader.totalPages);
        File dir = new File(reader.getFilesDir(), "comicbook");
        assertTrue(new File(dir, "comic.html").exists());
        // Comic pages are shown from comic.html and a page image written under files/comicbook.
        assertTrue("page image written", new File(dir, "onepage").length() > 0);
        // Text search does not apply to comic pages, so its menu is disabled.
        assertFalse(reader.findViewById(R.id.menu_search).isEnabled());

        reader.findViewById(R.id.menu_setting).performClick();
        xmlSettingComic comic = child(reader, xmlSettingComic.class);
        comic.findViewById(R.id.check_comic_ratio).performClick();
        comic.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(comic).getResultIntent().getBooleanExtra("changesetting", false));
        // Checking the ratio box and leaving with the back key must save pages as 1 and report
        // changesetting.
        assertEquals(1, comic.getSharedPreferences("xmlSetting", 0).getInt(PrefKeys.pagesKey, 0));
    }

    @Test
    public void lastPagePopupOpensTheNextVolume() throws Exception {
        xmlBookMain reader = open(readerIntentFromShelf("S2001", "S2001_01")).get();
        reader.goToPage(reader.totalPages - 1);
        // Turning past the last page starts the last-page popup rather than moving the page.
        tap(reader.pageView, Dimens.screenWidth - 5);             // page past the end
        Intent popupIntent = started(reader, appClubLastPagePopup.class);
        assertNotNull(popupIntent);
        assertTrue(popupIntent.getBooleanExtra("next_book", false));
        appClubLastPagePopup popup = Robolectric.buildActivity(appClubLastPagePopup.class, popupIntent).setup().get();
        // For this book the popup hides its buy button and offers the next volume.
        assertEquals(View.GONE, popup.findViewById(R.id.btnBuy).getVisibility());
        popup.findViewById(R.id.btnNextBook).performClick();
        // The popup returns 106; the reader turns that into 804 with the first-page flag and a
        // read percent of 100.
        assertEquals(106, shadowOf(popup).getResultCode());

        shadowOf(reader).receiveResult(popupIntent, 106, null);
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals(804, result.getIntExtra("next_event_type", 0));
        assertTrue(result.getBooleanExtra("will_open_book_first_page", false));
        assertEquals(100, result.getIntExtra("read_book_read_per", 0));
    }

    @Test
    public void previewFromTheStoreDetailEndsInTheShelfsBuyFlow() throws Exception {
        // Logs in through the application context, with no shelf needed, so the detail and shelf
        // see the account.
        BookstandManager.login(RuntimeEnvironment.getApplication(), "rich@example.com", "pass1234");
        Activity detail = storeDetail("B1001");
        TextView preview = detail.findViewById(R.id.btnPreviewFree);
        StoreJobsTest.letBackgroundWorkFinish();
        assertEquals("미리보기", preview.getText().toString());
        // The preview button makes the detail start the shelf, which downloads the preview volume.
        preview.performClick();                                   // bookdown.asp preview=Y
        Intent[] found = new Intent[1];
        StoreJobsTest.waitUntil(() -> (found[0] = started(detail, appClubStand.class)) != null);
        appClubStand stand = Robolectric.buildActivity(appClubStand.class, found[0]).setup().get();
        Intent readerIntent = readerIntent(stand, "B1001_01");
        // read_book_type 3 marks the reader Intent for this preview volume.
        assertEquals(3, readerIntent.getIntExtra("read_book_type", 0));

        xmlBookMain reader = open(readerIntent).get();
        reader.goToPage(reader.totalPages - 1);
        tap(reader.pageView, Dimens.screenWidth - 5);             // page past the end
        Intent popupIntent = started(reader, appClubLastPagePopup.class);
        appClubLastPagePopup popup = Robolectric.buildActivity(appClubLastPagePopup.class, popupIntent).setup().get();
        popup.findViewById(R.id.btnBuy).performClick();
        shadowOf(reader).receiveResult(popupIntent, shadowOf(popup).getResultCode(), null);
        // Choosing buy in the popup makes the reader return 802 to the shelf.
        assertEquals(802, shadowOf(reader).getResultIntent().getIntExtra("next_event_type", 0));

        shadowOf(stand).receiveResult(readerIntent, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        // On 802 the shelf looks up the book, then starts the purchase screen for the same volume.
        StoreJobsTest.waitUntil(() -> (found[0] = started(stand, BuyBookActivity.class)) != null);   // bookinfo.asp, then the purchase screen
        assertEquals("B1001_01", found[0].getStringExtra("book_num"));
        BuyBookActivity buy = Robolectric.buildActivity(BuyBookActivity.class, found[0]).setup().get();
        buy.findViewById(R.id.btnOneBook).performClick();         // one volume: down.asp buy=Y
        // The purchase screen's own result is fed back, and the shelf then buys the single volume
        // on the server.
        shadowOf(stand).receiveResult(found[0], shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        StoreJobsTest.waitUntil(() -> stubs.StubServer.owns("rich@example.com", "B1001_01"));
        // A single volume at 3000 leaves 47000 of the 50000.
        assertEquals(47000, stubs.StubServer.money("rich@example.com"));
    }

    @Test
    public void previousVolumeButtonOpensTheEarlierVolumeFromTheShelf() throws Exception {
        BookstandManager.login(RuntimeEnvironment.getApplication(), "rich@example.com", "pass1234");
        Activity detail = storeDetail("S2001");
        StoreJobsTest.letBackgroundWorkFinish();
        detail.findViewById(R.id.btnSeries).performClick();
        // The dialog's negative button starts the set download through the shelf.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // setdown.asp
        Intent[] found = new Intent[1];
        StoreJobsTest.waitUntil(() -> (found[0] = started(detail, appClubStand.class)) != null);
        appClubStand stand = Robolectric.buildActivity(appClubStand.class, found[0]).setup().get();
        // Both the first and second volumes must be on disk before the shelf lists the series.
        StoreJobsTest.waitUntil(() -> BookFileCache.getBookPath("S2001_01") != null && BookFileCache.getBookPath("S2001_02") != null);
        StoreJobsTest.letBackgroundWorkFinish();
        ListView shelf = ((BookShelfFragment) stand.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        shelf.performItemClick(null, 0, 0);                       // the series row opens the drawer
        ListView volumes = stand.findViewById(R.id.series_list);  // volumes 3, 2, 1
        // The drawer lists volumes 3, 2, 1, so position 1 opens volume 2, whose earlier volume is
        // S2001_01.
        volumes.performItemClick(volumes.getAdapter().getView(1, null, volumes), 1, 1);
        Intent readerIntent = started(stand, xmlBookMain.class);
        assertEquals("S2001_01", readerIntent.getStringExtra("before_book_guid"));

        xmlBookMain reader = open(readerIntent).get();
        reader.findViewById(R.id.btnBeforeBook).performClick();
        Intent result = shadowOf(reader).getResultIntent();
        // The previous-volume button returns 803, and the shelf then opens before_book_guid in a
        // new reader.
        assertEquals(803, result.getIntExtra("next_event_type", 0));
        shadowOf(stand).receiveResult(readerIntent, Activity.RESULT_OK, result);
        StoreJobsTest.letBackgroundWorkFinish();
        assertEquals("S2001_01", started(stand, xmlBookMain.class).getStringExtra("read_book_guid"));
    }

    @Test
    public void guideOnceAndHelpFromTheMenu() throws Exception {
        Intent intent = readerIntentFromShelf("S2001", "S2001_01");
        xmlBookMain reader = open(intent).get();
        // The guide opens at the first start only; a second open of the same Intent must not start
        // it again.
        assertNotNull("guide at first start", started(reader, appClubReaderGuideBook.class));
        xmlBookMain second = open(intent).get();
        assertEquals(null, started(second, appClubReaderGuideBook.class));

        // A null menu is passed, yet the reader still starts its help menu screen, which the test
        // needs.
        second.onCreateOptionsMenu(null);
        xmlHelpMenu menu = child(second, xmlHelpMenu.class);
        menu.findViewById(R.id.menu_help).performClick();
        // The help menu's result is fed back, and the reader then starts the help screen.
        shadowOf(second).receiveResult(new Intent(second, xmlHelpMenu.class), Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        Intent help = started(second, xmlHelp.class);
        assertNotNull(help);
        xmlHelp screen = Robolectric.buildActivity(xmlHelp.class, help).setup().get();
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bigCoverIsDownloadedOnceThenShownFromTheCache() throws Exception {
        Activity detail = storeDetail("S2001");
        StoreJobsTest.letBackgroundWorkFinish();
        detail.findViewById(R.id.img_book_cover).performClick();    // the store detail's cover
        Intent intent = started(detail, BigCoverActivity.class);
        assertNotNull(intent);
        File cached = new File(CoverManager.getBcoverPath("S2001"));
        // The cached cover is deleted first, so the first open must download it again.
        cached.delete();
        Robolectric.buildActivity(BigCoverActivity.class, intent).setup();
        StoreJobsTest.letBackgroundWorkFinish();
        // The first open writes the cover file to the cache path.
        assertTrue(cached.length() > 0);
        long size = cached.length();
        BigCoverActivity again = Robolectric.buildActivity(BigCoverActivity.class, intent).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.layWait).getVisibility());
        // The second open hides its wait view and leaves the file size unchanged, so it shows the
        // cached file without downloading.
        assertEquals(size, cached.length());
        again.findViewById(R.id.btnBack).performClick();
        // The back button closes the cover screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}

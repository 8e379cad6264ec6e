/*
 * Opens one book file whose path and neighbouring-book ids arrive as intent extras, paginates it
 * for the current screen, and shows it page by page with a slider, bookmarks, search, contents,
 * colour and rotation controls. onCreate reads the intent and preferences, wires the buttons, sets
 * pendingTask to 55 and starts a worker thread on this activity. run() then calls loadBook, or
 * repaginate when pendingTask is 56, and both post message 0 and then 1 to MainHandler, so
 * handleLoadMessage finishes on the UI thread by clamping the page and showing it.
 * bookReader.ready is true while pagination runs, and showPage and repaginate return early while
 * it is set. The static Dimens width and height record the size last paginated for. Leaving the
 * viewer through finishWithEvent saves reading progress and returns the book's extras plus an
 * event code to the caller.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookRecord;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.AppConfig;
import com.belritra.appclub.appClubLastPagePopup;
import com.belritra.appclub.appClubReaderGuideBook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * The activity is also the Runnable for its own worker threads; pendingTask must be set before
 * each thread starts, because run() reads it to choose between loading and repaginating.
 */
public class xmlBookMain extends Activity implements Runnable {
    RelativeLayout menuFrame;
    ImageButton lockButton;
    XmlPageView pageView;
    ComicViewer comicView;
    SeekBar pageSlider;
    TextView pageValue;
    TextView zoomRate;
    /**
     * Parsed book and its page list; ready is true while it is being parsed or paginated, and
     * showPage and repaginate do nothing during that time.
     */
    BookContent bookReader;
    ImageView bookmarkIcon;
    String bookTitle;
    String bookPath;
    /**
     * Compared case-insensitively with "1"; when equal, the before and next buttons swap which
     * neighbouring book they open and which label they show.
     */
    String readDirection;
    String nextBookGuid;
    String beforeBookGuid;
    /**
     * Read from the "lastbook" preference in onCreate; read rates are saved and read under this id
     * rather than under bookGuid.
     */
    String lastBookGuid;
    boolean comicBook;
    boolean helpShown = false;
    /**
     * Set once the first load has attached the book to the views, so onUserLeaveHint saves
     * progress only for a loaded book; finishWithEvent clears it.
     */
    boolean pendingSave = false;
    /**
     * These two flags are filled in while onCreate sets up the neighbour buttons and are passed to
     * the last-page popup.
     */
    boolean hasNextBook = false;
    boolean canBuy = false;
    /**
     * Stops the last-page popup from opening twice; it is reset when the popup's result (request
     * 10) comes back.
     */
    boolean lastPagePopupShown = false;
    int bookKind = 0;
    /**
     * Defaults to 3 when the intent has no value; with 3, a request to open the following book
     * ends the viewer with event 802 instead, and the buttons may show the buy label.
     */
    private int bookType = 3;
    boolean openSlideMenu = false;  // 북스탠드의 SlideMenu 보여줄지 말지
    boolean newDetailSupported = false; // 상세정보보기를 새로운 방식으로
    boolean concluded = false;
    String seriesName = null;
    int volume = -1;
    String bookGuid = null;
    ViewerSettings settings;
    SharedPreferences xmlPrefs;
    SharedPreferences bookDataPrefs;
    MainHandler handler;
    AppConfig bookManager;
    /**
     * True from onCreate until the first load message 1; while it is set, contents and settings
     * results do not navigate or relayout at once.
     */
    boolean loading;
    String errorMessage;
    /**
     * Zero-based index into bookReader.pages; in two-page mode it is the index of the left page of
     * the spread.
     */
    int currentPage;
    int totalPages;
    /**
     * 0 for single pages; 1 when rotation locking is on and the screen is landscape, in which case
     * pages are laid out at half the screen width.
     */
    int layoutMode;
    /**
     * lineStart of the current page; it is the position stored between sessions and, after a fresh
     * load, is mapped back to a page through rangeIndexOf.
     */
    int paragraph;
    /**
     * Holds a Configuration.ORIENTATION_* value and is compared with newConfig.orientation in
     * onConfigurationChanged.
     */
    int orientation;
    ImageView shadowImage;
    /**
     * Work selector read by run(): 55 runs loadBook, 56 runs repaginate.
     */
    int pendingTask;

    /**
     * One listener serves every menu button and switches on the view id. Cases that set next close
     * the viewer through finishWithEvent; the others open a sub-activity whose request code is
     * handled in onActivityResult, or change state in place.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int next = -1;
            switch (v.getId()) {
                case R.id.btn_goto_stand:
                    next = 801;
                    break;

                case R.id.menu_search:
                    // Search gets the book as a parcel plus the lock flag and orientation; the
                    // result under request 3 is used only if the orientation has not changed
                    // since.
                    Intent intent = new Intent(xmlBookMain.this, xmlSearch.class);
                    ContentParcel parcel = new ContentParcel(bookReader);
                    intent.putExtra("book", parcel);
                    intent.putExtra("lock", settings.lockTwoPage);
                    intent.putExtra("orientation", orientation);
                    startActivityForResult(intent, 3);
                    break;

                case R.id.menu_lock:
                    // When the system auto-rotate setting is off, the toggle is refused with a
                    // toast and nothing is saved.
                    if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                        Toast.makeText(xmlBookMain.this, "\uc571\ub0b4 \ud68c\uc804\uc744 \uc6d0\ud558\uc2dc\uba74 \uba3c\uc800 \ub2e8\ub9d0\uae30 \uc2dc\uc2a4\ud15c\uc124\uc815\uc758 \uc7a0\uae40 \uc0c1\ud0dc\ub97c \ud574\uc81c\ud574 \uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The current orientation is stored with the lock flag, so loadSettings can
                    // restore that orientation later while the lock stays on; commit writes the
                    // change before updateLockState runs.
                    settings.lockTwoPage = !settings.lockTwoPage;
                    SharedPreferences.Editor dataEditor = xmlPrefs.edit();
                    dataEditor.putBoolean(PrefKeys.lock2Key, settings.lockTwoPage);
                    dataEditor.putInt(PrefKeys.lockRotationKey, orientation);
                    dataEditor.commit();
                    updateLockState();
                    break;

                case R.id.menu_tableofcontent:

                    // Bookmark arrays are collected and reloaded from the book path before they
                    // are read into the extras, so the contents screen sees the latest toggles.
                    bookReader.collectBookmarkArrays();
                    bookReader.loadBookmarks(bookPath);
                    Intent intentToc = new Intent(xmlBookMain.this, xmlTableOfContents.class);
                    intentToc.putExtra("list_page", bookReader.bookmarkTexts);
                    intentToc.putExtra("list_title", bookReader.bookmarkPages);
                    intentToc.putExtra("bookmark_page", bookReader.bookmarkPreviews);
                    intentToc.putExtra("bookmark_title", bookReader.bookmarkPositions);
                    intentToc.putExtra("lock", settings.lockTwoPage);
                    intentToc.putExtra("orientation", orientation);
                    intentToc.putExtra("comicbook", comicBook);

                    startActivityForResult(intentToc, 0);
                    break;

                case R.id.menu_setting:
                    // Comic books use their own settings screen under request code 4 and do not
                    // receive the lock or orientation extras.
                    if (comicBook) {
                        Intent cIntent = new Intent(xmlBookMain.this, xmlSettingComic.class);
                        startActivityForResult(cIntent, 4);
                    } else {
                        Intent sIntent = new Intent(xmlBookMain.this, xmlSetting.class);
                        sIntent.putExtra("lock", settings.lockTwoPage);
                        sIntent.putExtra("orientation", orientation);
                        startActivityForResult(sIntent, 2);
                    }
                    break;

                case R.id.btn_bookmark:
                    // The bookmark set is reloaded after the toggle so that hasBookmark reflects
                    // the new state when choosing the icon's visibility.
                    bookReader.toggleBookmark(bookPath, currentPage);
                    bookReader.loadBookmarks(bookPath);
                    if (bookReader.hasBookmark(currentPage)) {
                        bookmarkIcon.setVisibility(View.VISIBLE);
                    } else {
                        bookmarkIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.menu_convert:
                    // The colour swap inverts each RGB channel as 255 minus the value, so #336699
                    // becomes #CC9966 and #ffffff becomes #000000. "Auto" cannot be parsed as a
                    // colour, so it is replaced with white instead of being inverted.
                    if(settings.fontColor.compareToIgnoreCase("Auto") == 0) {
                        settings.fontColor = "#ffffff";
                    } else {
                        String color = settings.fontColor;
                        int colorInt = Color.parseColor(color);
                        int red = 255 - Color.red(colorInt);
                        int green = 255- Color.green(colorInt);
                        int blue = 255- Color.blue(colorInt);

                        settings.fontColor =  String.format("#%02X%02X%02X", red, green, blue);
                    }
                    {
                        // The background is always inverted, so backColor must hold a string
                        // Color.parseColor accepts, or parseColor throws IllegalArgumentException.
                        String color = settings.backColor;
                        int colorInt = Color.parseColor(color);
                        int red = 255 - Color.red(colorInt);
                        int green = 255- Color.green(colorInt);
                        int blue = 255- Color.blue(colorInt);

                        settings.backColor =  String.format("#%02X%02X%02X", red, green, blue);
                    }
                    dataEditor = xmlPrefs.edit();
                    dataEditor.putString(PrefKeys.fontColorKey, settings.fontColor);
                    dataEditor.putString(PrefKeys.backColorKey, settings.backColor);
                    // apply writes the preferences asynchronously; the page view is invalidated
                    // straight after so that the page is redrawn.
                    dataEditor.apply();
                    pageView.invalidate();

                    break;
                case R.id.btnNextBook:
                    // With direction "1" this button requests event 803, otherwise 804; the other
                    // button uses the opposite mapping.
                    if (readDirection.compareToIgnoreCase("1") == 0) {
                        next = 803; // 앞 책 열기
                    } else {
                        next = 804; // 뒷 책 열기
                    }

                    // For bookType 3, a request for event 804 closes with event 802 and no book id
                    // instead; the return skips the shared finish at the end.
                    if (next == 804 && bookType == 3) {
                        finishWithEvent(802, false);
                        return;
                    }

                    break;
                case R.id.btnBeforeBook:
                    if (readDirection.compareToIgnoreCase("1") == 0) {
                        next = 804; // 뒷 책 열기
                    } else {
                        next = 803; // 앞 책 열기
                    }

                    if (next == 804 && bookType == 3) {
                        finishWithEvent(802, false);
                        return;
                    }
                    break;
            }

            // Menu cases leave next at -1, so only the navigation buttons close the viewer.
            if (next != -1) {

                finishWithEvent(next, false);
            }
        }
    };

    /**
     * Attached only after the first load message has set the slider's maximum, so earlier progress
     * changes do not navigate.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            try {
                // In two-page mode every progress change navigates, including ones set from code,
                // and odd indexes are rounded down so a spread starts on an even page: 7 becomes
                // 6. The loop ends because showPage calls setProgress only when the page differs
                // from the current progress.
                if (layoutMode == 1) {
                    progress = seekBar.getProgress();
                    if (progress % 2 != 0 && progress > 0)
                        progress = progress - 1;
                    goToPage(progress);
                    return;
                }
                // In single-page mode only user drags navigate, so the setProgress call inside
                // showPage does not call back into goToPage.
                if(!fromUser) return;
                progress = seekBar.getProgress();
                goToPage(progress);
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity alive; messages that arrive after it is collected are dropped. It is created in
     * onCreate on the UI thread, so the no-argument Handler binds to the main looper and
     * handleLoadMessage runs there.
     */
    static class MainHandler extends Handler {
        private final WeakReference<xmlBookMain> activity;

        MainHandler(xmlBookMain activity) {
            this.activity = new WeakReference<xmlBookMain>(activity);
        }

        public void handleMessage(Message msg) {
            xmlBookMain act = activity.get();
            if (act != null)
                act.handleLoadMessage(msg);
        }
    }

    // 진행률을 저장한 뒤 이벤트와 함께 뷰어를 닫는다.
    private void finishWithEvent(int eventType, boolean bCloseAsIs) {
        // Clearing pendingSave first keeps onUserLeaveHint from saving a second time while the
        // activity finishes. Event 803 returns beforeBookGuid, 804 returns nextBookGuid, and any
        // other event returns an empty string.
        int progress;

        pendingSave = false;

        // Returns -1 when nothing is loaded, and that -1 is then reported to the caller as the
        // read percent.
        progress = saveProgress();

        showWait(false);

        String nextBookNum = eventType == 803 ? beforeBookGuid : eventType == 804 ? nextBookGuid : "";

        finishWithResult(true, progress, eventType, nextBookNum, bCloseAsIs);
    }

    /**
     * Returns -1 without saving when there is no reader, page list or path, when the list is
     * empty, when currentPage is past its end, or when totalPages is below 1. Otherwise it stores
     * the current page's lineStart and returns an integer percent: page 49 of 200 gives 49 * 100 /
     * 200 = 24.
     */
    private int saveProgress() {
        if (this.bookReader == null) {
            return -1;
        }

        if (this.bookReader.pages == null) {
            return -1;
        }

        if (this.bookPath == null) {
            return -1;
        }

        if (this.bookReader.pages.size() < 1) {
            return -1;
        }

        if (this.bookReader.pages.size() <= this.currentPage) {
            return -1;
        }
        if (this.totalPages < 1) {
            return -1;
        }


        // Updates the paragraph field as a side effect, so later saveState calls see the same
        // position.
        this.paragraph = this.bookReader.pages.get(this.currentPage).lineStart;
        bookManager.saveLastPage(this,	this.bookGuid, this.paragraph);

        int progress = this.currentPage * 100 / this.totalPages;
        // On the final page the stored position becomes -1 and progress becomes 100, since integer
        // division would give only 99 for page 199 of 200.
        if (currentPage == totalPages - 1) {
            bookManager.saveLastPage(xmlBookMain.this,	bookGuid, -1);
            progress = 100;
        }

        // 두 페이지 보기에서 마지막 두 페이지면 다 읽은 것으로 처리
        if (this.layoutMode == 1) {
            // With an even total, the last spread starts two pages before the end: with 10 pages,
            // page 8 counts as finished even though 8 * 100 / 10 is 80.
            if (this.totalPages % 2 == 0) {
                if (this.currentPage >= (this.totalPages - 2)) {
                    bookManager.saveLastPage(this,	bookGuid, -1);
                    progress = 100;
                }
            }
        }

        // Stored under lastBookGuid, the same id handleLoadMessage reads to detect a finished
        // book.
        bookManager.setReadRate(progress, this.lastBookGuid);
        return progress;
    }

    /**
     * Runs at the start of every showPage. When the pref_bookstand preferences have bookstand_in
     * set, it shows a non-cancelable dialog with the stored message, and its OK calls
     * finishWithResult directly, so saveProgress is not run and 0 is reported as the read percent.
     */
    private void showNotice() {
        SharedPreferences  prefBook = this.getSharedPreferences("pref_bookstand", 0);

        if (prefBook.getBoolean("bookstand_in", false)) {

            String msg = prefBook.getString("bookstand_msg", "");

            new AlertDialog.Builder(this)
                    .setTitle("\uc54c\ub9bc")
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    xmlBookMain.this.finishWithResult(true, 0, 801, null, false);
                                }
                            })
                    .setCancelable(false).create().show();

        }
    }

    /**
     * Called from onStart. The current version name is stored before the guide is opened, so the
     * guide appears only while the readerguid preference is null or empty.
     */
    private void showReaderGuide(Context context) {
        String lastGuide = AppUtils.getStringPref( context, "readerguid");
        String version = ApplicationClass.getVersionName();
        if (lastGuide == null || lastGuide.isEmpty()) {
            AppUtils.putStringPref(context, "readerguid", version);
            Intent intentGuide = new Intent(context, appClubReaderGuideBook.class);
            startActivity(intentGuide);
        }
    }

    /**
     * Copies the book's identifying extras back to the caller together with the percent and event
     * code. The will_open_book extras are added only for events 803 and 804, and ok selects
     * RESULT_OK or RESULT_CANCELED before finish().
     */
    private void finishWithResult(boolean ok, int progress, int nextEventType, String nextBookNum, boolean shouldOpenFirstPage) {
        Intent result = new Intent();

        result.putExtra("read_book_product_id", this.productId);
        result.putExtra("read_book_guid", this.bookGuid);
        result.putExtra("read_book_series_name", this.seriesName);
        result.putExtra("read_book_vol", this.volume);

        result.putExtra("read_book_kind", this.bookKind);
        result.putExtra("read_book_type", this.bookType);
        result.putExtra("read_book_conclude", this.concluded);
        result.putExtra("read_book_read_per", progress);

        result.putExtra("next_event_type", nextEventType);

        if (nextEventType == 803 || nextEventType == 804) {
            result.putExtra("will_open_book_num", nextBookNum);
            result.putExtra("will_open_book_first_page", shouldOpenFirstPage);
        }

        result.putExtra("will_open_slidemenu", this.openSlideMenu);
        result.putExtra("support_new_detail", this.newDetailSupported);

        int resultCode = ok ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode, result);

        finish();
    }

    /**
     * Taken from the intent and only echoed back in the result.
     */
    private String productId = null;

    /**
     * Returns false only for a null intent. Missing extras become null, or -1 for kind and volume,
     * 3 for type and false for the flags, and a null or empty series name is normalised to "".
     */
    private boolean readIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        this.bookTitle = intent.getStringExtra("read_book_title");
        this.bookPath = intent.getStringExtra("read_book_file_path");
        this.readDirection = intent.getStringExtra("read_book_file_direction");
        this.bookKind = intent.getIntExtra("read_book_kind", -1);
        this.concluded = intent.getBooleanExtra("read_book_conclude", false);
        this.nextBookGuid = intent.getStringExtra("next_book_guid");
        this.beforeBookGuid = intent.getStringExtra("before_book_guid");
        this.bookGuid = intent.getStringExtra("read_book_guid");
        this.productId = intent.getStringExtra("read_book_product_id");
        this.seriesName = intent.getStringExtra("read_book_series_name");
        this.volume = intent.getIntExtra("read_book_vol", -1);
        this.bookType = intent.getIntExtra("read_book_type", 3);
        this.openSlideMenu = intent.getBooleanExtra("will_open_slidemenu", false);
        this.newDetailSupported = intent.getBooleanExtra("support_new_detail", false);

        if (this.seriesName == null || this.seriesName.isEmpty()) {
            this.seriesName = "";
        }
        return true;
    }

    /**
     * Looked up on first use by showWait and kept afterwards.
     */
    private RelativeLayout waitLayout = null;

    /**
     * Message 0 shows the wait overlay; message 1 ends a load or repagination on the UI thread;
     * message 3 shows errorMessage as a toast and hides the overlay.
     */
    private void handleLoadMessage(Message msg) {
        switch (msg.what) {
            case 0:
                showWait(true);
                break;
            case 1:
                showWait(false);

                // Only the initial load (task 55) attaches the reader to the views and enables
                // saving on leave; a repagination reuses the views it already has.
                if (this.pendingTask == 55) {
                    pageView.setBook(bookReader);
                    if (comicBook) {
                        comicView.setBookData(bookReader);
                    }
                    pendingSave = true;
                }
                // The current metrics are compared with the Dimens values used for pagination
                // below; if the screen size changed while the worker ran, relayout paginates again
                // instead of showing stale pages.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                loading = false;
                boolean maxTruncated = false;



                // A contents result that arrived during loading is applied here and clamped to the
                // last page, or to the last spread's start in locked landscape with an even total:
                // with 10 pages, a request for 12 becomes 8 and maxTruncated is set.
                if (pendingPage >= 0) {
                    currentPage = pendingPage;
                    int offset = 1;

                    if (settings.lockRotation == 1) {
                        int tmpOrientation = AppUtils.getScreenOrientation(this);
                        if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                            if (totalPages % 2 == 0) {
                                offset = 2;
                            }
                    }

                    if (pendingPage > totalPages - offset) {
                        maxTruncated = true;
                        currentPage = totalPages - offset;
                    }
                    pendingPage = -1;
                } else {
                    // With no pending page, the saved paragraph is mapped back to the page that
                    // now contains it.
                    currentPage = bookReader.rangeIndexOf(paragraph);
                }


                if (settings.lockRotation == 1) {
                    int tmpOrientation = AppUtils.getScreenOrientation(this);
                    if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        // In locked landscape, pagination used half the width, so half of the
                        // current width is compared with the stored width.
                        if ((metrics.widthPixels / 2) != Dimens.screenWidth
                                || metrics.heightPixels != Dimens.screenHeight) {
                            relayout();
                        } else {
                            int lastOffset = 1;
                            if (this.totalPages % 2 == 0) {
                                lastOffset = 2;
                            }
                            // With an even total the slider stops at the last spread's start (10
                            // pages gives a maximum of 8); with an odd total it stops at the last
                            // page (9 pages gives 8).
                            pageSlider.setMax(this.totalPages - lastOffset);
                            this.bookReader.loaded = false;

                            // 다 읽은 책을 처음부터 열면 마지막 페이지로
                            if (bookManager.getReadRate( this.lastBookGuid) == 100
                                    && this.currentPage == 0) {
                                this.currentPage = this.totalPages - lastOffset;
                            }
                            if (this.currentPage > this.totalPages - lastOffset) {
                                this.currentPage = this.totalPages - lastOffset;
                            }
                            goToPage(this.currentPage);
                        }
                    } else {
                        if (metrics.widthPixels != Dimens.screenWidth
                                || metrics.heightPixels != Dimens.screenHeight) {
                            relayout();
                        } else {
                            pageSlider.setMax(this.totalPages - 1);
                            this.bookReader.loaded = false;

                            // 다 읽은 책을 처음부터 열면 마지막 페이지로
                            if (bookManager.getReadRate(this.lastBookGuid) == 100
                                    && this.currentPage == 0) {
                                this.currentPage = this.totalPages - 1;
                            }
                            // Only this rotation-locked portrait branch passes maxTruncated on, so
                            // a clamped contents jump opens the last-page popup here; the other
                            // branches call goToPage, which passes false.
                            showPage(this.currentPage, maxTruncated);
                        }
                    }
                } else {
                    if (metrics.widthPixels != Dimens.screenWidth
                            || metrics.heightPixels != Dimens.screenHeight) {
                        relayout();
                    } else {
                        pageSlider.setMax(this.totalPages - 1);

                        this.bookReader.loaded = false;

                        // 다 읽은 책을 처음부터 열면 마지막 페이지로
                        if (bookManager.getReadRate( this.lastBookGuid) == 100
                                && this.currentPage == 0) {
                            this.currentPage = this.totalPages - 1;
                        }

                        goToPage(this.currentPage);
                    }

                }
                // Attached only now, after setMax and the first page have been set.
                pageSlider.setOnSeekBarChangeListener(seekListener);

                break;
            case 3:
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                showWait(false);
            default:
                break;
        }

    }

    /**
     * Looks up the stored record for the given id and saves it through AppUtils only when it names
     * a following book; nothing is displayed.
     */
    private void showBookInfo(String bookGuid) {
        if( bookGuid == null || bookGuid.length() < 1 ) return;
        if( this.bookManager == null ) return;

        BookRecord record = bookManager.getBook(bookGuid);
        if( record == null) return;
        String nextBookGuid = record.nextBookNum;
        if( nextBookGuid != null && nextBookGuid.length() > 0 ) {
            AppUtils.saveRecord(this, record);
        }
    }

    /**
     * Returns quietly if the layout has no layWait view.
     */
    private void showWait(boolean wait) {
        if (waitLayout == null) {
            waitLayout = (RelativeLayout) findViewById(R.id.layWait);
            if (waitLayout == null)
                return;
        }
        waitLayout.setVisibility(wait ? View.VISIBLE : View.GONE);
    }

    // 마지막 페이지에서 팝업 노출.
    private void showLastPagePopup(Context context, String bookTitle, boolean nextBook, boolean buyBook) {
        // The flag is cleared again when request 10 returns. buy_type is 703 when bookType is 3
        // and 704 otherwise.
        if(this.lastPagePopupShown) return;
        this.lastPagePopupShown = true;

        Intent popup = new Intent(context, appClubLastPagePopup.class);
        popup.putExtra("book_title", bookTitle);
        popup.putExtra("next_book", nextBook);
        popup.putExtra("buy_book", buyBook);
        popup.putExtra("buy_type", (this.bookType == 3) ? 703 : 704);
        startActivityForResult(popup, 10);
    }


    /**
     * isShown is false when any ancestor is hidden as well, and in that case the frame is made
     * visible.
     */
    public void toggleMenu() {
        if (menuFrame.isShown())
            menuFrame.setVisibility(View.INVISIBLE);
        else
            menuFrame.setVisibility(View.VISIBLE);
    }


    public void setZoomRateVisible(boolean show) {
        if (show)
            zoomRate.setVisibility(View.VISIBLE);
        else
            zoomRate.setVisibility(View.GONE);
    }

    /**
     * Reads the viewer preferences into settings, creating the object on first use. When the
     * two-page lock is on, the stored orientation replaces the current one, and orientationChanged
     * is set if they differ, so the next configuration change repaginates even when the new
     * orientation matches.
     */
    public void loadSettings() {
        if (settings == null) {
            settings = new ViewerSettings();
        }

        settings.fontFace = xmlPrefs.getString(PrefKeys.fontFaceKey,
                PrefKeys.defaultFontFace);
        settings.fontUnity = xmlPrefs.getBoolean(PrefKeys.fontUnityKey, false);
        settings.fontColor = xmlPrefs.getString(PrefKeys.fontColorKey, "Auto");
        settings.backColor = xmlPrefs
                .getString(PrefKeys.backColorKey, "#ffffff");
        settings.align = xmlPrefs.getInt(PrefKeys.alignKey,
                PrefKeys.defaultAlign);

        settings.lockRotation = xmlPrefs.getInt(PrefKeys.pagesKey,
                PrefKeys.defaultLockRotation);
        settings.lockTwoPage = xmlPrefs.getBoolean(PrefKeys.lock2Key, true);

        int width = getShortSide();
        int orien = xmlPrefs.getInt(PrefKeys.lockRotationKey, 0);
        if (settings.lockTwoPage) {
            if (orientation != orien)
                orientationChanged = true;
            orientation = orien;
        }


        // The default font size is measured in pixels: the sp sum is applied to a layout TextView
        // and read back with getTextSize, so with a scaled density of 2 a sum of 20 sp would give
        // 40. A stored size takes precedence.
        TextView t = (TextView) findViewById(R.id.font_size);
        float textSize = PrefKeys.defaultTitleSize + PrefKeys.defaultPageNumberSize;
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        float ds = t.getTextSize();
        settings.fontSize = xmlPrefs.getInt(PrefKeys.fontSizeKey, (int)ds);

        // The default line spacing depends on the short screen side: 1080 or more, 720 to 1079, or
        // below 720. A 1080x1920 screen falls in the first band; a stored value always overrides.
        if( width >= 1080 ) {
            settings.lineBetween = xmlPrefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultPadding);
        } else if( width >= 720 ) {
            settings.lineBetween = xmlPrefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultMargin);
        } else {
            settings.lineBetween = xmlPrefs.getInt(PrefKeys.lineBetweenKey, PrefKeys.defaultLineBetween);
        }

    }

    /**
     * Runs on the worker thread through run(). ready is held true while the file is loaded, an
     * optional .sty entry is parsed as the header, the text is parsed, anchors are linked and
     * pages are built; message 1 then finishes on the UI thread.
     */
    public void loadBook() {
        handler.sendMessage(Message.obtain(handler, 0));

        bookReader = new BookContent(settings, "CONTENT_KEY_PLACEHOLDER", getApplicationContext(), readDirection);
        bookReader.ready = true;
        bookReader.bookGuid = this.bookPath;
        bookReader.book.load(this.bookPath);
        int styIndex = bookReader.book.findEntry(".sty");
        if (styIndex != -1) {
            bookReader.book
                    .parseHeader(bookReader.book.getData(styIndex));
        }

        String data = bookReader.book.getText();

        bookReader.parseBook(data);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // In locked landscape each page is half the screen width, and the same rule is repeated in
        // repaginate and in the comic settings result.
        if (settings.lockRotation == 1) {
            int tmpOrientation =  AppUtils.getScreenOrientation(this);
            if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                Dimens.screenWidth = metrics.widthPixels / 2;
            } else {
                Dimens.screenWidth = metrics.widthPixels;
            }
        } else {
            Dimens.screenWidth = metrics.widthPixels;
        }
        Dimens.screenHeight = metrics.heightPixels;

        bookReader.linkAnchors();
        bookReader.paginate(Dimens.screenWidth, Dimens.screenHeight, comicBook);
        totalPages = bookReader.pages.size();
        bookReader.ready = false;
        handler.sendMessage(Message.obtain(handler, 1));
    }

    /**
     * Called only for comic books, on the UI thread during onCreate. mkdirs returns false when the
     * folder already exists, and that result only selects the log text; the three assets are
     * copied again on every open.
     */
    public void prepareAssets() {
        String folder = getFilesDir().getAbsolutePath() + "/comicbook";
        File dirNice = new File(folder);
        boolean isNew = dirNice.mkdirs();
        AppUtils.logDebug("DD", "make default comic directory(11) ( "
                + (isNew ? "Make" : "Exist") + " )");
        copyAsset("comic.html", folder + "/comic.html");
        copyAsset("comictwo.html", folder + "/comictwo.html");
        copyAsset("shadow_center", folder + "/shadow_center");

    }

    /**
     * The target is deleted first, so an asset that cannot be opened leaves no file behind. The
     * copy reads into a buffer sized by available() until read returns 0 or less, and both streams
     * are closed on success and on failure.
     */
    public void copyAsset(String name, String target) {
        AppUtils.deleteFile(target);
        AssetManager assetManager = getAssets();

        InputStream is;
        try {
            is = assetManager.open(name);
        } catch (Exception ex) {
            return;
        }

        if (is == null)
            return;

        FileOutputStream out = null;
        try {
            byte[] buffer = new byte[is.available()];
            File temp = new File(target);
            out = new FileOutputStream(temp);
            while (true) {
                int readCount = is.read(buffer);
                if (readCount <= 0)
                    break;
                out.write(buffer, 0, readCount);
            }
            is.close();
            out.close();
        } catch (Exception ex) {
            try { is.close(); if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the worker thread through run() for task 56 and returns at once if pagination is
     * already under way. The relative position is kept across the new pagination: page 50 of 101
     * pages is 50 percent, which maps to page 40 when there are 81 new pages.
     */
    public void repaginate() {
        if (bookReader.ready)
            return;
        handler.sendMessage(Message.obtain(handler, 0));
        float percent = (currentPage + 0.0f) / (bookReader.pages.size() - 1)
                * 100.0f;

        bookReader.ready = true;
        // Settings are reread first so a changed font or spacing takes effect in the new pages.
        loadSettings();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (settings.lockRotation == 1) {
            int tmpOrientation = AppUtils.getScreenOrientation(this);
            if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                Dimens.screenWidth = metrics.widthPixels / 2;
            } else {
                Dimens.screenWidth = metrics.widthPixels;
            }
        } else {
            Dimens.screenWidth = metrics.widthPixels;
        }

        Dimens.screenHeight = metrics.heightPixels;
        bookReader.paginate(Dimens.screenWidth, Dimens.screenHeight, comicBook);
        this.currentPage = (int) ((this.bookReader.pages.size() - 1.0f)
                * percent / 100.0f);
        if (this.currentPage > this.bookReader.pages.size() - 1) {
            this.currentPage = this.bookReader.pages.size() - 1;
        }

        // The paragraph is refreshed from the new page so the position survives later reloads.
        paragraph = bookReader.pages.get(currentPage).lineStart;
        totalPages = bookReader.pages.size();
        bookReader.ready = false;
        handler.sendMessage(Message.obtain(handler, 1));
    }


    /**
     * The shadow is hidden until showPage decides the new layout; if pagination is already
     * running, the started thread does nothing.
     */
    public void relayout() {
        shadowImage.setVisibility(View.GONE);
        pendingTask = 56;
        (new Thread(this)).start();
    }

    /**
     * For a 1080x2340 screen this returns 1080, whatever the orientation.
     */
    public int getShortSide() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: // Table of contents
                if (resultCode == Activity.RESULT_OK) {

                    // If the book is still loading, the page stays in pendingPage and
                    // handleLoadMessage applies it once pagination is done.
                    int nextPage = data.getIntExtra("selectpage", -1);
                    pendingPage = nextPage;
                    if (!loading && pendingPage >= 0) {
                        this.bookReader.loaded = false;
                        goToPage(nextPage);
                        pendingPage = -1;
                    }
                }
                break;

            case 1: // Help menu
                // Help-menu results for back_help or menu_help open the help screen under request
                // code 109, whose result reaches the default case and is ignored.
                helpShown = false;
                if (resultCode == Activity.RESULT_OK) {
                    int helpResult = data.getIntExtra("menu_return", -1);
                    if (helpResult == R.id.back_help
                            || helpResult == R.id.menu_help)
                        startActivityForResult(
                                new Intent(this, xmlHelp.class),
                                109);
                }

                break;
            case 2: // Settings
                if (resultCode == Activity.RESULT_OK) {
                    // changesetting true repaginates; false only rereads settings and redraws.
                    // Both are skipped while the first load is still running.
                    boolean relayout = data.getBooleanExtra("changesetting",
                            false);
                    if (!loading) {
                        if (relayout) {
                            relayout();
                        } else {
                            loadSettings();
                            pageView.invalidate();
                        }

                    }
                }
                break;

            case 3: // Search
                if (resultCode == Activity.RESULT_OK) {

                    int nextPage = data.getIntExtra("selectpage", -1);

                    int resultOrientation = data.getIntExtra("orientation", orientation);

                    // The page is accepted only if the orientation, and so the pagination, is
                    // unchanged and 0 <= page < totalPages.
                    if (resultOrientation == orientation && nextPage < totalPages
                            && nextPage > -1) {
                        this.bookReader.loaded = true;
                        goToPage(nextPage);
                    }
                }
                break;
            case 4: // Comic settings
                if (resultCode == Activity.RESULT_OK) {
                    // Comic settings never repaginate; only the page size and layoutMode are
                    // recomputed before the comic view shows the current page again, and a result
                    // without changesetting changes nothing.
                    boolean relayout = data.getBooleanExtra("changesetting",
                            false);
                    if (!loading) {
                        if (relayout) {
                            loadSettings();
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);

                            layoutMode = 0;
                            if (settings.lockRotation == 1) {
                                int tmpOrientation = AppUtils.getScreenOrientation(this);
                                if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                        || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                                    Dimens.screenWidth = metrics.widthPixels / 2;
                                    layoutMode = 1;
                                } else {
                                    Dimens.screenWidth = metrics.widthPixels;
                                }
                            } else {
                                Dimens.screenWidth = metrics.widthPixels;
                            }
                            Dimens.screenHeight = metrics.heightPixels;
                            comicView.showPage(currentPage, layoutMode);
                        }

                    }
                }
                break;

            case 10:
                // Popup result 106 closes with event 804 and asks for the next book's first page,
                // 105 closes with 802, and 107 closes with 801; any other code keeps reading.
                this.lastPagePopupShown = false;
                if (resultCode == 106) finishWithEvent(804, true);
                if (resultCode == 105) finishWithEvent(802, false);
                if (resultCode == 107) finishWithEvent(801, false);

                break;
            default:
                break;
        }
    }

    /**
     * -1 means no page is waiting; onCreate initialises it and handleLoadMessage resets it after
     * use.
     */
    private int pendingPage;
    /**
     * Set by loadSettings when the locked orientation differs from the current one, and consumed
     * by onConfigurationChanged.
     */
    boolean orientationChanged = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With system auto-rotate off, portrait is requested every time the configuration changes.
        super.onConfigurationChanged(newConfig);
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            setRequestedOrientation(1);
        }
        // Repaginates only when the orientation changed or a restored lock requires it, the lock
        // is off or the flag is set, and no pagination is running. Progress is saved before the
        // pages change, and the flag is cleared even when the reader is busy.
        if (this.orientation != newConfig.orientation
                || orientationChanged) {
            if (!settings.lockTwoPage || orientationChanged) {
                if (bookReader != null && !bookReader.ready) {
                    this.orientation = newConfig.orientation;

                    saveProgress();

                    relayout();
                }
                orientationChanged = false;
            }
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: handler, bookManager and xmlPrefs must exist before loadSettings and
        // before the worker thread posts messages. A null intent finishes immediately with
        // RESULT_CANCELED.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmlmain);
        loading = true;
        pendingPage = -1;
        handler = new MainHandler(this);
        bookManager = new AppConfig(this);

        bookDataPrefs = this.getSharedPreferences("romancebookdata", 0);

        lastBookGuid = bookDataPrefs.getString("lastbook", "");

        if (!this.readIntent(this.getIntent())) {
            this.finishWithResult(false, 0, 801, null, false);
            return;
        }

        paragraph = bookManager.getLastPage(this, bookGuid);
        currentPage = 0;
        totalPages = 0;
        // A file name whose first character is m or M marks a comic book: ".../m0012.xml" gives
        // "m", so comicBook becomes true.
        int lastSlash = bookPath.lastIndexOf("/");
        if (lastSlash > -1) {
            comicBook = bookPath.substring(lastSlash + 1, lastSlash + 2)
                    .equalsIgnoreCase("m");
        }

        xmlPrefs = getSharedPreferences("xmlSetting", 0);
        RelativeLayout mainFrame = (RelativeLayout) findViewById(R.id.mainframe);
        pageView = new XmlPageView(this);
        mainFrame.addView(pageView);
        // The comic view is added over the page view, which stops drawing images for comics.
        if (comicBook) {
            prepareAssets();
            comicView = new ComicViewer(this);
            comicView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            mainFrame.addView(comicView);

            pageView.imagesDisabled = true;
        }

        zoomRate = (TextView) findViewById(R.id.zoom_rate);
        setZoomRateVisible(false);
        menuFrame = (RelativeLayout) findViewById(R.id.menuframe);
        pageSlider = (SeekBar) findViewById(R.id.page_slider);
        findViewById(R.id.btn_goto_stand).setOnClickListener(clickListener);
        pageValue = (TextView) findViewById(R.id.page_value);
        TextView bookName = (TextView) findViewById(R.id.book_title);
        bookName.setText(bookTitle);
        bookmarkIcon = (ImageView) findViewById(R.id.img_bookmark);
        shadowImage = (ImageView) findViewById(R.id.img_shadow);
        findViewById(R.id.menu_tableofcontent).setOnClickListener(
                clickListener);

        findViewById(R.id.menu_lock).setOnClickListener(clickListener);
        findViewById(R.id.btn_goto_stand).setOnClickListener(clickListener);
        findViewById(R.id.btn_bookmark).setOnClickListener(clickListener);
        findViewById(R.id.menu_setting).setOnClickListener(clickListener);
        // For comics the colour swap and search buttons are disabled and get no listener.
        if (comicBook) {
            findViewById(R.id.menu_convert).setEnabled(false);
            findViewById(R.id.menu_search).setEnabled(false);
        } else {
            findViewById(R.id.menu_convert).setOnClickListener(clickListener);
            findViewById(R.id.menu_search).setOnClickListener(clickListener);
        }

        lockButton = (ImageButton) findViewById(R.id.menu_lock);
        // The orientation is first taken from the real screen; loadSettings may then replace it
        // with the locked one.
        int tmpOrientation = AppUtils.getScreenOrientation(this);
        if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        loadSettings();

        showBookInfo(lastBookGuid);

        boolean showBeforeButton = false;
        boolean showNextButton = false;
        // The before and next buttons each choose a label, show for an existing neighbour id, or
        // show as a buy button for bookType 3 on the side that would open the following book.
        // hasNextBook and canBuy record which case applied for the last-page popup.
        boolean openAsLeftSide = this.readDirection.compareToIgnoreCase("1") == 0;

        Button btnBeforeBook = (Button) findViewById(R.id.btnBeforeBook);
        if (btnBeforeBook != null) {
            String btnText = (openAsLeftSide) ? getString(R.string.nextBook) : getString(R.string.beforeBook);
            btnText = ((bookType == 3) && openAsLeftSide) ? getString(R.string.go_buy) : btnText;

            btnBeforeBook.setText(btnText);

            btnBeforeBook.setOnClickListener(clickListener);

            if (openAsLeftSide && this.nextBookGuid != null && !this.nextBookGuid.isEmpty()) {
                btnBeforeBook.setVisibility(View.VISIBLE);
                btnBeforeBook.setClickable(true);
                showBeforeButton = true;
                hasNextBook = true;
            } else if (!openAsLeftSide && this.beforeBookGuid != null && !this.beforeBookGuid.isEmpty()) {
                btnBeforeBook.setVisibility(View.VISIBLE);
                btnBeforeBook.setClickable(true);
                showBeforeButton = true;
            } else if (bookType == 3 && openAsLeftSide) {
                btnBeforeBook.setVisibility(View.VISIBLE);
                btnBeforeBook.setClickable(true);
                showBeforeButton = true;
                canBuy = true;
            } else {
                btnBeforeBook.setVisibility(View.GONE);
                btnBeforeBook.setClickable(false);
            }
        }

        Button btnNextBook = (Button) findViewById(R.id.btnNextBook);
        if (btnNextBook != null) {

            String btnText = (openAsLeftSide) ? getString(R.string.beforeBook) : getString(R.string.nextBook);
            btnText = ((bookType == 3) && !openAsLeftSide) ? getString(R.string.go_buy) : btnText;

            btnNextBook.setText(btnText);
            btnNextBook.setOnClickListener(clickListener);

            if (openAsLeftSide && this.beforeBookGuid != null && !this.beforeBookGuid.isEmpty()) {
                btnNextBook.setVisibility(View.VISIBLE);
                btnNextBook.setClickable(true);
                showNextButton = true;
            } else if (!openAsLeftSide && this.nextBookGuid != null && !this.nextBookGuid.isEmpty()) {
                btnNextBook.setVisibility(View.VISIBLE);
                btnNextBook.setClickable(true);
                showNextButton = true;
                hasNextBook = true;
            } else if (bookType == 3 && !openAsLeftSide) {
                btnNextBook.setVisibility(View.VISIBLE);
                btnNextBook.setClickable(true);
                showNextButton = true;
                canBuy = true;
            } else {
                btnNextBook.setVisibility(View.GONE);
                btnNextBook.setClickable(false);
            }
        }

        // The container for both buttons is hidden when neither one is shown.
        RelativeLayout layOtherBookCtl = (RelativeLayout) findViewById(R.id.layOtherBookCtl);
        if (layOtherBookCtl != null) {
            layOtherBookCtl.setVisibility((!showBeforeButton && !showNextButton) ? View.GONE : View.VISIBLE);
        }

        // pendingTask is set before the thread starts because run() reads it to choose loadBook.
        pendingTask = 55;
        (new Thread(this)).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!helpShown) {
            Intent intent = new Intent(this, xmlHelpMenu.class);
            startActivityForResult(intent,
                    1);
        }
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishWithEvent(801, false);
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle inner = savedInstanceState.getBundle("savedbookmain");
        if (inner != null)
            restoreState(inner);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("savedbookmain", saveState());
    }

    @Override
    protected void onStart() {
        super.onStart();
        showReaderGuide(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pendingSave) {
            saveProgress();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateLockState();
        }
    }

    /**
     * Restores only the fields saveState wrote and works out again from the file name whether the
     * book is a comic.
     */
    public void restoreState(Bundle inState) {

        bookTitle = inState.getString("booktitle");
        bookPath = inState.getString("bookpath");
        nextBookGuid = inState.getString("booknext");
        currentPage = inState.getInt("cur_page");
        paragraph = inState.getInt("curpara");
        totalPages = inState.getInt("total_page");
        int lastSlash = bookPath.lastIndexOf("/");
        if (lastSlash > -1) {
            comicBook = bookPath.substring(lastSlash + 1, lastSlash + 2)
                    .equalsIgnoreCase("m");
        }
    }

    @Override
    public void run() {
        if (this.pendingTask == 55)
            this.loadBook();
        else if (this.pendingTask == 56)
            this.repaginate();
    }

    public Bundle saveState() {
        Bundle inSaveLoc = new Bundle();
        inSaveLoc.putString("booktitle", bookTitle);
        inSaveLoc.putString("bookpath", bookPath);
        inSaveLoc.putString("booknext", nextBookGuid);
        inSaveLoc.putInt("cur_page", currentPage);
        inSaveLoc.putInt("curpara", paragraph);
        inSaveLoc.putInt("total_page", totalPages);

        return inSaveLoc;
    }

    /**
     * With auto-rotate on, a locked viewer requests the stored orientation (0 for landscape, 1 for
     * portrait) and an unlocked one requests 4, the sensor-driven orientation. With auto-rotate
     * off, the lock icon is shown and portrait is requested whatever the setting.
     */
    public void updateLockState() {
        int rotation = android.provider.Settings.System.getInt(
                this.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        if (settings.lockTwoPage) {
            lockButton.setImageResource(R.drawable.xmlbtnlock);
        } else {
            lockButton.setImageResource(R.drawable.xmlbtnunlock);

        }
        if (rotation == 1) {
            if (settings.lockTwoPage) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(0);
                } else {
                    setRequestedOrientation(1);
                }
            } else {
                setRequestedOrientation(4);
            }

        } else {
            lockButton.setImageResource(R.drawable.xmlbtnlock);
            setRequestedOrientation(1);

        }
    }

    /**
     * Never opens the last-page popup; only showPage with true does that.
     */
    public void goToPage(int page) {
        this.showPage(page, false);
    }

    /**
     * Returns while the book is being paginated. The bounds check uses currentPage before it is
     * updated, and setProgress may call back through seekListener. layoutMode is recomputed on
     * every call, and the shadow between the two halves is shown only for text books.
     */
    public void showPage(int page, boolean comeFromMaximum) {
        if (this.bookReader.ready)
            return;

        showNotice();

        if (this.currentPage >= this.bookReader.pages.size()) {
            return;
        }
        if (page != this.pageSlider.getProgress())
            pageSlider.setProgress(page);
        shadowImage.setVisibility(View.GONE);
        this.layoutMode = 0;
        if (settings.lockRotation == 1) {
            int tmpOrientation = AppUtils.getScreenOrientation(this);
            if (tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || tmpOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                if (!comicBook)
                    shadowImage.setVisibility(View.VISIBLE);
                this.layoutMode = 1;
            }
        }
        currentPage = page;
        pageView.setPosition( page, layoutMode);

        // With an even total in two-page mode the count shown is one less: 10 pages display as " x
        // / 9 ".
        int emptyPageAtLast = 1;
        if( layoutMode == 1 && (this.totalPages % 2) == 0 ) {
            emptyPageAtLast = 2;
        }

        String pageValueText = " "+(page+1) + " / " + (this.totalPages - (emptyPageAtLast-1)) + " ";

        pageValue.setText(pageValueText );

        // The last-page popup opens when the page views report a move past the end, or when a
        // requested page was clamped to the end during loading.
        if (comeFromMaximum) {

            this.showLastPagePopup(this, this.bookTitle, hasNextBook, canBuy);
        }

        // The bookmark button is made visible on every page except the final one.
        if (currentPage != totalPages - 1) {
            findViewById(R.id.btn_bookmark).setVisibility(View.VISIBLE);
        }
        if (comicBook)
            this.comicView.showPage(this.currentPage, layoutMode);
        if (bookReader.hasBookmark(page)) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkIcon.setVisibility(View.GONE);
        }
        if (this.currentPage <= this.totalPages - 1) {
            paragraph = bookReader.pages.get(this.currentPage).lineStart;
        }

        // Reaching the last page, or the last spread's start, saves progress at once, so the book
        // is recorded as finished before the viewer closes.
        if (this.currentPage == (this.totalPages - emptyPageAtLast)) {
            saveProgress();
        }
    } // end of showPage
}

/*
 * Drives the account screens the way a user would: each test opens appClubStore, reaches a screen
 * through its options menu dialog, fills fields and clicks. A startActivityForResult is followed
 * by opening the started activity from its intent and feeding its result back with receiveResult.
 * Server calls run in the background, so waitUntil polls for their visible effect before
 * asserting, and tearDown lets leftover work finish before the next test. StubServer is reset for
 * each test and the app permission is granted up front so the store does not open its permission
 * notice.
 */
package com.belritra.appclub;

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
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.appclub.FillCoin.appClubFillCoin2;
import com.belritra.appclub.login.appClubLoginDialog;
import com.belritra.appclub.register.appClubCompleteRegister;
import com.belritra.appclub.register.appClubPersonalInfo;
import com.belritra.appclub.register.appClubRegister;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.bms.romanceg.R;

import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.ReceiptDb;
import app.store.StoreApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Account screens from the store's options menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String RICH = "rich@example.com";
    Context app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        stubs.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Granting the permission first keeps the store from starting AppPermissionActivity; only
        // the last test withdraws it.
        AppUtils.setAppPermission(app, true);
    }

    @After
    public void tearDown() throws Exception {
        StoreJobsTest.letBackgroundWorkFinish();
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs create, start and resume with the given intent, so views, listeners and any
        // start-up tasks exist when this returns.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    static appClubStore store() throws Exception {
        appClubStore s = open(appClubStore.class, null);
        // Waits for the first list page, so the store's start-up loading is done before any menu
        // is used.
        waitUntil(() -> s.listFragment.getListAdapter() != null && s.listFragment.getListAdapter().getCount() > 0);
        return s;
    }

    /** Options menu of the store, then the given row of its dialog. */
    static void storeMenu(appClubStore s, int row) {
        // Refreshing the login state first makes the menu dialog's rows match the current account;
        // their order depends on it, as row 0 logs in when logged out and opens my info when
        // logged in.
        s.listFragment.updateLoginState();
        shadowOf(s).clickMenuItem(R.id.menu_myinfo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    /** Logs in through the login dialog of the store menu; returns the dialog (finished, result set). */
    static appClubLoginDialog logIn(appClubStore s, String user, String pw) throws Exception {
        storeMenu(s, 0);
        // The login dialog is started for result with request 117, and its intent is reused to
        // open it.
        ShadowActivity.IntentForResult r = started(s, appClubLoginDialog.class);
        assertEquals(117, r.requestCode);
        appClubLoginDialog d = open(appClubLoginDialog.class, r.intent);
        type(d, R.id.email, user);
        type(d, R.id.password, pw);
        click(d, R.id.btn_login);
        // The dialog either finishes on success or puts an error on the password field when
        // refused; polling for either covers both outcomes.
        waitUntil(() -> d.isFinishing() || error(d, R.id.password) != null);
        // Only a finished dialog has a result to deliver; handing it to the store makes the store
        // run its login follow-up as after a real return.
        if (d.isFinishing()) shadowOf(s).receiveResult(r.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        return d;
    }

    static Intent loginDialog(appClubStore s) {
        storeMenu(s, 0);
        return started(s, appClubLoginDialog.class).intent;
    }

    static appClubMyInfo myInfo(appClubStore s) {
        // A logged-in user reaches my info at row 0, a device account at row 3.
        storeMenu(s, BookstandManager.isLoggedIn(s) ? 0 : 3);
        ShadowActivity.IntentForResult r = started(s, appClubMyInfo.class);
        assertEquals(118, r.requestCode);
        return open(appClubMyInfo.class, r.intent);
    }

    /** Clicks the my-info row whose menu code is {@code code}. */
    static void clickMenu(appClubMyInfo m, int code) {
        ListView list = (ListView) m.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by adapter item id, which carries the menu code, not by position,
            // so the lookup still works when some rows are hidden for an account.
            if (list.getAdapter().getItemId(i) == code) { list.performItemClick(null, i, code); return; }
        }
        throw new AssertionError("no menu row " + code);
    }

    @Test
    public void logsInWithTheFieldChecksAndSavesTheAccount() throws Exception {
        appClubStore s = store();
        storeMenu(s, 0);
        appClubLoginDialog d = open(appClubLoginDialog.class, started(s, appClubLoginDialog.class).intent);
        // With both fields empty each gets an error, and focus ends on the password field.
        click(d, R.id.btn_login);                                                  // both fields empty
        assertNotNull(error(d, R.id.email));
        assertNotNull(error(d, R.id.password));
        assertTrue(d.findViewById(R.id.password).isFocused());

        // A wrong password keeps the dialog open and puts the server's refusal on the email field.
        d = logIn(s, RICH, "wrong1");                                             // refused by login.asp
        assertFalse(d.isFinishing());
        assertEquals("등록되지 않은 이메일 주소이거나 잘못된 비밀번호 입니다.", error(d, R.id.email).toString());
        assertFalse(BookstandManager.isLoggedIn(app));

        d = logIn(s, RICH, "pass1234");
        // 5033 is the success result the store routes on; the gift count extra is present and 0.
        assertEquals(5033, shadowOf(d).getResultCode());
        assertEquals(0, shadowOf(d).getResultIntent().getIntExtra("event_Gift_count", -5));   // event_gift of login.asp, also from a menu login
        assertEquals(RICH, BookstandManager.getUserId(app));
        assertEquals("bd944b6e2c80aa9fe76bfea7cc2b575aae0d347204bbc99c5346e03525a6e2b8",  // SHA-256 of pass1234, not the password
                app.getSharedPreferences("login", 0).getString("loginPW", ""));
        assertEquals(50000, BookstandManager.getEmoney(app));
        assertEquals(10, BookstandManager.getDevicePref(app, RICH));
        assertTrue(BookstandManager.isAdultCertified(app));                        // adultcheck.asp: Y
        assertFalse(BookstandManager.getBookGuid(app, RICH).isEmpty());
        // With zero event gifts the store starts no popup.
        assertNull(started(s, appClubEventGiftPopup.class));                        // no event gifts came
    }

    @Test
    public void loginResultsRouteToRegisterFindPasswordGiftPopupAndTheProduct() throws Exception {
        appClubStore s = store();
        // Results from the login dialog are sent straight to the store: 5030 opens registration
        // for request 140 and 5031 opens the password search.
        shadowOf(s).receiveResult(loginDialog(s), 5030, new Intent());
        assertEquals(140, started(s, appClubRegister.class).requestCode);
        shadowOf(s).receiveResult(loginDialog(s), 5031, new Intent());
        assertEquals(appClubFindPassword.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // A success carrying book_product_id makes the store open that product's detail screen.
        shadowOf(s).receiveResult(loginDialog(s), 5033, new Intent().putExtra("book_product_id", "B1001").putExtra("event_Gift_count", 0));
        assertEquals("B1001", started(s, appClubStoreDetail2.class).intent.getStringExtra("product_id"));

        // A real login of this account returns a gift count of 3, so the store starts the gift
        // popup with it and the device preference records it.
        logIn(s, "event@example.com", "pass1234");                                // a seeded account with 3 event gifts
        Intent popup = shadowOf(s).getNextStartedActivity();
        assertEquals(3, popup.getIntExtra("event_gift_count", 0));
        assertEquals(3, BookstandManager.getDevicePref(app, "event@example.com"));
        appClubEventGiftPopup p = open(appClubEventGiftPopup.class, popup);
        assertTrue(((TextView) p.findViewById(R.id.txt_event_gift)).getText().toString().contains("3"));
        click(p, R.id.btn_ok);
        assertTrue(p.isFinishing());
    }

    @Test
    public void registersAfterTheTermsAndFieldRules() throws Exception {
        appClubStore s = store();
        storeMenu(s, 1);
        ShadowActivity.IntentForResult r = started(s, appClubRegister.class);
        appClubRegister reg = open(appClubRegister.class, r.intent);

        // The terms page is loaded from assets; opening the same path through AssetManager throws
        // if the file is absent, so the check proves the asset exists.
        click(reg, R.id.btn_service);                                              // terms page from assets
        appClubPersonalInfo terms = open(appClubPersonalInfo.class, shadowOf(reg).getNextStartedActivity());
        String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Terms/Google/Romance/Terms_of_Use_GR_2016_10_04.htm", url);
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();

        // Pressing register before both terms boxes are ticked only shows an alert.
        click(reg, R.id.register_in_button);                                       // terms not ticked
        assertEquals(app.getString(R.string.txt_check_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((CheckBox) reg.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.checkbox2)).setChecked(true);

        // Every row is refused by the screen itself, without a server call, and the named field
        // must then show the named error string.
        String[][] refused = {                     // e-mail, confirm, pw, confirm, field, error
                {"a@b.com", "x@b.com", "secret1", "secret1", "emailconfirm", "error_incorrect_id"},
                {"a@b.com", "a@b.com", "secret1", "secret2", "passwordconfirm", "error_incorrect_password"},
                {"가@b.com", "가@b.com", "secret1", "secret1", "email", "error_incorrect_korean"},
                {"ab.com", "ab.com", "secret1", "secret1", "email", "error_invalid_id"},
                {"a@b.com", "a@b.com", "12345", "12345", "password", "error_invalid_password"},
                {"a@b.com", "a@b.com", "1234567890123456789012345678901", "1234567890123456789012345678901", "password", "error_invalid_password2"}};
        for (String[] c : refused) {
            type(reg, R.id.email, c[0]); type(reg, R.id.emailconfirm, c[1]);
            type(reg, R.id.password, c[2]); type(reg, R.id.passwordconfirm, c[3]);
            click(reg, R.id.register_in_button);
            // Field and string names are turned into resource ids at run time so the table can
            // hold plain names; the string name is also the assertion message, so a failure names
            // its row.
            int field = app.getResources().getIdentifier(c[4], "id", app.getPackageName());
            assertEquals(c[5], app.getString(app.getResources().getIdentifier(c[5], "string", app.getPackageName())), String.valueOf(error(reg, field)));
        }
        assertFalse(BookstandManager.isLoggedIn(app));

        // An address that is already registered passes the screen's checks but is refused by the
        // server, shown as an email error once the call returns.
        for (int id : new int[]{R.id.email, R.id.emailconfirm}) type(reg, id, RICH);   // already registered: DUP
        for (int id : new int[]{R.id.password, R.id.passwordconfirm}) type(reg, id, "secret1");
        click(reg, R.id.register_in_button);
        waitUntil(() -> error(reg, R.id.email) != null);
        assertFalse(BookstandManager.isLoggedIn(app));

        for (int id : new int[]{R.id.email, R.id.emailconfirm}) type(reg, id, "new@example.com");
        // The ampersand stays in the password so the login checks below can show that it reached
        // the server whole.
        for (int id : new int[]{R.id.password, R.id.passwordconfirm}) type(reg, id, "secret&1");
        click(reg, R.id.register_in_button);
        waitUntil(() -> BookstandManager.isLoggedIn(app));
        assertEquals("new@example.com", BookstandManager.getUserId(app));
        assertEquals(1, StoreApi.login("new@example.com", "secret&1", BookstandManager.getDeviceId(app), app.getString(R.string.Version)).status);
        assertEquals(3, StoreApi.login("new@example.com", "secret", BookstandManager.getDeviceId(app), app.getString(R.string.Version)).status);   // the whole password was registered
        // A new account starts with no money.
        assertEquals(0, stubs.StubServer.money("new@example.com"));
        ShadowActivity.IntentForResult done = started(reg, appClubCompleteRegister.class);
        assertEquals(141, done.requestCode);
        appClubCompleteRegister c = open(appClubCompleteRegister.class, done.intent);
        click(c, R.id.btn_go_store);
        // The completion screen's 999 is handed back to the register screen, which then returns
        // 999 itself and finishes.
        assertEquals(999, shadowOf(c).getResultCode());
        shadowOf(reg).receiveResult(done.intent, 999, null);
        assertEquals(999, shadowOf(reg).getResultCode());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registeringForAnAdultProductCertifiesThenOpensIt() throws Exception {
        appClubStore s = store();
        // adult_book marks the product as adult, so after registering the register screen starts
        // certification for request 108 instead of returning at once.
        shadowOf(s).receiveResult(loginDialog(s), 5030, new Intent().putExtra("book_product_id", "X5001").putExtra("adult_book", true));
        ShadowActivity.IntentForResult r = started(s, appClubRegister.class);
        appClubRegister reg = open(appClubRegister.class, r.intent);
        ((CheckBox) reg.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.checkbox2)).setChecked(true);
        for (int id : new int[]{R.id.email, R.id.emailconfirm}) type(reg, id, "adult@example.com");
        for (int id : new int[]{R.id.password, R.id.passwordconfirm}) type(reg, id, "secret1");
        click(reg, R.id.register_in_button);
        waitUntil(() -> BookstandManager.isLoggedIn(app));
        ShadowActivity.IntentForResult cert = started(reg, appClubAdultCertification.class);
        assertEquals(108, cert.requestCode);
        appClubAdultCertification c = open(appClubAdultCertification.class, cert.intent);
        WebView web = (WebView) c.findViewById(R.id.adult_webView);
        // The certification page is simulated by handing its final URL to the WebViewClient; the
        // screen's result goes to the register screen and then on to the store, which opens the
        // product.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cert.bookshop.example/certok.asp");
        shadowOf(reg).receiveResult(cert.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertEquals("X5001", started(s, appClubStoreDetail2.class).intent.getStringExtra("product_id"));
    }

    @Test
    public void findsAndChangesThePassword() throws Exception {
        appClubStore s = store();
        // Opened directly, not from the login dialog; an unknown address gets an email error once
        // the server answers.
        appClubFindPassword f = open(appClubFindPassword.class, new Intent(app, appClubFindPassword.class));
        type(f, R.id.email, "nobody@example.com");
        click(f, R.id.btn_find_password);
        waitUntil(() -> error(f, R.id.email) != null);                             // validateid.asp: NO
        type(f, R.id.email, RICH);
        click(f, R.id.btn_find_password);
        waitUntil(() -> app.getString(R.string.txt_find_password).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog; idling the main looper runs the queued callbacks
        // that finish the screen.
        found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.isFinishing());

        logIn(s, RICH, "pass1234");
        appClubMyInfo m = myInfo(s);
        clickMenu(m, 5004);
        ShadowActivity.IntentForResult r = started(m, appClubChangePassword.class);
        assertEquals(113, r.requestCode);
        appClubChangePassword cp = open(appClubChangePassword.class, r.intent);
        type(cp, R.id.nowpassword, "pass1234");
        type(cp, R.id.password, "newpass1");
        // A mismatched confirmation is caught by the screen itself, so the error is checked
        // without waiting.
        type(cp, R.id.passwordconfirm, "newpass2");
        click(cp, R.id.btn_change);
        assertEquals(app.getString(R.string.error_incorrect_password), error(cp, R.id.passwordconfirm).toString());
        // With matching new passwords, a wrong current password reaches the server and comes back
        // as a toast while the screen stays open.
        type(cp, R.id.nowpassword, "wrong1");
        type(cp, R.id.passwordconfirm, "newpass1");
        click(cp, R.id.btn_change);
        waitUntil(() -> "비밀번호가 맞지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        type(cp, R.id.nowpassword, "pass1234");
        click(cp, R.id.btn_change);
        // Success finishes the screen and replaces the stored hash with the new password's.
        waitUntil(cp::isFinishing);
        assertEquals("1660382def1e8814b7d54af9a621432e74baafa07427070adf615559e05241a0",  // SHA-256 of newpass1
                app.getSharedPreferences("login", 0).getString("loginPW", ""));
    }

    @Test
    public void myInfoShowsTheAccountAndOpensItsScreensWithHistoryPaging() throws Exception {
        appClubStore s = store();
        // Before login the device account's my-info screen lacks the password change row (5004)
        // and the secession button.
        appClubMyInfo guest = myInfo(s);                                           // device account: no password / secession entries
        ListView list = (ListView) guest.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) assertTrue(list.getAdapter().getItemId(i) != 5004);
        assertEquals(View.GONE, guest.findViewById(R.id.btn_secession).getVisibility());

        logIn(s, RICH, "pass1234");
        appClubMyInfo m = myInfo(s);
        // The id is shown with a trailing space, the money with thousands separators and its unit.
        assertEquals(RICH + " ", ((TextView) m.findViewById(R.id.txt_id)).getText().toString());
        assertEquals("50,000 앱머니", ((TextView) m.findViewById(R.id.txt_money)).getText().toString());
        assertEquals("10", ((TextView) m.findViewById(R.id.txt_gift)).getText().toString());

        clickMenu(m, 5002);                                                        // charge history, one page then the end row
        ShadowActivity.IntentForResult r = started(m, appClubBuyHistory.class);
        assertEquals(112, r.requestCode);
        appClubBuyHistory h = open(appClubBuyHistory.class, r.intent);
        // Charge history holds one entry plus the end row of view type 4.
        waitUntil(() -> h.visibleItems.size() == 2);
        assertEquals("50,000", ((TextView) h.adapter.getView(0, null, h.listView).findViewById(R.id.txt_money)).getText().toString());
        assertEquals(4, h.visibleItems.get(1).viewType);
        assertTrue(h.findViewById(R.id.menu_store).isSelected());
        // parent_tab decides which bottom tab is shown as selected.
        appClubBuyHistory series = open(appClubBuyHistory.class, new Intent(r.intent).putExtra("parent_tab", 822));   // opened from the series tab
        assertTrue(series.findViewById(R.id.menu_myseries).isSelected());

        clickMenu(m, 5005);                                                        // usage history: none yet
        r = started(m, appClubBuyHistory.class);
        // Usage history is the same screen opened with infomode 1; at first it has no entries.
        assertEquals(1, r.intent.getIntExtra("infomode", -1));
        appClubBuyHistory none = open(appClubBuyHistory.class, r.intent);
        waitUntil(() -> none.findViewById(R.id.txtmsg).getVisibility() == 0);
        // Buying a volume directly through StoreApi creates a usage entry, which a newly opened
        // history shows as 3,000 spent.
        new StoreApi().fetchDown("B1001_01", BookstandManager.getDeviceId(app), "1.0", RICH, false, false);   // bought with app money
        appClubBuyHistory used = open(appClubBuyHistory.class, r.intent);
        waitUntil(() -> used.visibleItems.size() == 2);
        assertEquals("3,000", ((TextView) used.adapter.getView(0, null, used.listView).findViewById(R.id.txt_money)).getText().toString());

        // Each of the remaining rows and the secession button starts its own screen, three of them
        // with fixed request codes.
        clickMenu(m, 5001);
        assertEquals(119, started(m, appClubGiftHistory.class).requestCode);
        clickMenu(m, 5003);
        assertNotNull(started(m, appClubFillCoin2.class));
        click(m, R.id.btn_secession);
        assertEquals(114, started(m, appClubSecession.class).requestCode);
    }

    @Test
    public void myInfoResendsAStoredReceiptOfAnEarlierVersion() throws Exception {
        appClubStore s = store();
        logIn(s, RICH, "pass1234");
        // Constructing ReceiptDb makes sure receipt_table exists, so a row can be inserted
        // directly through the helper's database.
        new ReceiptDb(app);                                                        // receipt_table, as an earlier version left it
        SQLiteDatabase db = new ClubStandBookHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("user_id", RICH);
        row.put("product_id", "1000018541g");
        row.put("receipt", "{\"productId\":\"1000018541g\",\"purchaseToken\":\"old-1\"}");
        db.insert("receipt_table", null, row);
        db.close();
        appClubMyInfo m = myInfo(s);
        // The resend posts the stored receipt and the table empties once the server accepts it;
        // the 1000 credit brings 50000 to 51000, at the stub and locally.
        clickMenu(m, 5006);                                                        // https buymoney.asp
        waitUntil(() -> new ReceiptDb(app).getReceipts(app).isEmpty());
        assertEquals(51000, stubs.StubServer.money(RICH));
        waitUntil(() -> "51,000 앱머니".equals(((TextView) m.findViewById(R.id.txt_money)).getText().toString()));
        assertEquals(51000, BookstandManager.getEmoney(app));
        // After the resend the secession button is in place once and has not been added a second
        // time.
        assertEquals(1, ((ListView) m.findViewById(R.id.list)).getFooterViewsCount());   // the rebuilt menu: one secession button
    }


    @Test
    public void secessionConfirmsThenLogsOutAndShowsTheCompletion() throws Exception {
        appClubStore s = store();
        logIn(s, RICH, "pass1234");
        appClubMyInfo m = myInfo(s);
        click(m, R.id.btn_secession);
        appClubSecession sec = open(appClubSecession.class, started(m, appClubSecession.class).intent);
        assertEquals("50,000 앱머니", ((TextView) sec.findViewById(R.id.txt_money)).getText().toString());
        click(sec, R.id.btn_secession);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // OK
        waitUntil(() -> !BookstandManager.isLoggedIn(app));                        // https secession.asp through the stub's tunnel
        assertEquals(-1, stubs.StubServer.money(RICH));                            // the account is deleted
        // Logging out resets the local balance to 0.
        assertEquals(0, BookstandManager.getEmoney(app));
        assertFalse(BookstandManager.isAdultCertified(app));                       // device account is not adult
        // The completion screen opens for request 115; its 999 result makes the secession screen
        // finish.
        ShadowActivity.IntentForResult r = started(sec, appClubCompleteSecession.class);
        assertEquals(115, r.requestCode);
        appClubCompleteSecession done = open(appClubCompleteSecession.class, r.intent);
        click(done, R.id.btn_go_store);
        shadowOf(sec).receiveResult(r.intent, shadowOf(done).getResultCode(), null);
        assertEquals(999, shadowOf(done).getResultCode());
        assertTrue(sec.isFinishing());
    }

    @Test
    public void adultCertificationSetsTheFlagOnCertokAndReturnsTheProduct() throws Exception {
        appClubStore s = store();
        // Certification is started directly with a product id, which comes back in the result as
        // aipid.
        BookstandManager.startAdultCertification(s, "X5001", false);
        ShadowActivity.IntentForResult r = started(s, appClubAdultCertification.class);
        appClubAdultCertification c = open(appClubAdultCertification.class, r.intent);
        WebView web = (WebView) c.findViewById(R.id.adult_webView);
        // Other URLs, including a certok page on another host, leave the screen open; only certok
        // on the certification host finishes it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cert.bookshop.example/next.asp");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/certok.asp");  // not the certification server
        assertFalse(c.isFinishing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cert.bookshop.example/certok.asp");
        assertTrue(BookstandManager.isAdultCertified(app));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Intent back = shadowOf(c).getResultIntent();
        assertEquals("X5001", back.getStringExtra("aipid"));
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, back);             // the store opens the product
        assertEquals("X5001", started(s, appClubStoreDetail2.class).intent.getStringExtra("product_id"));

        // Opened again and left with the back key, the screen cancels and returns no product.
        appClubAdultCertification cancel = open(appClubAdultCertification.class, r.intent);
        cancel.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }

    @Test
    public void contactFormNeedsAgreementAndContentAndPermissionNoticeNeedsOk() throws Exception {
        appClubContact c = open(appClubContact.class, new Intent(app, appClubContact.class));
        // The form checks agreement first, then content; each failure shows a toast and sends
        // nothing.
        click(c, R.id.btn_go_contact);
        assertEquals("동의에 체크해주세요.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) c.findViewById(R.id.check_agree)).setChecked(true);
        click(c, R.id.btn_go_contact);
        assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        type(c, R.id.edit_content, "책이 열리지 않아요");
        click(c, R.id.btn_go_contact);
        waitUntil(c::isFinishing);                                                 // contact.asp: OK
        assertEquals("문의사항이 접수되었습니다. 감사합니다.", ShadowToast.getTextOfLatestToast());

        // With the permission withdrawn the store starts AppPermissionActivity among its start-up
        // activities; the loop discards the others until it appears.
        AppUtils.setAppPermission(app, false);
        appClubStore s = store();                                                 // its list loaded: nothing of it runs on into the next test
        Intent notice;
        while (!(notice = shadowOf(s).getNextStartedActivity()).getComponent().getClassName().equals(AppPermissionActivity.class.getName())) { }
        AppPermissionActivity p = open(AppPermissionActivity.class, notice);
        // Back does not dismiss the notice; only OK finishes it and records the permission.
        p.onBackPressed();
        assertFalse(p.isFinishing());
        click(p, R.id.btnAppPermissionOK);
        assertTrue(p.isFinishing());
        assertTrue(AppUtils.hasAppPermission(app));
    }
}

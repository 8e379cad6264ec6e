/*
 * Drives the coin-buying screen the way a user reaches it: store options menu, the user menu's
 * item, then the coin Activity captured from the store's started intents. Play Billing never
 * answers under Robolectric, so handPurchase calls BillingManager's update listener directly with
 * a Purchase built from JSON by purchase(). Each test starts and resets the replacement server,
 * then checks the balance in three places: the screen text, the server, and BookstandManager's
 * local copy. ReceiptStore's two query lists show whether a receipt is still waiting to be
 * delivered or consumed.
 */
package com.belritra.appclub.FillCoin;

import static com.belritra.appclub.StoreJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belritra.appclub.StoreJobsTest;
import com.belritra.appclub.appClubStore;
import com.bms.romanceg.R;

import app.store.BillingManager;
import app.store.BookstandManager;
import app.store.ReceiptStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Buying app money, reached from the store's options menu (my info → "앱머니구매"), against the replacement server.
 *  No Play Store answers under Robolectric; only these tests hand BillingManager a Purchase. */
@RunWith(RobolectricTestRunner.class)
public class CoinsJobsTest {
    /**
     * On a freshly reset server this account holds 100 app money, the balance job2 waits for
     * before buying.
     */
    static final String POOR = "poor@example.com";

    @Before
    public void setUp() throws Exception {
        stubs.StubServer.start();
        // Reset after start, so balances and registrations left by earlier tests are dropped.
        stubs.StubServer.reset();
    }

    @After
    public void tearDown() throws Exception {
        StoreJobsTest.letBackgroundWorkFinish();
    }

    /** Store → options menu "my info" → user menu item "앱머니구매" → the coin screen it starts. */
    static appClubFillCoin2 openCoinScreen() throws Exception {
        appClubStore store = Robolectric.buildActivity(appClubStore.class).setup().get();
        shadowOf(store).clickMenuItem(R.id.menu_myinfo);
        // Lets the user-menu dialog come up before it is read as the latest alert dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog userMenu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the item by its label. If the label were missing, indexOf would return -1 and the
        // click would miss.
        userMenu.clickOnItem(java.util.Arrays.asList(userMenu.getItems()).indexOf("앱머니구매"));
        Intent intent;
        // Started intents are queued, so the loop drops each one that is not the coin screen. If
        // the coin screen never started, the queue empties and the null result throws.
        do intent = shadowOf(store).getNextStartedActivityForResult().intent;   // skips the permission screen
        while (!intent.getComponent().getClassName().equals(appClubFillCoin2.class.getName()));
        // Robolectric only records started intents, so the coin screen is built here from the
        // captured one.
        appClubFillCoin2 coins = Robolectric.buildActivity(appClubFillCoin2.class, intent).setup().get();
        // Without Play the screen can end with the service-ended dialog instead of hiding its wait
        // layout, so either outcome ends the wait.
        waitUntil(() -> coins.findViewById(R.id.layFillWait).getVisibility() == View.GONE || dialog("서비스 연결이 종료되었습니다") != null);
        return coins;
    }

    /**
     * Returns the first shown AlertDialog that is still showing and whose message matches exactly.
     * String.valueOf turns a missing message into "null", which matches no caller's text.
     */
    static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    static String text(appClubFillCoin2 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void handPurchase(appClubFillCoin2 a, String json) throws Exception {
        // Reaches the screen's private field by its name, so renaming that field breaks every
        // purchase test.
        BillingManager billing = ReflectionHelpers.getField(a, "billingManager");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Delivers the purchase as if Play had answered OK. The signature is never checked on this
        // path.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "sig")));
    }

    static String purchase(String sku, String token, int state) {
        // For example, purchase("X", "tok-1", 0) gives
        // {"orderId":"GPA.tok-1","productId":"X","purchaseToken":"tok-1","purchaseState":0}. State
        // 0 reads as PURCHASED and 4 as PENDING in the billing library.
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
    }

    @Test
    public void job1_guestOpensCoinScreen_isRegisteredAndSeesBalanceAndWarning() throws Exception {
        appClubFillCoin2 coins = openCoinScreen();
        // A guest is keyed on the server by this device id, which is why the balance is looked up
        // with it.
        String device = BookstandManager.getDeviceId(coins);
        waitUntil(() -> BookstandManager.isDeviceRegistered(coins));
        assertEquals(0, stubs.StubServer.money(device));
        assertEquals("미등록 ", text(coins, R.id.userID_textView));
        assertEquals("0앱머니", text(coins, R.id.userCoin_TextView));

        AlertDialog warning = dialog(coins.getString(R.string.inapp_register_warning));
        assertNotNull(warning);
        // Pressing the positive button is what records that the warning was shown, so it is not
        // repeated.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BookstandManager.isFillCoinWarningShown(coins));
    }

    @Test
    public void job2_withoutPlayNothingIsSold_aHandedPurchaseReachesServerAndBalance() throws Exception {
        // Logged in before the screen opens, so the screen loads this account and not the device
        // guest.
        BookstandManager.login(org.robolectric.RuntimeEnvironment.getApplication(), POOR, "pass1234");
        appClubFillCoin2 coins = openCoinScreen();
        waitUntil(() -> text(coins, R.id.userCoin_TextView).equals("100앱머니"));
        // unpaid: Play is unavailable, the screen says so and offers no item
        assertNotNull(dialog("서비스 연결이 종료되었습니다"));
        for (int id : new int[]{R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5})
            assertEquals(View.GONE, coins.findViewById(id).getVisibility());

        handPurchase(coins, purchase("1000017986g", "tok-1", 0));           // 10,000 won: the 10,100 app money the screen offers
        // 100 starting balance + 10,100 bought = 10,200, shown with a thousands separator.
        waitUntil(() -> text(coins, R.id.userCoin_TextView).equals("10,200앱머니"));
        assertEquals(10200, stubs.StubServer.money(POOR));
        assertEquals(10200, BookstandManager.getEmoney(coins));
        ReceiptStore store = new ReceiptStore(coins);
        assertTrue(store.queryItemsByI5(coins).isEmpty());                   // delivered
        assertEquals("tok-1", store.queryItemsByI6(coins).get(0).title);     // consume failed without Play: kept for retry
    }

    @Test
    public void job3_undeliveredReceiptIsResentByTheButton() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        BookstandManager.login(ctx, POOR, "pass1234");
        // Stored as undelivered before the screen opens, so the screen counts it on start and
        // shows the resend button.
        new ReceiptStore(ctx).saveUnlessDuplicate(ctx, POOR, "1000018261g", "Purchase. Json: " + purchase("1000018261g", "tok-2", 0), "tok-2");
        appClubFillCoin2 coins = openCoinScreen();
        View button = coins.findViewById(R.id.btn_request_receipt);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The suffix carries the number of undelivered receipts, one here.
        assertTrue(((TextView) button).getText().toString().endsWith(" (1)"));

        button.performClick();
        // 100 starting balance + 3,500 from the resent receipt = 3,600. The button hides once
        // nothing is left to send.
        waitUntil(() -> text(coins, R.id.userCoin_TextView).equals("3,600앱머니"));
        assertEquals(3600, stubs.StubServer.money(POOR));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void job4_bannerOpensAccountPageInBrowser() throws Exception {
        appClubFillCoin2 coins = openCoinScreen();
        // The banner's URL embeds the book guid, so clicking before it is loaded would build a
        // different link.
        waitUntil(() -> BookstandManager.getBookGuid(coins, BookstandManager.getUserId(coins)) != null);
        coins.findViewById(R.id.img_banner).performClick();
        Intent view = shadowOf(coins).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The guid and app name appear in the query string. The version value is left open.
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://store.example:444?guid="
                + BookstandManager.getBookGuid(coins, BookstandManager.getUserId(coins)) + "&app=romanceg&ver="));
    }

    @Test
    public void onlyPurchasedCatalogueSkusAreStoredAndSent() throws Exception {
        BookstandManager.login(org.robolectric.RuntimeEnvironment.getApplication(), POOR, "pass1234");
        appClubFillCoin2 coins = openCoinScreen();
        handPurchase(coins, purchase("1000018541g", "tok-pending", 4));   // PENDING
        handPurchase(coins, purchase("other.sku", "tok-other", 0));       // not in Catalog
        // Drains anything either purchase posted before the store is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new ReceiptStore(coins).queryItemsByI5(coins).isEmpty());
    }

    @Test
    public void refusedAccountClosesTheScreen() throws Exception {
        // Local state claims a registration that the reset server lacks. The server refuses the
        // account and the screen finishes with RESULT_CANCELED.
        BookstandManager.setDeviceRegistered(org.robolectric.RuntimeEnvironment.getApplication(), true); // server doesn't know it
        appClubFillCoin2 coins = openCoinScreen();
        waitUntil(coins::isFinishing);
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(coins).getResultCode());
    }
}

/*
 * Calls the app's server clients directly against StubServer and checks both the parsed reply
 * fields and the balances the stub keeps. Each test starts from the reset seed, in which RICH
 * holds 50000 and POOR 100, so every debit and credit can be traced as plain arithmetic.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.model.BookDownInfo;
import app.model.Config;
import app.network.RentalApi;
import app.response.PaymentResponse;
import app.response.ProfileResponse;
import com.belritra.xmlreader.DictionaryReader;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The app's server API classes against the replacement server (stubs/), one call per reply grammar. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * Two seeded accounts, one with enough money for every purchase and one without, plus the
     * fixed device id and version sent with each call.
     */
    private static final String RICH = "rich@example.com", POOR = "poor@example.com", DEV = "dev-1", VER = "1.0";
    private final StoreApi api = new StoreApi();

    @Before
    public void setUp() throws Exception {
        // start runs before every test and reset then restores the seeded accounts and balances,
        // so no test sees another test's purchases.
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void loginThenPurchaseDebitsTheBalanceAndOwnedVolumeDownloadsFree() {
        StoreApi.LoginResult login = StoreApi.login(RICH, "pass1234", DEV, VER); // then plain adultcheck
        assertEquals(1, login.status);
        assertEquals(50000, login.money);
        assertEquals(10, login.sword);
        assertTrue(login.adult);
        assertEquals(3, StoreApi.login(RICH, "wrong", DEV, VER).status);

        // Buying the volume debits 3000, so RICH's 50000 becomes the 47000 checked below.
        BookDownInfo down = api.fetchDown("B1001_01", DEV, VER, RICH, false, false); // buy=Y
        assertEquals(101, down.result);
        assertEquals("http://books.example/book/B1001_01", down.bookUrl);
        assertEquals("봄날의 약속", down.productName);
        assertEquals(47000, StoreApi.validateId(RICH, VER, DEV).userId); // Account.userId holds m_money
        // Fetched again with the owned flag, the same volume is served without a second debit,
        // which the unchanged 47000 shows.
        assertEquals(101, api.fetchDown("B1001_01", DEV, VER, RICH, false, true).result); // owned: buy=N
        assertEquals(47000, StubServer.money(RICH));
    }

    @Test
    public void purchaseOnShortBalanceIsRefusedButFreeVolumeDownloads() {
        // Both the set purchase and the single purchase answer 103, leaving POOR's 100 untouched
        // and the volume unowned.
        assertEquals(103, api.fetchSetdown("S2001", DEV, VER, POOR, false, false).max); // NOMONEY
        assertEquals(103, api.fetchDown("S2001_02", DEV, VER, POOR, false, false).result); // NOMONEY
        assertEquals(102, api.fetchDown("S2001_02", DEV, VER, POOR, false, true).result); // not owned: NOBUY
        assertEquals(100, StubServer.money(POOR));
        assertFalse(StubServer.owns(POOR, "S2001_02"));
        // The set's first volume still downloads at a balance of 100, because it is free.
        assertEquals(101, StoreApi.fetchBookDown("S2001_01", false, DEV, VER, POOR).result); // free volume
    }

    @Test
    public void setPurchaseListsOwnedVolumesAndEpisodeBuyReturnsBalance() {
        // The set costs 4000 here: 50000 drops to 46000, and the 300-money episode then leaves
        // 45700, returned as buyEpisode's code.
        assertEquals(101, api.fetchSetdown("S2001", DEV, VER, RICH, false, false).max);
        assertEquals(46000, StubServer.money(RICH));
        assertEquals(3, StoreApi.fetchSetdownList("S2001", DEV, VER, RICH, 0, 30).size());
        ArrayList<Config> vols = api.fetchStoreDetailList("S2001", RICH, VER, true, 30, 1);
        assertEquals("S2001_01", vols.get(0).token);
        assertTrue(vols.get(2).debug);
        assertEquals(45700, new SerialApi().buyEpisode(RICH, "W3001", 3, 300, true, VER).code);
        assertEquals("W3001_003", StoreApi.fetchSerialDown("W3001", "W3001_003", VER, RICH, DEV).get(0).bookNum);
    }

    @Test
    public void paymentServerCreditsTheCatalogueAmountOncePerReceipt() { // through HttpSender
        String receipt = "Purchase. Json: {\"productId\":\"1000018541g\",\"purchaseToken\":\"t1\"}";
        // The stub credits 1000 onto POOR's 100; posting the same receipt again returns the same
        // 1100, so one receipt is credited once.
        PaymentResponse paid = RentalApi.buyMoney(POOR, "1000018541g", receipt);
        assertTrue(paid.success);
        assertEquals(1100, paid.money);
        assertEquals(1100, RentalApi.buyMoney(POOR, "1000018541g", receipt).money);
        // ProfileResponse parses validateId's reply and must agree with the balance the payment
        // left.
        ProfileResponse profile = new ProfileResponse(RentalApi.validateId(POOR), POOR);
        assertTrue(profile.success);
        assertEquals(1100, profile.money);
    }

    @Test
    public void interestGridAndServedBookFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RentalClient client = new RentalClient(activity);
        assertTrue(client.setInterest("102", 2, true, RICH).enabled);
        assertEquals(2, client.getInterests(RICH, 2).entries.size());

        File book = new File(activity.getFilesDir(), "S2001_02");
        // The stub serves the book file, which is written into the activity's files directory and
        // read back through DictionaryReader to find its text.
        assertTrue(new SerialApi().downloadFile(book.getPath(), "http://books.example/book/S2001_02"));
        DictionaryReader reader = new DictionaryReader("CONTENT_KEY_PLACEHOLDER");
        reader.load(book.getPath());
        assertTrue(reader.getText().contains("달빛 연가 2권"));
    }
}

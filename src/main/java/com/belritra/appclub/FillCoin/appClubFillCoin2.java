/*
 * Runs the coin top-up screen: it lists up to five purchasable products, drives an in-app purchase
 * through BillingManager, stores each purchase with ReceiptStore and sends it to the server
 * through FillCoinLoader, whose callbacks update the shown balance and the pending-receipt button.
 * onStart first makes sure the device is registered, doing a guest subscription through
 * RentalClient if not, then onAccountReady fetches the balance and creates the BillingManager.
 * When billing connects, stored purchases are consumed and product details are queried, and only
 * products the store reports are made visible. The wait layout acts as the shared busy flag: it is
 * shown while a request is out, blocks the back key, and the callbacks hide it. Most exits go
 * through finishWithResult, which hands any pending book purchase back to the caller.
 */
package com.belritra.appclub.FillCoin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Details;
import app.model.ItemEntry;
import app.model.KeyValue;
import app.response.PaymentResponse;
import app.response.ProfileResponse;
import app.store.AppUtils;
import app.store.BillingManager;
import app.store.BookEntry;
import app.store.BookstandManager;
import app.store.Catalog;
import app.store.ReceiptStore;
import app.store.RentalClient;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.AppConfig;
import com.belritra.appclub.appclubMore;
import com.belritra.appclub.stand.appClubStand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class appClubFillCoin2 extends Activity {
   /**
    * Filled in initViews with the five item views in layout order; bindProductItems pairs them
    * with Catalog entries by position.
    */
   private ArrayList<FillCoinItem> coinItems = null;
   private TextView userIdTextView = null;
   private TextView userCoinTextView = null;
   private RelativeLayout waitLayout = null;
   private Button receiptButton = null;
   private ImageButton readButton = null;
   private ImageButton settingButton = null;

   /**
    * Replaced from BookstandManager in every onStart; receipts, logs and balance updates are
    * matched against it, ignoring case where compared.
    */
   private String userId = "UnknownUser";
   private BillingManager billingManager = null;
   /**
    * Created lazily by initGameJoin and used for guest registration and its status and result
    * callbacks.
    */
   private RentalClient gameJoinManager = null;
   /**
    * Set only by onConnectionChanged; tryBuy refuses to start a purchase until it is true.
    */
   private boolean serviceConnected = false;

   /**
    * Selects the bottom tab: 822 selects series, any other value the store tab, with 821 used when
    * the extra is missing.
    */
   private int parentTab = 0;
   /**
    * Book purchase the caller wanted, read from the launch intent and returned unchanged by
    * finishWithResult; may be null when the extra is absent.
    */
   private String pendingProductId = "";
   private boolean pendingAdultFlag = false;
   private int pendingPrice = 0;

   /**
    * Created once in onCreate with paymentListener, so every server reply about money and receipts
    * arrives in that callback.
    */
   private FillCoinLoader paymentManager = null;

   private final View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Store and series open their screens and then reach finishWithResult(true) after the
         // switch; library, read and setting start an activity for a result and keep this screen
         // open.
         switch (view.getId()) {
            case R.id.menu_store:
               BookstandManager.setStoreResult(appClubFillCoin2.this, null);
               break;
            case R.id.menu_myseries:
               BookstandManager.startSerial(appClubFillCoin2.this, null, true);
               break;
            case R.id.menu_mylibrary:
               openStand();
               return;
            case R.id.menu_read: {
               ApplicationClass app = (ApplicationClass) getApplicationContext();
               if (app == null)
                  return;
               AppConfig helper = app.getHelper();
               if (helper == null)
                  return;
               Intent intent = helper.getOpenIntent(appClubFillCoin2.this);
               if (intent != null) {
                  // canOpenBook decides which of the two request codes the opened activity is
                  // started with.
                  if (helper.canOpenBook(appClubFillCoin2.this))
                     startActivityForResult(intent, 123);
                  else
                     startActivityForResult(intent, 106);
               }
               return;
            }
            case R.id.menu_setting:
               Intent intent = new Intent(appClubFillCoin2.this, appclubMore.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               startActivityForResult(intent, 105);
               return;
            default:
               return;
         }
         finishWithResult(true);
      }
   };

   /**
    * Every callback except onBillingReady hides the wait layout first, so it never outlives a
    * finished billing step.
    */
   private final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
      @Override
      public void onPurchaseResult(boolean success, String errorMessage, String productId, int requestCode) {
         setLoading(false);
         // Logged to the server for every consume, successful or not; the toast below appears only
         // for failures in a debuggable build.
         String toastMessage = String.format(Locale.US, "End Consume[%d/%s]:%s / %s", requestCode, (success ? "S" : "N"), errorMessage, productId);
         writeLog(toastMessage);
         if (!success && AppUtils.isDebuggable(appClubFillCoin2.this)) {
            toastMessage = String.format(Locale.KOREA, "%s(%d):%s", "SS", requestCode, errorMessage);
            Toast.makeText(appClubFillCoin2.this, toastMessage, 0).show();
            AppUtils.logDebug("FC", toastMessage);
         }
         // Only a finished consume marks the row; a failed one is retried on the next setup.
         if (success)
            new ReceiptStore(appClubFillCoin2.this).markConsumed(appClubFillCoin2.this, productId);
      }

      @Override
      public void onBillingReady() {
         setLoading(true);
      }

      @Override
      public void onSkuQueried(boolean success, String errorMessage) {
         setLoading(false);
         if (!success) {
            // A failed query shows a dialog whose OK button closes the screen, since no product
            // can be offered.
            showDialog(errorMessage, true);
            return;
         }
         if (billingManager == null)
            return;
         // Nested match: an item is shown when any returned SKU name equals its product ID
         // ignoring case; items with no match are left as they were. For example, a SKU list of
         // [coin_a] with items coin_a and coin_b shows only the first.
         for (ItemEntry entry : billingManager.getSkuList()) {
            if (entry == null)
               continue;
            for (FillCoinItem item : coinItems) {
               if (item == null)
                  continue;
               String productId = item.getProductID();
               if (AppUtils.isNullOrEmpty(productId) || !productId.equalsIgnoreCase(entry.name))
                  continue;
               item.setVisibility(View.VISIBLE);
            }
         }
      }

      @Override
      public void onPurchaseUpdated(boolean success, String errorMessage, String toastMessage, BookEntry entry) {
         setLoading(false);
         String logMessage = String.format(Locale.US, "End Buy[%s]:%s/%s", (success ? "S" : "N"), toastMessage, errorMessage);
         if (entry != null)
            logMessage += String.format(Locale.US, "/ %s / %s", entry.getGuid(), entry.getName());
         writeLog(logMessage);
         // On failure the error text goes to a dialog and the toast text only to debuggable
         // builds; each is skipped when empty.
         if (!success) {
            if (errorMessage != null && errorMessage.length() > 0)
               showDialog(errorMessage, false);
            if (toastMessage != null && toastMessage.length() > 0 && AppUtils.isDebuggable(appClubFillCoin2.this))
               Toast.makeText(appClubFillCoin2.this, toastMessage, 0).show();
            return;
         }
         if (entry == null) {
            Toast.makeText(appClubFillCoin2.this, "구매 정보 오류(0)", 0).show();
            return;
         }
         // An entry with an empty name is not processed; the toast depends on isEnabled, telling
         // an in-progress purchase apart from bad purchase data.
         String productId = entry.getName();
         if (productId == null || productId.length() < 1) {
            String dialogMessage = entry.isEnabled() ? "구매진행중입니다.\n잠시후 다시 확인하세요" : "구매 정보 오류(1)";
            Toast.makeText(appClubFillCoin2.this, dialogMessage, Toast.LENGTH_SHORT).show();
            return;
         }
         // Only a named entry reaches processReceipt, which stores it and sends it for server
         // checking.
         processReceipt(userId, entry);
      }

      @Override
      public void onConnectionChanged(boolean connected) {
         // Disconnection shows a dialog that finishes the screen on OK. A connection first retries
         // consumption of stored purchases, then queries product details, which shows the wait
         // layout again until onSkuQueried.
         serviceConnected = connected;
         if (!connected) {
            showDialog("서비스 연결이 종료되었습니다", true);
            return;
         }
         setLoading(false);
         consumePendingPurchases();
         queryProductDetails();
      }
   };

   private final FillCoinLoader.Callback paymentListener = new FillCoinLoader.Callback() {
      @Override
      public void onLoadStart() {
         setLoading(true);
      }

      @Override
      public void onReceipt(PaymentResponse response) {
         String dialogMessage;
         setLoading(false);
         if (response == null)
            return;
         ReceiptStore store = new ReceiptStore(appClubFillCoin2.this);
         // A receipt counts as completed only when the response wrapper exists, its code is 1 and
         // success is set; anything else is reported as one failed transmission.
         boolean completed = response.response != null && response.response.code == 1 && response.success;
         if (completed) {
            store.markDisplayed(appClubFillCoin2.this, response.reference);
            // The balance is updated only when the reply's ticket matches the current userId
            // ignoring case, so a reply for another account leaves the shown coins alone.
            if (response.ticket != null && response.ticket.equalsIgnoreCase(userId)) {
               BookstandManager.setEmoney(appClubFillCoin2.this, response.money);
               showCoinCount(response.money);
            }
         }
         if (!completed) {
            dialogMessage = String.format(Locale.KOREA, "%d건의 구매기록 전송실패", 1);
            showDialog(dialogMessage, false);
         }
         // Recounts this user's stored receipts after marking; receiptButton is already bound here
         // because onCreate calls updateReceiptButton before onStart sends any request.
         int remaining = countReceipts();
         if (remaining > 0) {
            dialogMessage = getResources().getString(R.string.fillcoin_receipt) + " (" + remaining + ")";
            receiptButton.setText(dialogMessage);
            receiptButton.setVisibility(View.VISIBLE);
         } else {
            receiptButton.setVisibility(View.GONE);
         }
      }

      @Override
      public void onReceipts(ArrayList<PaymentResponse> responses) {
         setLoading(false);
         if (responses == null)
            return;
         ReceiptStore store = new ReceiptStore(appClubFillCoin2.this);
         // Counts every non-completed response so a single dialog reports the total; for example,
         // three responses where one has code 2 give failures = 1.
         int failures = 0;
         for (PaymentResponse response : responses) {
            if (response == null)
               continue;
            boolean completed = response.response != null && response.response.code == 1 && response.success;
            if (completed) {
               store.markDisplayed(appClubFillCoin2.this, response.reference);
               if (response.ticket != null && response.ticket.equalsIgnoreCase(userId)) {
                  BookstandManager.setEmoney(appClubFillCoin2.this, response.money);
                  showCoinCount(response.money);
               }
            } else {
               ++failures;
            }
         }
         if (failures > 0) {
            String dialogMessage = String.format(Locale.KOREA, "%d건의 구매기록 전송실패", failures);
            showDialog(dialogMessage, false);
         }
         int remaining = countReceipts();
         if (remaining > 0) {
            String dialogMessage = getResources().getString(R.string.fillcoin_receipt) + " (" + remaining + ")";
            receiptButton.setText(dialogMessage);
            receiptButton.setVisibility(View.VISIBLE);
         } else {
            receiptButton.setVisibility(View.GONE);
         }
      }

      @Override
      public void onProduct(ProfileResponse response) {
         String dialogMessage;
         setLoading(false);
         // Three failure levels: no response or wrapper, a wrapper code other than 1, and success
         // false. Only the last finishes the screen, with result false.
         if (response == null || response.response == null) {
            Toast.makeText(appClubFillCoin2.this, "알려지지 않은 오류가 확인되었습니다.\n잠시후 다시시도하세요", 1).show();
            return;
         }
         if (response.response.code != 1) {
            dialogMessage = String.format(Locale.KOREA, "네트워크 연결을 확인해주세요(%d)", response.response.code);
            Toast.makeText(appClubFillCoin2.this, dialogMessage, 1).show();
            return;
         }
         if (!response.success) {
            Toast.makeText(appClubFillCoin2.this, "계정에 문제가 확인되었습니다.\n잠시후 다시 시도하세요", 1).show();
            finishWithResult(false);
            return;
         }
         showCoinCount(response.money);
         // A negative sword value is not stored.
         if (response.sword >= 0)
            BookstandManager.setDevicePref(appClubFillCoin2.this, userId, response.sword);
      }
   };

   /**
    * Fetches the balance through loadProduct, answered in onProduct; skipped when the device is
    * neither logged in nor registered.
    */
   private void requestReceipts() {
      if (!BookstandManager.isLoggedIn(this) && !BookstandManager.isDeviceRegistered(this))
         return;
      paymentManager.loadProduct(userId);
   }

   /**
    * Missing extras fall back to tab 821, no adult flag and price 0, and a price of 0 makes
    * finishWithResult omit the pending purchase.
    */
   private void readIntentExtras(Intent intent) {
      if (intent == null)
         return;
      parentTab = intent.getIntExtra("parent_tab_info", 821);
      pendingProductId = intent.getStringExtra("will_buy_book_productID");
      pendingAdultFlag = intent.getBooleanExtra("will_buy_book_adult_flag", false);
      pendingPrice = intent.getIntExtra("will_buy_book_price", 0);
   }

   /**
    * index advances only for non-null items. Once the catalog runs out the loop stops, and later
    * items keep no product ID and no click listener; for example, a three-entry catalog binds only
    * item1 to item3.
    */
   private void bindProductItems() {
      int index = 0;
      for (FillCoinItem item : coinItems) {
         if (item == null)
            continue;
         if (index >= Catalog.catalog.length)
            break;
         KeyValue conf = Catalog.catalog[index];
         item.setProductID(conf.getName());
         item.setPrice(conf.getValue());
         // The tag keeps the catalog index so the click listener can look the product up again
         // when tapped.
         item.setTag(index);
         item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               int tag = (Integer) view.getTag();
               KeyValue product = Catalog.catalog[tag];
               tryBuy(product.getName());
            }
         });
         ++index;
      }
   }

   private void initBilling() {
      // Creating BillingManager starts its setup; the wait layout stays up until onConnectionChanged
      // reports a connection.
      if (billingManager == null) {
         setLoading(true);
         billingManager = new BillingManager(this, billingListener);
      }
   }

   /**
    * Binds the views and menu listeners; showCoinCount and setLoading do nothing until this has
    * set their views.
    */
   private void initViews() {
      ActionBar bar = getActionBar();
      if (bar != null) {
         bar.setTitle(getString(R.string.text_subtitle));
         bar.setDisplayHomeAsUpEnabled(true);
         bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
      }
      FillCoinItem item1 = (FillCoinItem) findViewById(R.id.item1);
      FillCoinItem item2 = (FillCoinItem) findViewById(R.id.item2);
      FillCoinItem item3 = (FillCoinItem) findViewById(R.id.item3);
      FillCoinItem item4 = (FillCoinItem) findViewById(R.id.item4);
      FillCoinItem item5 = (FillCoinItem) findViewById(R.id.item5);
      coinItems = new ArrayList<FillCoinItem>();
      coinItems.add(item1);
      coinItems.add(item2);
      coinItems.add(item3);
      coinItems.add(item4);
      coinItems.add(item5);
      bindProductItems();
      userIdTextView = (TextView) findViewById(R.id.userID_textView);
      userCoinTextView = (TextView) findViewById(R.id.userCoin_TextView);
      waitLayout = (RelativeLayout) findViewById(R.id.layFillWait);
      // Shows the locally stored balance until the server's value arrives in onProduct or
      // onReceipt.
      showCoinCount(BookstandManager.getEmoney(this));
      TextView titleView = (TextView) findViewById(R.id.txt1);
      titleView.setText(getString(R.string.txt_buy_money, getString(R.string.app_name)));
      ImageButton storeButton = (ImageButton) findViewById(R.id.menu_store);
      ImageButton seriesButton = (ImageButton) findViewById(R.id.menu_myseries);
      ImageButton libraryButton = (ImageButton) findViewById(R.id.menu_mylibrary);
      readButton = (ImageButton) findViewById(R.id.menu_read);
      settingButton = (ImageButton) findViewById(R.id.menu_setting);
      storeButton.setOnClickListener(menuClickListener);
      seriesButton.setOnClickListener(menuClickListener);
      libraryButton.setOnClickListener(menuClickListener);
      readButton.setOnClickListener(menuClickListener);
      settingButton.setOnClickListener(menuClickListener);
      // Only 822 selects the series tab; 821 and every other value select the store tab.
      if (parentTab == 821)
         findViewById(R.id.menu_store).setSelected(true);
      else if (parentTab == 822)
         findViewById(R.id.menu_myseries).setSelected(true);
      else
         findViewById(R.id.menu_store).setSelected(true);
      ImageView bannerView = (ImageView) findViewById(R.id.img_banner);
      bannerView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            openAccountPage();
         }
      });
      LinearLayout serialLayout = (LinearLayout) findViewById(R.id.lay_serial);
      // The serial layout is shown only when AppUtils.isNotFlagged returns true.
      if (AppUtils.isNotFlagged())
         serialLayout.setVisibility(View.VISIBLE);
      else
         serialLayout.setVisibility(View.GONE);
      ImageView cautionView = (ImageView) findViewById(R.id.img_caution);
      cautionView.setImageResource(R.drawable.money_caution);
   }

   /**
    * Opens the account page in a browser with this user's stored guid and the app version; does
    * nothing when there is no userId or no guid saved for it.
    */
   private void openAccountPage() {
      if (userId == null)
         return;
      String guid = BookstandManager.getBookGuid(this, userId);
      if (guid == null)
         return;
      String url = "https://store.example:444?guid=" + guid + "&app=romanceg";
      url += "&ver=" + ApplicationClass.getVersionName();
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      startActivity(intent);
   }

   /**
    * Sends every named Catalog entry to the store; with none, no query is made and the wait layout
    * stays hidden. The reply arrives in onSkuQueried.
    */
   private void queryProductDetails() {
      if (billingManager == null)
         return;
      ArrayList<String> productIds = new ArrayList<String>();
      for (KeyValue item : Catalog.catalog) {
         if (item == null || item.getName() == null)
            continue;
         productIds.add(item.getName());
      }
      if (productIds.size() < 1)
         return;
      setLoading(true);
      billingManager.querySkuDetails(productIds);
   }

   /**
    * Sends log text to the server via FillCoinLoader, tagged with the current userId.
    */
   private void writeLog(String message) {
      paymentManager.logReceipt(userId, message);
   }

   /**
    * Asks FillCoinLoader to resend stored receipts; the answers arrive together in onReceipts.
    */
   private void showReceipts() {
      if (paymentManager == null)
         return;
      paymentManager.loadPendingReceipts(this);
   }

   private void logWifiStatus() {
      String status = "Wifi_Status=" + AppUtils.getWifiRssi(this);
      writeLog(status);
   }

   /**
    * Creates the RentalClient once and sets its listener only if none is set, so repeated calls
    * never replace the callbacks.
    */
   private void initGameJoin() {
      if (gameJoinManager == null)
         gameJoinManager = new RentalClient(this);
      if (gameJoinManager.listener != null)
         return;
      gameJoinManager.listener = new RentalClient.Listener() {
         @Override
         public void onFailure(int requestCode) {
         }

         @Override
         public void onRegistered(String username, String guid) {
            if (guid != null)
               BookstandManager.saveBookGuid(appClubFillCoin2.this, username, guid);
         }

         @Override
         public void onSubscribed(boolean success, String eventText) {
            String toastText;
            setLoading(false);
            // Registration counts as done on success or when the server replies with the
            // duplicate-email text; either way the device is marked registered and onAccountReady
            // starts the balance request and billing. Any other failure opens the stand screen
            // instead.
            if (success || (eventText != null && eventText.equals("이미 가입된 이메일 주소 입니다."))) {
               BookstandManager.setDeviceRegistered(appClubFillCoin2.this, true);
               onAccountReady();
            }
            if (success)
               toastText = "게스트 가입(Success)\n";
            else if (eventText != null && eventText.equals("이미 가입된 이메일 주소 입니다."))
               toastText = "게스트 가입(eMail-DUP)\n" + eventText;
            else {
               toastText = "게스트 가입(Failed)\n" + eventText;
               openStand();
            }
            if (AppUtils.isDebuggable(appClubFillCoin2.this))
               Toast.makeText(appClubFillCoin2.this, toastText, 0).show();
         }

         @Override
         public void onStatus(int code, int money, int sword) {
            setLoading(false);
            showCoinCount(money);
            if (sword >= 0)
               BookstandManager.setDevicePref(appClubFillCoin2.this, userId, sword);
         }

         @Override
         public void onResult(int code, String[] params, BookEntry entry) {
            boolean shouldShowReceipt = false;
            setLoading(false);
            String extraInfo = "";
            if (entry != null)
               extraInfo = extraInfo + entry.getGuid();
            writeLog("[EndSendBuyCoin]" + extraInfo + "/" + code);
            // 201 and 231 mark the entry's stored receipt as displayed; 202, 208, 212 and 230
            // toast params[1] when present. Every code other than 201 and 231 also shows the check
            // dialog.
            switch (code) {
               case 201:
               case 231:
                  shouldShowReceipt = true;
                  break;
               case 202:
               case 208:
               case 212:
               case 230:
                  if (params != null && params.length >= 2 && !params[1].isEmpty())
                     Toast.makeText(appClubFillCoin2.this, params[1], 0).show();
                  break;
            }
            if (shouldShowReceipt && entry != null) {
               ReceiptStore store = new ReceiptStore(appClubFillCoin2.this);
               store.markDisplayed(appClubFillCoin2.this, entry.getName());
            }
            if (!shouldShowReceipt)
               showDialog(getString(R.string.txt_request_appmoney_check2), false);
            // Refreshes the count because the marking above may have changed it.
            updateReceiptButton();
         }
      };
   }

   /**
    * Does nothing before initViews has bound the text view; the number is grouped by
    * AppUtils.formatThousands and given a fixed unit suffix.
    */
   private void showCoinCount(int coinCount) {
      if (userCoinTextView == null)
         return;
      String coinText = AppUtils.formatThousands(coinCount) + "앱머니";
      userCoinTextView.setText(coinText);
   }

   private void showUserId(String label) {
      if (userIdTextView != null)
         userIdTextView.setText(label);
   }

   /**
    * The wait layout doubles as the busy flag read by onBackPressed; calls made before initViews
    * are ignored.
    */
   private void setLoading(boolean visible) {
      if (waitLayout == null)
         return;
      waitLayout.setVisibility((visible ? View.VISIBLE : View.GONE));
   }

   /**
    * A null or empty message shows nothing. With finishOnOk, pressing OK ends the screen through
    * finishWithResult(true); otherwise OK only closes the dialog.
    */
   private void showDialog(String message, boolean finishOnOk) {
      if (message == null || message.length() < 1)
         return;
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setMessage(message);
      dialogBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            if (finishOnOk)
               appClubFillCoin2.this.finishWithResult(true);
         }
      });
      AlertDialog dialog = dialogBuilder.create();
      dialog.show();
      if (AppUtils.isDebuggable(this))
         Log.d("FC", message);
   }

   /**
    * Refused with a toast until billing has connected. When the flow starts, onPurchaseUpdated
    * receives the result. The Wi-Fi signal is logged whether or not the launch succeeded.
    */
   private void tryBuy(String productId) {
      if (!serviceConnected) {
         Toast.makeText(this, "서비스 연결 중입니다", 0).show();
         return;
      }
      // No-op once the BillingManager exists.
      initBilling();
      if (billingManager == null) {
         finishWithResult(false);
         return;
      }
      boolean ok = billingManager.launchPurchase(this, productId);
      AppUtils.logDebug("FC", "Try Buy : " + (ok ? "Success" : "Fail"));
      // The wait layout is shown only when the purchase flow started; onPurchaseUpdated hides it.
      if (ok)
         setLoading(true);
      logWifiStatus();
   }

   /**
    * Records returned by queryItemsByI6 are handed to consumePurchase one by one; each result
    * arrives in onPurchaseResult, which marks only successful ones consumed.
    */
   private void consumePendingPurchases() {
      if (billingManager == null)
         return;
      ReceiptStore store = new ReceiptStore(this);
      ArrayList<Details> items = store.queryItemsByI6(this);
      if (items == null || items.size() < 1)
         return;
      for (Details detail : items) {
         if (detail == null)
            continue;
         billingManager.consumePurchase(detail);
      }
   }

   /**
    * The entry is stored and sent only when its guid is a SKU BillingManager knows; otherwise the
    * method returns after hiding the wait layout. The server's answer arrives in onReceipt.
    */
   private void processReceipt(String userId, BookEntry entry) {
      setLoading(false);
      if (!BillingManager.isKnownSku(entry.getGuid()))
         return;
      ReceiptStore store = new ReceiptStore(this);
      store.saveItem(this, userId, entry);
      writeLog("[Receipt_Payment]" + entry.getGuid());
      if (BillingManager.isKnownSku(entry.getGuid()))
         paymentManager.checkReceipt(userId, entry);
   }

   /**
    * Binds the button and its listener on the first call, then shows it with the count of this
    * user's stored receipts, or hides it at zero; for example, two matching records give the label
    * followed by (2).
    */
   private void updateReceiptButton() {
      if (receiptButton == null) {
         receiptButton = (Button) findViewById(R.id.btn_request_receipt);
         receiptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               showReceipts();
            }
         });
      }
      int count = countReceipts();
      if (count > 0) {
         String label = getResources().getString(R.string.fillcoin_receipt) + " (" + count + ")";
         receiptButton.setText(label);
         receiptButton.setVisibility(View.VISIBLE);
      } else {
         receiptButton.setVisibility(View.GONE);
      }
   }

   /**
    * Subscribes this device as a guest with its device id and adult certification; the wait layout
    * stays up until onSubscribed.
    */
   private void loginGameService() {
      if (BookstandManager.isDeviceRegistered(this))
         return;
      String accountId = BookstandManager.getDeviceId(this);
      boolean adultFlag = BookstandManager.isAdultCertified(this);
      setLoading(true);
      initGameJoin();
      gameJoinManager.subscribe(accountId, "GUEST_PASSWORD_PLACEHOLDER", adultFlag);
   }

   /**
    * Deactivates FillCoinLoader, then returns RESULT_OK (-1) or RESULT_CANCELED (0). The pending
    * book purchase is attached only if its product ID is non-empty and its price is above zero; a
    * price of 0, the default, sends an empty intent.
    */
   private void finishWithResult(boolean success) {
      FillCoinLoader.deactivate();
      Intent data = new Intent();
      if (pendingProductId != null && pendingProductId.length() > 0 && pendingPrice > 0) {
         data.putExtra("will_buy_book_productID", pendingProductId);
         data.putExtra("will_buy_book_adult_flag", pendingAdultFlag);
         data.putExtra("will_buy_book_price", pendingPrice);
      }
      setResult((success ? -1 : 0), data);
      finish();
   }

   /**
    * Called from onStart for registered devices and from onSubscribed; initBilling creates the
    * BillingManager only once, so repeated starts reuse it while the balance is requested again.
    */
   private void onAccountReady() {
      requestReceipts();
      initBilling();
   }

   /**
    * Counts records from queryItemsByI5 whose author_name equals userId ignoring case; records of
    * other users are skipped.
    */
   private int countReceipts() {
      ReceiptStore store = new ReceiptStore(this);
      Iterator<Details> records = store.queryItemsByI5(this).iterator();
      int count = 0;
      while (true) {
         if (!records.hasNext())
            break;
         Details detail = records.next();
         if (detail.author_name.compareToIgnoreCase(userId) != 0)
            continue;
         ++count;
      }
      return count;
   }

   public void openStand() {
      Intent intent = new Intent(this, appClubStand.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivityForResult(intent, 104);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // If either BookstandManager handler takes the result, the screen closes with success.
      // Otherwise only result code 99999 is acted on: it is passed up with an empty intent and no
      // pending purchase, and any other result keeps the screen open.
      if (!BookstandManager.handleStoreResult(resultCode, data, this) && !BookstandManager.handleSerialResult(resultCode, data, this)) {
         if (resultCode != 99999)
            return;
         FillCoinLoader.deactivate();
         setResult(99999, new Intent());
         finish();
         return;
      }
      finishWithResult(true);
   }

   @Override
   public void onBackPressed() {
      // Back is ignored while the wait layout is visible, so a running billing or server step is
      // not left midway.
      if (waitLayout != null && waitLayout.getVisibility() == View.VISIBLE)
         return;
      finishWithResult(true);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.appclubfillcoin2);
      // Managers start null so initBilling and initGameJoin create fresh ones for this instance.
      billingManager = null;
      gameJoinManager = null;
      paymentManager = new FillCoinLoader(paymentListener);
      // Extras must be read before initViews, which uses parentTab to pick the selected tab.
      readIntentExtras(getIntent());
      initViews();
      // The warning appears only for users who are not logged in and have not pressed the no-show
      // button; OK dismisses it for this time only.
      if (!BookstandManager.isFillCoinWarningShown(this) && !BookstandManager.isLoggedIn(this)) {
         AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
         dialogBuilder.setMessage(getString(R.string.inapp_register_warning));
         dialogBuilder.setPositiveButton(getString(R.string.btn_noshow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               BookstandManager.setFillCoinWarningShown(appClubFillCoin2.this, true);
            }
         }).setNegativeButton(getString(R.string.btn_ok), null);
         dialogBuilder.create().show();
      }
      updateReceiptButton();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Disposes billing so its connection does not outlive the activity.
      if (billingManager != null)
         billingManager.dispose(this);
      billingManager = null;
      gameJoinManager = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            // The home arrow ends the screen with success like the back key, but is not blocked by
            // the wait layout.
            finishWithResult(true);
            break;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      super.onResume();
      findViewById(R.id.menu_bottom).setVisibility(View.GONE);
      showUserId(BookstandManager.getLoginLabel(this, false));
      // The read button is disabled and shown with its disabled image on every resume.
      readButton.setEnabled(false);
      readButton.setImageResource(R.drawable.menu_read_diable);
      BookstandManager.updateMoreTabIcon(this, settingButton);
      BookstandManager.refreshBookstand(this, settingButton);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // userId is refreshed on every start before any request uses it. Unregistered devices go
      // through guest registration, which calls onAccountReady on success; registered ones go
      // straight to it.
      userId = BookstandManager.getUserId(this);
      updateReceiptButton();
      if (!BookstandManager.isDeviceRegistered(this))
         loginGameService();
      else
         onAccountReady();
   }
}

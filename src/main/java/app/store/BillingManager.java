/*
 * Wraps the Play Billing client for one-time in-app products. The constructor connects and reports
 * connection state through BillingListener, querySkuDetails caches product details, and
 * launchPurchase starts a purchase from that cache. The library then calls onPurchasesUpdated,
 * which reports each purchase and consumes completed ones, and onConsumeResponse reports how each
 * consume went. Every result reaches the caller asynchronously through the single listener given
 * at construction. The cached SkuDetails list is the shared state: launchPurchase and getSkuList
 * see nothing until a query has answered.
 */
package app.store;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.model.Details;
import app.model.ItemEntry;
import app.model.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingManager implements PurchasesUpdatedListener, ConsumeResponseListener {
    /**
     * Receives every billing event. The constructor calls onBillingReady directly, onSkuQueried
     * comes from the details query, and the rest come from Billing library callbacks.
     */
    public interface BillingListener {
        void onBillingReady();
        void onSkuQueried(boolean success, String description);

        void onPurchaseResult(boolean success, String sku, String description, int response);

        void onPurchaseUpdated(boolean success, String sku, String description, BookEntry entry);

        void onConnectionChanged(boolean connected);
    }

    private final BillingListener listener;
    /**
     * Null until the first querySkuDetails response arrives, then replaced wholesale by each later
     * response.
     */
    private List<SkuDetails> skuDetails;
    /**
     * Set to null by dispose, and every method that talks to the library dereferences it, so none
     * of them may run after dispose.
     */
    private BillingClient billingClient;

    public BillingManager(Activity _activity, BillingListener _listener) {
        this.skuDetails = null;

        this.listener = _listener;

        BillingClient.Builder builder = BillingClient.newBuilder(_activity);
        // The Billing library refuses to build a client unless pending purchases are enabled.
        builder.enablePendingPurchases();
        // Routes purchase results to onPurchasesUpdated below.
        builder.setListener(this);
        this.billingClient = builder.build();

        // startConnection returns at once; the outcome arrives later in onBillingSetupFinished, or
        // in onBillingServiceDisconnected if the link drops.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                if(BillingManager.this.listener != null) {
                    BillingManager.this.listener.onConnectionChanged(false);
                }

                AppUtils.logDebug("", "--Billing service disconnect!");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingSetupResult) {
                if(BillingManager.this.listener != null) {
                    // Any non-OK setup code is reported as disconnected, and the actual code is
                    // not passed on.
                    BillingManager.this.listener.onConnectionChanged(billingSetupResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }

                AppUtils.logDebug("", "--Billing service connect!");
            }
        });

        // Fires right after the connection request is made, before setup has finished, so
        // connection state has to come from onConnectionChanged.
        if(_listener != null) {
            _listener.onBillingReady();
        }
    }

    /**
     * Builds the listener's record from the purchase's first SKU, its string form, the purchase
     * itself and its token; the last flag is true only when getPurchaseState() returns 1.
     */
    private BookEntry toPurchaseRecord(Purchase _purchase) {
        BookEntry result = new BookEntry(_purchase.getSkus().get(0), _purchase.toString(), _purchase, _purchase.getPurchaseToken(), _purchase.getPurchaseState() == 1);

        return result;
    }

    /**
     * Looks up a SKU case-insensitively among the names in Catalog.catalog. Null or empty input
     * and an absent name both give false, and null catalog entries are skipped.
     */
    public static boolean isKnownSku(String _sku) {
        boolean result = false;

        if(AppUtils.isNullOrEmpty(_sku)) {
            return false;
        }

        for(KeyValue one : Catalog.catalog) {
            if(one == null) {
                continue;
            }
            if(_sku.equalsIgnoreCase(one.getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onPurchasesUpdated(BillingResult _billingResult, List<Purchase> _purchases) {
        // Returning here also skips consumeToken, so without a listener no purchase is consumed in
        // this callback.
        if(this.listener == null) {
            return;
        }

        int subResult = _billingResult.getResponseCode();
        AppUtils.logDebug("", "--Return buy item(1) : " + subResult);

        // An OK code with a null list falls through to the final else and is reported with the
        // debug message.
        if(subResult == BillingClient.BillingResponseCode.OK && _purchases != null) {
            for(Purchase one : _purchases) {
                if(one == null) {
                    continue;
                }
                AppUtils.logDebug("", String.format(Locale.US,"--Return buy item(2) : %s / %d / %d", one.getSkus(), subResult, one.getPurchaseState()));

                // Purchases that are not yet completed, such as pending ones, are reported as
                // failures with their record and are left unconsumed.
                if(one.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    this.listener.onPurchaseUpdated(false, null, "", toPurchaseRecord(one));
                    continue;
                }
                if(one.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The sku argument is always null here, so callers take the SKU from the
                    // record. Consuming follows the report, and its outcome arrives later in
                    // onConsumeResponse.
                    this.listener.onPurchaseUpdated(true, null, "", toPurchaseRecord(one));
                    consumeToken(one.getPurchaseToken());
                }
            }
        }
        else if(subResult == BillingClient.BillingResponseCode.USER_CANCELED) {
            this.listener.onPurchaseUpdated(false, null, "구매 취소", null);
        }
        else if(subResult == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            this.listener.onPurchaseUpdated(false, null, "비활성화 아이템", null);
        }
        else {
            this.listener.onPurchaseUpdated(false, null, _billingResult.getDebugMessage(), null );
        }
    } // onPurchasesUpdated

    @Override
    public void onConsumeResponse(BillingResult _billingResult, String _purchaseToken) {
        if(this.listener != null) {
            AppUtils.logDebug("", "--End consume : " + _billingResult.getResponseCode());
            boolean result = _billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            // The second argument is null on success and the debug message otherwise, the third is
            // the consumed token, and the raw response code comes last.
            this.listener.onPurchaseResult(result, result ? null : _billingResult.getDebugMessage(), _purchaseToken, _billingResult.getResponseCode());
        }
    }

    /**
     * Needs a finished querySkuDetails. It finds the product by case-insensitive SKU match in the
     * cache and returns false when the cache is empty or has no match. True only means the billing
     * screen was requested; the outcome arrives in onPurchasesUpdated.
     */
    public boolean launchPurchase(Activity _activity, String _productId) {
        if(this.skuDetails == null || this.skuDetails.size() < 1) {
            return false;
        }

        SkuDetails skuDetail = null;

        for(SkuDetails one : this.skuDetails) {
            if(one == null) {
                continue;
            }
            String oneId = one.getSku();
            if(oneId == null || oneId.length() < 1) {
                continue;
            }
            if(oneId.equalsIgnoreCase(_productId)) {
                skuDetail = one;
                break;
            }
        }

        if(skuDetail == null) {
            return false;
        }

        AppUtils.logDebug("", "--Try buy item : " + skuDetail.getSku());

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetail);
        BillingFlowParams flowParam = builder.build();

        this.billingClient.launchBillingFlow(_activity, flowParam);

        return true;
    }

    /**
     * Asks for details of one-time ("inapp") products. A null or empty id list sends no request
     * and triggers no callback.
     */
    public void querySkuDetails(List<String> _productIds) {
        if(_productIds == null || _productIds.size() < 1) {
            return;
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(_productIds);
        builder.setType("inapp");

        this.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult _billingResult, List<SkuDetails> _skuDetailsList) {
                // The cache is overwritten with whatever arrives, even a null list on failure, and
                // launchPurchase and getSkuList then see no products.
                BillingManager.this.skuDetails = _skuDetailsList;
                boolean hasItems = false;

                if(BillingManager.this.skuDetails != null) {
                    if(BillingManager.this.skuDetails.size() > 0) {
                        hasItems = true;
                    }
                }

                if(BillingManager.this.listener != null) {
                    // Success only means at least one detail came back; the response code is not
                    // checked and the description is always null.
                    BillingManager.this.listener.onSkuQueried(hasItems, null);
                }
            }
        });
    }

    /**
     * Uses the Details object's title field as the purchase token.
     */
    public void consumePurchase(Details _purchase) {
        if(_purchase == null) {
            return;
        }

        consumeToken(_purchase.title);
    }

    /**
     * Null or empty tokens are ignored. Otherwise the result comes back to onConsumeResponse,
     * because this class is the consume listener.
     */
    public void consumeToken(String _purchaseToken) {
        if(_purchaseToken == null || _purchaseToken.length() < 1) {
            return;
        }

        AppUtils.logDebug("", "--Try consume : " + _purchaseToken);

        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(_purchaseToken);
        ConsumeParams request = builder.build();

        this.billingClient.consumeAsync(request, this);
    }

    /**
     * After this the instance cannot be used again, and a new BillingManager is needed to
     * reconnect.
     */
    public void dispose(Context _context) {
        if(this.billingClient != null) {
            this.billingClient.endConnection();
        }
        this.billingClient = null;
    }

    /**
     * Returns null, not an empty list, when no details are cached. Each entry carries the SKU and
     * its formatted price string, with 0 and true as the remaining ItemEntry arguments.
     */
    public ArrayList<ItemEntry> getSkuList() {
        ArrayList<ItemEntry> list = null;
        if(this.skuDetails == null || this.skuDetails.size() < 1) {
            return null;
        }

        list = new ArrayList<>();
        for(SkuDetails one : this.skuDetails) {
            if(one == null) {
                continue;
            }
            list.add(new ItemEntry(one.getSku(), one.getPrice(), 0, true));
        }

        return list;
    }
}

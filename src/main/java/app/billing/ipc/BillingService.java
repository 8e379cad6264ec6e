/*
 * Declares ten billing calls on an IInterface so that an implementation can be passed around as a
 * Binder object. BillingProxy implements them by marshalling each call into a parcel, and
 * BillingStub.asInterface returns either a local implementation or such a proxy.
 */
package app.billing.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface BillingService extends IInterface {
    Bundle getSubscriptionDetails(int paramInt, String paramString1, List<String> paramList, String paramString2, String paramString3, String paramString4) throws RemoteException;

    Bundle getBuyIntent(int paramInt, String paramString1, String paramString2, String paramString3, Bundle paramBundle) throws RemoteException;

    Bundle getBuyIntentExtra(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4, Bundle paramBundle) throws RemoteException;

    Bundle getPurchases(int paramInt, String paramString1, String paramString2, Bundle paramBundle) throws RemoteException;

    Bundle getPurchaseHistory(int paramInt, String paramString1, String paramString2, String paramString3) throws RemoteException;

    Bundle getPurchasesWithBundle(int paramInt, String paramString1, String paramString2, Bundle paramBundle) throws RemoteException;

    Bundle getPurchaseExtras(int paramInt, String paramString1, String paramString2, Bundle paramBundle1, Bundle paramBundle2) throws RemoteException;

    /**
     * Only this method and consumePurchase return an int, and the other eight return a Bundle.
     */
    int isBillingSupported(int paramInt, String paramString1, String paramString2) throws RemoteException;

    Bundle getBuyIntentToReplace(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4) throws RemoteException;

    int consumePurchase(int paramInt, String paramString1, String paramString2) throws RemoteException;
}

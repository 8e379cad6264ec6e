/*
 * Client-side proxy that turns each BillingService call into a Binder transaction on a remote
 * IBinder. Every method follows the same sequence: take a request parcel already headed with the
 * interface token, write the arguments in a fixed order, send it under a method-specific
 * transaction code through transactAndRead, then read one result (a Bundle or an int) and recycle
 * the reply. The request parcel is recycled inside transactAndRead, so each method recycles only
 * the reply it gets back.
 */
package app.billing.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public final class BillingProxy extends BinderBase implements BillingService {
    /**
     * Package-private, so instances come from BillingStub.asInterface, which queries the same
     * descriptor string passed here.
     */
    BillingProxy(IBinder paramIBinder) {
        super(paramIBinder, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public final Bundle getSubscriptionDetails(int paramInt, String paramString1, List<String> paramList, String paramString2, String paramString3, String paramString4) throws RemoteException {
        // The write order and transaction code 7 form the contract with the remote side, so
        // reordering the writes or changing the code makes the service read different fields. The
        // leading int is the constant 5 rather than paramInt, the fourth string is the literal
        // "subs", the fifth is null, and paramString3 and paramString4 are not written.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(5);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeStringList(paramList);
        paramParcel2.writeString(paramString2);
        paramParcel2.writeString("subs");
        paramParcel2.writeString(null);
        // transactAndRead has already recycled the request by the time it returns, while the reply
        // belongs to this method and is recycled right after the Bundle is read.
        Parcel paramParcel1 = transactAndRead(7, paramParcel2);
        Bundle paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getBuyIntent(int paramInt, String paramString1, String paramString2, String paramString3, Bundle paramBundle) throws RemoteException {
        // Sends the constant 9 in place of paramInt, then three strings and the Bundle, under
        // transaction code 11.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(9);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        paramParcel2.writeString(paramString3);
        ParcelHelper.writeBundle(paramParcel2, paramBundle);
        Parcel paramParcel1 = transactAndRead(11, paramParcel2);
        paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getBuyIntentExtra(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4, Bundle paramBundle) throws RemoteException {
        // Unlike most methods here, paramInt itself is written; paramString4 is not sent, and a
        // null string fills its slot before the Bundle, on code 8.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(paramInt);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        paramParcel2.writeString(paramString3);
        paramParcel2.writeString(null);
        ParcelHelper.writeBundle(paramParcel2, paramBundle);
        Parcel paramParcel1 = transactAndRead(8, paramParcel2);
        paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getPurchases(int paramInt, String paramString1, String paramString2, Bundle paramBundle) throws RemoteException {
        // Same layout as getPurchasesWithBundle, with leading constant 9 and code 12, so on the
        // wire the two differ only in those two values.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(9);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        ParcelHelper.writeBundle(paramParcel2, paramBundle);
        Parcel paramParcel1 = transactAndRead(12, paramParcel2);
        paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getPurchaseHistory(int paramInt, String paramString1, String paramString2, String paramString3) throws RemoteException {
        // Three strings follow the constant 3 on code 4 and no Bundle is written.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(3);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        paramParcel2.writeString(paramString3);
        Parcel paramParcel1 = transactAndRead(4, paramParcel2);
        Bundle paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getPurchasesWithBundle(int paramInt, String paramString1, String paramString2, Bundle paramBundle) throws RemoteException {
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(3);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        ParcelHelper.writeBundle(paramParcel2, paramBundle);
        Parcel paramParcel1 = transactAndRead(2, paramParcel2);
        paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final Bundle getPurchaseExtras(int paramInt, String paramString1, String paramString2, Bundle paramBundle1, Bundle paramBundle2) throws RemoteException {
        // The two Bundles go back to back with paramBundle1 first, so swapping the writes swaps
        // what the service receives on code 901.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(10);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        ParcelHelper.writeBundle(paramParcel2, paramBundle1);
        ParcelHelper.writeBundle(paramParcel2, paramBundle2);
        Parcel paramParcel1 = transactAndRead(901, paramParcel2);
        paramBundle1 = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle1;
    }

    @Override
    public final int isBillingSupported(int paramInt, String paramString1, String paramString2) throws RemoteException {
        // paramInt is sent unchanged and the variable is then reused to hold the int read from the
        // reply.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(paramInt);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        Parcel paramParcel1 = transactAndRead(1, paramParcel2);
        paramInt = paramParcel1.readInt();
        paramParcel1.recycle();
        return paramInt;
    }

    @Override
    public final Bundle getBuyIntentToReplace(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4) throws RemoteException {
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(3);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        paramParcel2.writeString(paramString3);
        paramParcel2.writeString(null);
        Parcel paramParcel1 = transactAndRead(3, paramParcel2);
        Bundle paramBundle = ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR);
        paramParcel1.recycle();
        return paramBundle;
    }

    @Override
    public final int consumePurchase(int paramInt, String paramString1, String paramString2) throws RemoteException {
        // The reply carries only an int, read once readException inside transactAndRead has found
        // no remote error.
        Parcel paramParcel2 = createRequestParcel();
        paramParcel2.writeInt(3);
        paramParcel2.writeString(paramString1);
        paramParcel2.writeString(paramString2);
        Parcel paramParcel1 = transactAndRead(5, paramParcel2);
        paramInt = paramParcel1.readInt();
        paramParcel1.recycle();
        return paramInt;
    }
}

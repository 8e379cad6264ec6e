/*
 * Holds the remote IBinder and interface descriptor used by proxies and supplies both halves of a
 * call, where createRequestParcel starts a request with the interface token and transactAndRead
 * sends it. Every request must begin with createRequestParcel so the remote side can check the
 * token, and callers must recycle the returned reply.
 */
package app.billing.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderBase implements IInterface {
    private final IBinder binder;

    private final String descriptor;

    protected BinderBase(IBinder paramIBinder, String paramString) {
        this.binder = paramIBinder;
        this.descriptor = "com.android.vending.billing.IInAppBillingService";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    protected final Parcel transactAndRead(int paramInt, Parcel paramParcel) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.binder.transact(paramInt, paramParcel, parcel, 0);
            // readException rethrows, as a RuntimeException, any error the remote side wrote into
            // the reply; the catch recycles the reply before passing it on, and the finally
            // recycles the request on every path.
            parcel.readException();
            return parcel;
        } catch (RuntimeException runtimeException) {
            parcel.recycle();
            throw runtimeException;
        } finally {
            paramParcel.recycle();
        }
    }
}

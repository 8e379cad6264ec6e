/*
 * Converts a raw IBinder into a BillingService: a null binder gives null, a binder whose local
 * interface already implements BillingService is returned directly, and anything else is wrapped
 * in a BillingProxy.
 */
package app.billing.ipc;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BillingStub extends StubBinder implements BillingService {
    public static BillingService asInterface(IBinder paramIBinder) {
        if (paramIBinder == null)
            return null;
        IInterface iInterface = paramIBinder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
        if (iInterface instanceof BillingService)
            return (BillingService) iInterface;
        return new BillingProxy(paramIBinder);
    }
}

package app.billing.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Local side of the billing binder: a Binder that is its own interface. Nothing creates a subclass.
 */
public abstract class StubBinder extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}

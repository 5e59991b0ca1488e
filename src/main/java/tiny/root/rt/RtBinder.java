/*
 * Wraps binders for the root runtime in one class with two modes, chosen by whether a remote
 * binder is given. A local instance behaves as a plain Binder and dispatches to its attached
 * interface. A remote instance reports no local interface and forwards each transaction to the
 * wrapped binder until it is released. Reading a binder back from a parcel always yields a fresh
 * remote wrapper.
 */
package tiny.root.rt;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of the root runtime. A local one (a Stub) answers its own transactions. A remote one
 * stands for a binder read from a parcel or found by name: it has no local interface and hands
 * every transaction on to that binder, so the Stubs' Proxies reach it through parcels.
 */
public class RtBinder extends Binder {

    private final IBinder remote;
    /**
     * volatile, so a release made on one thread is seen by transactions later arriving on binder
     * threads.
     */
    private volatile boolean released;

    public RtBinder() {
        this.remote = null;
    }

    /**
     * A reference to a binder of the other process.
     */
    public RtBinder(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public RtInterface queryLocalInterface(String descriptor) {
        // A remote wrapper must report no local interface, so callers transact on it instead of
        // calling a local object.
        if (remote != null) {
            return null;
        }
        IInterface owner = super.queryLocalInterface(descriptor);
        // An attached owner that is not an RtInterface counts as absent.
        return owner instanceof RtInterface ? (RtInterface) owner : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (remote == null) {
            return super.onTransact(code, data, reply, flags);
        }
        if (released) {
            throw new DeadObjectException();
        }
        return remote.transact(code, data, reply, flags);
    }

    /**
     * Drops a remote reference: later calls through it fail as calls to a dead object.
     */
    public void release() {
        released = true;
    }

    public static void writeStrongBinder(Parcel parcel, RtBinder binder) {
        parcel.writeStrongBinder(binder);
    }

    /**
     * The binder read comes back as a remote reference.
     */
    public static RtBinder readStrongBinder(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        // Each read makes a new wrapper, so releasing one leaves other wrappers of the same binder
        // working.
        return binder != null ? new RtBinder(binder) : null;
    }
}

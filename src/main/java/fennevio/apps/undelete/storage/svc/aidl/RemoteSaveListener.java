/*
 * Binder plumbing for a save callback with a single call, shouldContinue, which passes a
 * transferred count and gets a boolean back. Proxy writes the count, transacts with flag 0, checks
 * the reply for an exception and then reads the answer. Stub decodes the long, runs the local
 * callback and replies with a no-exception marker followed by the answer as one byte. Both sides
 * depend on the shared DESCRIPTOR and on transaction code 1.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface RemoteSaveListener extends SaveCallback, RtInterface {

    abstract class Stub extends RtBinder implements RemoteSaveListener {

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly when it is
            // queried on this binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds an object implementing this
         * interface, that object is returned; otherwise a new Proxy wraps the binder.
         */
        public static RemoteSaveListener asInterface(RtBinder in) {
            if (in == null) {
                return null;
            }
            RtInterface iin = in.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof RemoteSaveListener))) {
                return ((RemoteSaveListener) iin);
            }
            return new Proxy(in);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_shouldContinue:
                    boolean result = shouldContinue(data.readLong());
                    reply.writeNoException();
                    // True is sent as 1 and false as 0, and the proxy reads any nonzero byte as
                    // true.
                    reply.writeByte(((byte) (((result)) ? (byte) 1 : 0)));
                    return true;
            }
        }

        @Override
        public RtBinder asBinder() {
            return this;
        }

        /**
         * Token checked for local lookups and returned on INTERFACE_TRANSACTION; both ends must
         * use the same string.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtSaveListenerRt";
        static final int TRANSACTION_shouldContinue = 1;

        private static class Proxy implements RemoteSaveListener {
            private RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            @Override
            public boolean shouldContinue(long transferred)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The count is the only argument and must be written as a long to match the
                    // stub's readLong.
                    data.writeLong(transferred);
                    remote.transact(TRANSACTION_shouldContinue, data, reply, 0);
                    reply.readException();
                    boolean bool = 0 != reply.readByte();
                    return bool;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}

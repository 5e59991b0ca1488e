/*
 * Binder plumbing for a ReadableSource. Stub decodes incoming transactions and runs them against
 * the local implementation, while Proxy encodes the same calls and reads back the reply. Both
 * sides must agree on the transaction codes and on the parcel order, which for readAt is position,
 * buffer length, offset and size. Buffers never cross by reference: the server fills its own
 * array, and the whole array is copied back into the caller's.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface RemoteDataSource extends ReadableSource, RtInterface {

    abstract class Stub extends RtBinder implements RemoteDataSource {

        public Stub() {
            // Registers this stub under DESCRIPTOR, so asInterface on this binder returns the
            // object itself instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteDataSource asInterface(RtBinder in) {
            if (in == null) {
                return null;
            }
            RtInterface iin = in.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof RemoteDataSource))) {
                return ((RemoteDataSource) iin);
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
                case TRANSACTION_readAt:
                    long position = data.readLong();
                    int length = data.readInt();
                    // A negative length marks a null caller buffer. Otherwise the stub allocates a
                    // fresh array as long as the caller's whole buffer, so offset and length index
                    // into it the same way.
                    byte[] arrayOfByte = length < 0 ? null : new byte[length];
                    // The two readInt calls run left to right, so offset is read before size,
                    // matching the order Proxy.readAt wrote them.
                    int readCount = readAt(position, arrayOfByte, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(readCount);
                    // The full array goes back, not just readCount bytes, so the proxy can copy it
                    // over the caller's buffer unchanged.
                    reply.writeByteArray(arrayOfByte);
                    return true;
                case TRANSACTION_size:
                    long size = size();
                    reply.writeNoException();
                    reply.writeLong(size);
                    return true;
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    return true;
            }
        }

        @Override
        public RtBinder asBinder() {
            return this;
        }

        /**
         * Token written back for INTERFACE_TRANSACTION and used for the local lookup; both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtMediaDataSourceRt";
        static final int TRANSACTION_readAt = 1;
        static final int TRANSACTION_size = 2;
        static final int TRANSACTION_close = 3;

        private static class Proxy implements RemoteDataSource {
            private RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            @Override
            public int readAt(long position, byte[] b, int offset, int size)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeLong(position);
                    // -1 tells the stub to pass a null buffer. Only the length is sent, never the
                    // buffer contents.
                    if (b == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(b.length);
                    }
                    data.writeInt(offset);
                    data.writeInt(size);
                    remote.transact(TRANSACTION_readAt, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // Copies the server's array into b. Parcel.readByteArray needs the lengths to
                    // match, and they do because the stub allocated b.length bytes.
                    reply.readByteArray(b);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long size() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_size, data, reply, 0);
                    reply.readException();
                    long result = reply.readLong();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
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

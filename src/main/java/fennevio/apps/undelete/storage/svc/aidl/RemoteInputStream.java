/*
 * Binder plumbing for a ReadableStream, a sequential stream that also offers skip, seek, reset and
 * an end-of-stream check. Stub.onTransact decodes each of the nine transaction codes and calls the
 * matching local method. After that it writes a no-exception marker and then the result. Proxy
 * mirrors each method: it writes the arguments, transacts with flag 0, and reads the marker and
 * the result in the same order. Unlike RemoteDataSource, readAt here carries no file position,
 * only the buffer length, offset and size. Buffers are sent as a length alone and returned whole,
 * so the caller's array is overwritten by the server's copy.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface RemoteInputStream extends ReadableStream, RtInterface {
    abstract class Stub extends RtBinder implements RemoteInputStream {

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface hand back this object rather than wrap
            // it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds an object implementing this
         * interface, that object is returned; otherwise a new Proxy wraps the binder.
         */
        public static RemoteInputStream asInterface(RtBinder in) {
            if (in == null) {
                return null;
            }
            RtInterface iin = in.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof RemoteInputStream))) {
                return ((RemoteInputStream) iin);
            }
            return new Proxy(in);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                default:
                    // Codes not listed here are handed to RtBinder.onTransact, which decides the
                    // result.
                    return super.onTransact(code, data, reply, flags);
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_available:
                    int available = available();
                    reply.writeNoException();
                    reply.writeInt(available);
                    return true;
                case TRANSACTION_read:
                    int readLength = data.readInt();
                    // A negative length is the proxy's null-buffer marker. Otherwise the server
                    // reads into a fresh array with the length of the caller's buffer.
                    byte[] readBuffer = readLength < 0 ? null : new byte[readLength];
                    int readCount = read(readBuffer);
                    reply.writeNoException();
                    reply.writeInt(readCount);
                    // The whole array is returned, including bytes past readCount, because the
                    // proxy copies it back over the full caller buffer.
                    reply.writeByteArray(readBuffer);
                    return true;
                case TRANSACTION_readAt:
                    int readAtLength = data.readInt();
                    byte[] readAtBuffer = readAtLength < 0 ? null : new byte[readAtLength];
                    // Offset is read before size, in the same order Proxy.readAt writes them after
                    // the length.
                    int readAtCount = readAt(readAtBuffer, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(readAtCount);
                    reply.writeByteArray(readAtBuffer);
                    return true;
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_skip:
                    long skipped = skip(data.readLong());
                    reply.writeNoException();
                    reply.writeLong(skipped);
                    return true;
                case TRANSACTION_getFlags:
                    int streamFlags = getFlags();
                    reply.writeNoException();
                    reply.writeInt(streamFlags);
                    return true;
                case TRANSACTION_seek:
                    // The position arrives as an int, matching the writeInt in Proxy.seek.
                    seek(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reset:
                    reset();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isEof:
                    boolean bool = isEof();
                    reply.writeNoException();
                    // Booleans travel as one byte, 1 for true and 0 for false. Proxy.isEof treats
                    // any nonzero byte as true.
                    reply.writeByte(((byte) (((bool)) ? (byte) 1 : 0)));
                    return true;
            }
        }

        @Override
        public RtBinder asBinder() {
            return this;
        }

        /**
         * Interface token answered on INTERFACE_TRANSACTION and used for the local lookup; client
         * and server must share it.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtInputStreamRt";
        /**
         * The codes are positional contracts. Each value must match between Stub.onTransact and
         * Proxy, and renumbering one side alone sends calls to the wrong handler.
         */
        static final int TRANSACTION_available = 1;
        static final int TRANSACTION_read = 2;
        static final int TRANSACTION_readAt = 3;
        static final int TRANSACTION_close = 4;
        static final int TRANSACTION_skip = 5;
        static final int TRANSACTION_getFlags = 6;
        static final int TRANSACTION_seek = 7;
        static final int TRANSACTION_reset = 8;
        static final int TRANSACTION_isEof = 9;

        /**
         * Each method obtains a data parcel and a reply parcel, transacts with flag 0 and recycles
         * both in finally. The parcels therefore return to the pool even when transact or
         * readException throws.
         */
        private static class Proxy implements RemoteInputStream {
            private RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            @Override
            public int available() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_available, data, reply, 0);
                    // readException rethrows any exception recorded in the reply, so the result is
                    // only read after a clean marker.
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int read(byte[] b) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Only the length goes out. -1 stands for a null buffer and makes the stub
                    // call read with null.
                    if (b == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(b.length);
                    }
                    remote.transact(TRANSACTION_read, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // Overwrites b with the server's array. The lengths match because the stub
                    // allocated exactly b.length bytes.
                    reply.readByteArray(b);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int readAt(byte[] b, int offset, int size)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    if (b == null) {
                        // Same null marker as read. Offset and size follow the length in that
                        // order.
                        data.writeInt(-1);
                    } else {
                        data.writeInt(b.length);
                    }
                    data.writeInt(offset);
                    data.writeInt(size);
                    remote.transact(TRANSACTION_readAt, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    // Every element of b is replaced, not only the slice from offset to offset
                    // plus size.
                    reply.readByteArray(b);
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

            @Override
            public long skip(long num) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The count travels as a long, and the result is the long returned by the
                    // server's skip.
                    data.writeLong(num);
                    remote.transact(TRANSACTION_skip, data, reply, 0);
                    reply.readException();
                    long result = reply.readLong();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getFlags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getFlags, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seek(int offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Sent as an int, so the stub's readInt picks it up unchanged.
                    data.writeInt(offset);
                    remote.transact(TRANSACTION_seek, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEof() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_isEof, data, reply, 0);
                    reply.readException();
                    // Any nonzero byte counts as true, which matches the stub's 1 or 0 encoding.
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

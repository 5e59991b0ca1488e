package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

/**
 * Binder form of StorageInfo, the remote cursor a QueryService answers a query with. The
 * transaction codes follow the order of StorageInfo's methods.
 */
public interface IDatabaseCursor extends StorageInfo {

    abstract class Stub extends RtBinder implements IDatabaseCursor {
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtDatabaseCursorRt";
        static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getBlob = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDouble = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getFlags = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getIntAt = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLong = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getTypeAt = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_hasStorage = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getStringAt = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isRemovable = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_isOpen = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_isReadOnly = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isValidAt = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isMounted = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_isFlagSet = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_isCorrupt = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_isBusy = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_isAvailable = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_refresh = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getNameById = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getIdByName = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getAllNames = IBinder.FIRST_CALL_TRANSACTION + 24;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static StorageInfo asInterface(RtBinder b) {
            if (b == null) {
                return null;
            }
            RtInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof StorageInfo) {
                return (StorageInfo) iin;
            }
            return new Proxy(b);
        }

        @Override
        public RtBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // each result is taken before the exception header is written
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCount:
                    return answer(reply, getCount());
                case TRANSACTION_getBlob:
                    return answer(reply, getBlob(data.readInt()));
                case TRANSACTION_getDouble:
                    return answer(reply, getDouble(data.readInt()));
                case TRANSACTION_getFlags:
                    return answer(reply, getFlags());
                case TRANSACTION_getVersion:
                    return answer(reply, getVersion());
                case TRANSACTION_getIntAt:
                    return answer(reply, getIntAt(data.readInt()));
                case TRANSACTION_getLong:
                    return answer(reply, getLong(data.readInt()));
                case TRANSACTION_isEnabled:
                    return answer(reply, isEnabled());
                case TRANSACTION_getTypeAt:
                    return answer(reply, getTypeAt(data.readInt()));
                case TRANSACTION_hasStorage:
                    return answer(reply, hasStorage());
                case TRANSACTION_getStringAt:
                    return answer(reply, getStringAt(data.readInt()));
                case TRANSACTION_isReady:
                    return answer(reply, isReady());
                case TRANSACTION_isRemovable:
                    return answer(reply, isRemovable());
                case TRANSACTION_isOpen:
                    return answer(reply, isOpen(data.readInt()));
                case TRANSACTION_isReadOnly:
                    return answer(reply, isReadOnly());
                case TRANSACTION_isValidAt:
                    return answer(reply, isValidAt(data.readInt()));
                case TRANSACTION_isMounted:
                    return answer(reply, isMounted());
                case TRANSACTION_isFlagSet:
                    return answer(reply, isFlagSet(data.readInt()));
                case TRANSACTION_isCorrupt:
                    return answer(reply, isCorrupt());
                case TRANSACTION_isBusy:
                    return answer(reply, isBusy());
                case TRANSACTION_isAvailable:
                    return answer(reply, isAvailable());
                case TRANSACTION_refresh:
                    refresh();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getNameById:
                    return answer(reply, getNameById(data.readInt()));
                case TRANSACTION_getIdByName:
                    return answer(reply, getIdByName(data.readString()));
                case TRANSACTION_getAllNames:
                    return answer(reply, getAllNames());
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static boolean answer(Parcel reply, int value) {
            reply.writeNoException();
            reply.writeInt(value);
            return true;
        }

        private static boolean answer(Parcel reply, long value) {
            reply.writeNoException();
            reply.writeLong(value);
            return true;
        }

        private static boolean answer(Parcel reply, double value) {
            reply.writeNoException();
            reply.writeDouble(value);
            return true;
        }

        private static boolean answer(Parcel reply, boolean value) {
            reply.writeNoException();
            reply.writeByte((byte) (value ? 1 : 0));
            return true;
        }

        private static boolean answer(Parcel reply, String value) {
            reply.writeNoException();
            reply.writeString(value);
            return true;
        }

        private static boolean answer(Parcel reply, byte[] value) {
            reply.writeNoException();
            reply.writeByteArray(value);
            return true;
        }

        private static boolean answer(Parcel reply, String[] value) {
            reply.writeNoException();
            reply.writeStringArray(value);
            return true;
        }

        private static class Proxy implements IDatabaseCursor {
            private final RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            /**
             * Sends data (recycled here) and returns the reply, read past its exception header;
             * the caller recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getCount, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public byte[] getBlob(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getBlob, data);
                try {
                    return r.createByteArray();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public double getDouble(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getDouble, data);
                try {
                    return r.readDouble();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getFlags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getFlags, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getVersion, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getIntAt(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(index);
                Parcel r = call(TRANSACTION_getIntAt, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public long getLong(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getLong, data);
                try {
                    return r.readLong();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isEnabled, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getTypeAt(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getTypeAt, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean hasStorage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_hasStorage, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public String getStringAt(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getStringAt, data);
                try {
                    return r.readString();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isReady, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isRemovable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isRemovable, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isOpen(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(index);
                Parcel r = call(TRANSACTION_isOpen, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isReadOnly() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isReadOnly, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isValidAt(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(index);
                Parcel r = call(TRANSACTION_isValidAt, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isMounted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isMounted, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isFlagSet(int flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(flag);
                Parcel r = call(TRANSACTION_isFlagSet, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isCorrupt() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isCorrupt, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isBusy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isBusy, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isAvailable, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public void refresh() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_refresh, data);
                r.recycle();
            }

            @Override
            public String getNameById(int pos) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(pos);
                Parcel r = call(TRANSACTION_getNameById, data);
                try {
                    return r.readString();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getIdByName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeString(name);
                Parcel r = call(TRANSACTION_getIdByName, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public String[] getAllNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getAllNames, data);
                try {
                    return r.createStringArray();
                } finally {
                    r.recycle();
                }
            }
        }
    }
}

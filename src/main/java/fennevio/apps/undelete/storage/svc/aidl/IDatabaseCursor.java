/*
 * Carries DatabaseCursor calls over a binder, so a cursor held by one side can be moved and read
 * from the other. A caller-side Proxy sends one transaction per method, carrying at most one int
 * or string argument, and reads back one typed result. The serving Stub reads that argument, calls
 * its own cursor method and writes the result through an answer overload chosen by type. The Proxy
 * methods share a call helper that owns the request parcel and hands the reply on. Each cursor
 * operation is a separate round trip, so walking 100 rows with moveToNext and reading 3 columns
 * per row costs about 100 × (3 + 1) = 400 transactions.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

/**
 * Binder form of DatabaseCursor, the remote cursor a QueryService answers a query with. The
 * transaction codes follow the order of DatabaseCursor's methods.
 */
public interface IDatabaseCursor extends DatabaseCursor {

    /**
     * Serving side: a subclass implements the DatabaseCursor methods, and this class maps incoming
     * codes onto them.
     */
    abstract class Stub extends RtBinder implements IDatabaseCursor {
        /**
         * Token written back for INTERFACE_TRANSACTION and used as the key for the local lookup in
         * asInterface; it must be identical on both ends.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtDatabaseCursorRt";
        /**
         * Consecutive offsets from FIRST_CALL_TRANSACTION, shared by Stub and Proxy. Reordering or
         * inserting entries changes what a number selects: after an insertion before getString, a
         * peer still sending +10 for getString would reach the inserted method.
         */
        static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getBlob = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDouble = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPosition = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getColumnCount = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getInt = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLong = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isAfterLast = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getType = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isBeforeFirst = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isFirst = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isLast = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_moveToPosition = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_moveToFirst = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isNull = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_moveToLast = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_move = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_moveToNext = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_moveToPrevious = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_isClosed = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getColumnName = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getColumnIndex = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getColumnNames = IBinder.FIRST_CALL_TRANSACTION + 24;

        /**
         * Attaches this object under DESCRIPTOR, the key asInterface passes to
         * queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local object under DESCRIPTOR that already implements
         * DatabaseCursor is returned as is, so its callers skip parceling; any other binder is
         * wrapped in a Proxy.
         */
        public static DatabaseCursor asInterface(RtBinder b) {
            if (b == null) {
                return null;
            }
            RtInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof DatabaseCursor) {
                return (DatabaseCursor) iin;
            }
            return new Proxy(b);
        }

        /**
         * The Stub is itself the binder; Proxy returns the remote binder instead.
         */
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
                // Overload resolution picks the answer method from the cursor method's declared
                // return type: getCount's int goes out through writeInt, and the Proxy reads it
                // with readInt. Changing a return type silently changes the wire format, and the
                // matching Proxy read must change with it.
                case TRANSACTION_getCount:
                    return answer(reply, getCount());
                // Column-indexed calls carry the index as one int, read from data before the
                // cursor method runs.
                case TRANSACTION_getBlob:
                    return answer(reply, getBlob(data.readInt()));
                case TRANSACTION_getDouble:
                    return answer(reply, getDouble(data.readInt()));
                case TRANSACTION_getPosition:
                    return answer(reply, getPosition());
                case TRANSACTION_getColumnCount:
                    return answer(reply, getColumnCount());
                case TRANSACTION_getInt:
                    return answer(reply, getInt(data.readInt()));
                case TRANSACTION_getLong:
                    return answer(reply, getLong(data.readInt()));
                case TRANSACTION_isAfterLast:
                    return answer(reply, isAfterLast());
                case TRANSACTION_getType:
                    return answer(reply, getType(data.readInt()));
                case TRANSACTION_isBeforeFirst:
                    return answer(reply, isBeforeFirst());
                case TRANSACTION_getString:
                    return answer(reply, getString(data.readInt()));
                case TRANSACTION_isFirst:
                    return answer(reply, isFirst());
                case TRANSACTION_isLast:
                    return answer(reply, isLast());
                case TRANSACTION_moveToPosition:
                    return answer(reply, moveToPosition(data.readInt()));
                case TRANSACTION_moveToFirst:
                    return answer(reply, moveToFirst());
                case TRANSACTION_isNull:
                    return answer(reply, isNull(data.readInt()));
                case TRANSACTION_moveToLast:
                    return answer(reply, moveToLast());
                case TRANSACTION_move:
                    return answer(reply, move(data.readInt()));
                case TRANSACTION_moveToNext:
                    return answer(reply, moveToNext());
                case TRANSACTION_moveToPrevious:
                    return answer(reply, moveToPrevious());
                case TRANSACTION_isClosed:
                    return answer(reply, isClosed());
                // close has no result, so only the no-exception header is written and the Proxy
                // reads nothing further.
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getColumnName:
                    return answer(reply, getColumnName(data.readInt()));
                // getColumnIndex is the only call whose argument is a string rather than an int.
                case TRANSACTION_getColumnIndex:
                    return answer(reply, getColumnIndex(data.readString()));
                case TRANSACTION_getColumnNames:
                    return answer(reply, getColumnNames());
                // Codes outside the table are left to RtBinder's own onTransact.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Every answer overload writes the no-exception header first and the value after it, which
         * matches the Proxy calling readException before it reads the value. Each returns true, so
         * onTransact can return its result directly.
         */
        private static boolean answer(Parcel reply, int value) {
            reply.writeNoException();
            reply.writeInt(value);
            return true;
        }

        /**
         * A long goes out as 64 bits; getLong on the Proxy reads it with readLong.
         */
        private static boolean answer(Parcel reply, long value) {
            reply.writeNoException();
            reply.writeLong(value);
            return true;
        }

        /**
         * Doubles go out with writeDouble and are read back with readDouble in getDouble.
         */
        private static boolean answer(Parcel reply, double value) {
            reply.writeNoException();
            reply.writeDouble(value);
            return true;
        }

        /**
         * Booleans are a single byte, 1 or 0; the Proxy counts any nonzero byte as true.
         */
        private static boolean answer(Parcel reply, boolean value) {
            reply.writeNoException();
            reply.writeByte((byte) (value ? 1 : 0));
            return true;
        }

        /**
         * writeString carries null as well, so a null string or column name reaches the caller as
         * null.
         */
        private static boolean answer(Parcel reply, String value) {
            reply.writeNoException();
            reply.writeString(value);
            return true;
        }

        /**
         * A null array is written with a length of -1, which createByteArray on the Proxy turns
         * back into null, so a null blob stays null.
         */
        private static boolean answer(Parcel reply, byte[] value) {
            reply.writeNoException();
            reply.writeByteArray(value);
            return true;
        }

        /**
         * The same length convention applies to string arrays: a null column-name array comes back
         * as null from createStringArray.
         */
        private static boolean answer(Parcel reply, String[] value) {
            reply.writeNoException();
            reply.writeStringArray(value);
            return true;
        }

        /**
         * Caller side. Each method writes its argument, if any, into a fresh data parcel and
         * passes it to call. It then reads one value from the reply and recycles the reply in
         * finally.
         */
        private static class Proxy implements IDatabaseCursor {
            /**
             * Binder of the serving Stub; every transaction goes to it.
             */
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
                // The reply is obtained here, but on success its ownership passes to the caller,
                // which is why it is not recycled in finally.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 request a two-way call, so the reply is expected back from transact.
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
                // The data parcel is passed even when no argument is written. call always recycles
                // it, so the method must not use it afterwards.
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getCount, data);
                try {
                    // call has already consumed the exception header, so the first read is the
                    // result itself.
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
                    // createByteArray builds a new array of the length sent, or returns null when
                    // the Stub answered with a null blob.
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
            public int getPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getPosition, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getColumnCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getColumnCount, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getInt(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(index);
                Parcel r = call(TRANSACTION_getInt, data);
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
            public boolean isAfterLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isAfterLast, data);
                try {
                    // A nonzero byte means true; the same read is used for every boolean method
                    // below.
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getType(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getType, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isBeforeFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isBeforeFirst, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public String getString(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(columnIndex);
                Parcel r = call(TRANSACTION_getString, data);
                try {
                    return r.readString();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isFirst, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isLast, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean moveToPosition(int position) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(position);
                // The position travels as one int; whether the move succeeded comes back as the
                // boolean byte.
                Parcel r = call(TRANSACTION_moveToPosition, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean moveToFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_moveToFirst, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isNull(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(index);
                Parcel r = call(TRANSACTION_isNull, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean moveToLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_moveToLast, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean move(int offset) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(offset);
                Parcel r = call(TRANSACTION_move, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean moveToNext() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_moveToNext, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean moveToPrevious() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_moveToPrevious, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public boolean isClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_isClosed, data);
                try {
                    return r.readByte() != 0;
                } finally {
                    r.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_close, data);
                // There is no result to read, so the reply is recycled at once; if call throws, it
                // has already recycled the reply itself.
                r.recycle();
            }

            @Override
            public String getColumnName(int pos) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInt(pos);
                Parcel r = call(TRANSACTION_getColumnName, data);
                try {
                    return r.readString();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public int getColumnIndex(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                // writeString accepts null, so a null name is sent as null rather than failing
                // here.
                data.writeString(name);
                Parcel r = call(TRANSACTION_getColumnIndex, data);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public String[] getColumnNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel r = call(TRANSACTION_getColumnNames, data);
                try {
                    // createStringArray returns null when the Stub wrote a null array.
                    return r.createStringArray();
                } finally {
                    r.recycle();
                }
            }
        }
    }
}

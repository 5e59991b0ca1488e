/*
 * Binder plumbing for scan callbacks: status and progress messages, single found files, and
 * batches of inode numbers with a depth. Unlike RemoteSaveListener, Proxy sends every call with
 * FLAG_ONEWAY and a null reply parcel. Stub's handlers return true without writing any reply, not
 * even the no-exception marker. A FileObject argument travels behind a presence flag: 1 followed
 * by the object's own parcel form, or 0 for null. The stub reads fields by position, so the write
 * order in each Proxy method must match the read order in onTransact.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface RemoteScanListener extends ScanCallback, RtInterface {

    abstract class Stub extends RtBinder implements RemoteScanListener {

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly when it is
            // queried on this binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the attached local object when one implementing this
         * interface is found, and a new Proxy otherwise.
         */
        public static RemoteScanListener asInterface(RtBinder in) {
            if (in == null) {
                return null;
            }
            RtInterface iin = in.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof RemoteScanListener))) {
                return ((RemoteScanListener) iin);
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
                case TRANSACTION_onStatus:
                    // Arguments are read in the order Proxy wrote them, code first and then the
                    // message. Nothing is written to reply because the call is one-way.
                    this.onStatus(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_onProgress:
                    // Same layout as onStatus: the int progress value first, then the message.
                    this.onProgress(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_onFound:
                    FileObject foundFile;
                    // A nonzero flag means a FileObject follows and is rebuilt through its
                    // CREATOR. Zero means the sender passed null and no object data follows.
                    if (data.readInt() != 0) {
                        foundFile = FileObject.CREATOR.createFromParcel(data);
                    } else {
                        foundFile = null;
                    }
                    this.onFound(foundFile);
                    return true;
                case TRANSACTION_onBatch:
                    FileObject batchFile;
                    if (data.readInt() != 0) {
                        batchFile = FileObject.CREATOR.createFromParcel(data);
                    } else {
                        batchFile = null;
                    }
                    // Java evaluates arguments left to right, so flags, the inode array and depth
                    // are read in the order Proxy.onBatch wrote them after the file.
                    this.onBatch(batchFile, data.readInt(), data.createLongArray(),
                            data.readInt());
                    return true;
                case TRANSACTION_onBatchDone:
                    FileObject parent;
                    if (data.readInt() != 0) {
                        parent = FileObject.CREATOR.createFromParcel(data);
                    } else {
                        parent = null;
                    }
                    // Same layout as onBatch, with total taking the place of flags.
                    this.onBatchDone(parent, data.readInt(), data.createLongArray(),
                            data.readInt());
                    return true;
            }
        }

        @Override
        public RtBinder asBinder() {
            return this;
        }

        /**
         * Token returned on INTERFACE_TRANSACTION and used for local lookups; client and server
         * must share it.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtScanListenerRt";
        static final int TRANSACTION_onStatus = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onFound = 3;
        static final int TRANSACTION_onBatch = 4;
        static final int TRANSACTION_onBatchDone = 5;

        // All calls are one-way (flag 1) and expect no reply.
        private static class Proxy implements RemoteScanListener {
            private RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            @Override
            public void onStatus(int code, String msg) throws RemoteException {
                // Only a data parcel is obtained, since a one-way call has no reply to read or
                // recycle.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInt(code);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int progress, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInt(progress);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFound(FileObject file) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    if (file != null) {
                        // The presence flag comes first so the stub can decide whether to call
                        // CREATOR before reading the object's fields.
                        data.writeInt(1);
                        file.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onFound, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onBatch(FileObject file, int flags, long[] inodes, int depth) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    if (file != null) {
                        data.writeInt(1);
                        file.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    // writeLongArray records the array length, or a null marker, so that
                    // createLongArray on the stub side can rebuild the array.
                    data.writeLongArray(inodes);
                    data.writeInt(depth);
                    remote.transact(TRANSACTION_onBatch, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onBatchDone(FileObject parent, int total, long[] inodes, int depth) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    if (parent != null) {
                        data.writeInt(1);
                        // Written exactly as in onBatch, so the stub's onBatchDone case can reuse
                        // the same presence-flag read.
                        parent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(total);
                    data.writeLongArray(inodes);
                    data.writeInt(depth);
                    remote.transact(TRANSACTION_onBatchDone, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}

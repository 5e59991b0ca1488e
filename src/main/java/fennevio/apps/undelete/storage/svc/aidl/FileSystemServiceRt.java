/*
 * Carries FileSystemService calls across a binder. A caller-side Proxy packs each call's arguments
 * into a Parcel and transacts with a numbered code. The FileSystemHolderStub on the serving side
 * unpacks them in onTransact, runs its own implementation and writes the result back. For every
 * code both sides must write and read the same fields in the same order, so a change to one
 * method's packing has to be mirrored in the other class. Every call is two-way: the proxy waits
 * for the reply and rethrows any exception recorded in its header. Booleans travel as a single
 * byte.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

/**
 * Binder form of FileSystemService. Listeners travel as binders, files and volumes as a presence
 * flag and their parcel, and readBlock's buffer comes back filled.
 */
public interface FileSystemServiceRt extends FileSystemService {

    /**
     * Serving side: a subclass supplies the FileSystemServiceRt methods, and this class turns
     * incoming transactions into calls on them.
     */
    abstract class FileSystemHolderStub extends RtBinder implements FileSystemServiceRt {
        /**
         * Interface token written back for INTERFACE_TRANSACTION and used as the key for the local
         * lookup in asInterface; both ends of a connection must use the identical string.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtFileSystemRt";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, one per method, and Proxy and
         * onTransact share these constants. Adding a method at the end keeps existing codes.
         * Inserting one in the middle shifts every later code: a new entry placed before readBlock
         * would move readBlock from +7 to +8, and a peer still sending +7 would reach the new
         * method.
         */
        static final int TRANSACTION_performFastScan = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_performDeepScan = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_abortFastScan = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_abortDeepScan = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pauseScan = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resumeScan = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_readBlock = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_writeBlock = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isBlockAllocated = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isWriteable = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getBlocksCount = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getBlockSize = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_canPossiblyWrite = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_saveFile = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_mount = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getMountPoint = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_flush = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 19;

        /**
         * Attaches this object under DESCRIPTOR, the key asInterface later passes to
         * queryLocalInterface.
         */
        public FileSystemHolderStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. An object that queryLocalInterface finds under
         * DESCRIPTOR and that already implements FileSystemService is returned as is, so its calls
         * skip parceling. Any other binder is wrapped in a Proxy that sends every call as a
         * transaction.
         */
        public static FileSystemService asInterface(RtBinder b) {
            if (b == null) {
                return null;
            }
            RtInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof FileSystemService) {
                return (FileSystemService) iin;
            }
            return new Proxy(b);
        }

        /**
         * The stub is itself the binder that receives transactions, so it returns itself; Proxy
         * returns the remote binder it wraps instead.
         */
        @Override
        public RtBinder asBinder() {
            return this;
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method wrote them,
         * calls the implementation, writes the no-exception header and then the result. Returning
         * true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_performFastScan: {
                    // The listener arrives as the binder the proxy wrote, which is null when the
                    // caller passed no listener. RemoteScanListener.Stub.asInterface turns it back
                    // into a ScanCallback.
                    final ScanCallback listener = RemoteScanListener.Stub.asInterface(RtBinder.readStrongBinder(data));
                    this.performFastScan(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_performDeepScan: {
                    final ScanCallback listener = RemoteScanListener.Stub.asInterface(RtBinder.readStrongBinder(data));
                    // Reads follow the proxy's write order: binder, scan mode, then the ordinals.
                    // createIntArray gives null when the proxy wrote a null array.
                    final int scanMode = data.readInt();
                    final int[] typeOrdinals = data.createIntArray();
                    this.performDeepScan(listener, scanMode, typeOrdinals);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abortFastScan: {
                    this.abortFastScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_abortDeepScan: {
                    this.abortDeepScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseScan: {
                    this.pauseScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeScan: {
                    this.resumeScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPaused: {
                    // Written as byte 1 or 0; the proxy counts any nonzero byte as true.
                    final boolean _result = this.isPaused();
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_readBlock: {
                    // Only the buffer's length crosses the wire, not its bytes. The proxy sends -1
                    // for a null buffer, which becomes null here. Any other length gets a fresh
                    // zeroed array for the implementation to fill; for example, 4096 yields a
                    // 4096-byte array that is sent back whole.
                    final long address = data.readLong();
                    final int length = data.readInt();
                    final byte[] buffer = length < 0 ? null : new byte[length];
                    final boolean _result = this.readBlock(address, buffer);
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    // The array follows the result byte, matching the proxy's read order. A null
                    // buffer goes out as a null array, and the proxy does not read it because its
                    // own buffer was null.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case TRANSACTION_writeBlock: {
                    final long address = data.readLong();
                    // Unlike readBlock, the whole buffer is sent here; createByteArray yields null
                    // if the proxy wrote a null array.
                    final byte[] buffer = data.createByteArray();
                    final boolean _result = this.writeBlock(address, buffer);
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isBlockAllocated: {
                    final long address = data.readLong();
                    final boolean _result = this.isBlockAllocated(address);
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isWriteable: {
                    final boolean _result = this.isWriteable();
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getBlocksCount: {
                    final long _result = this.getBlocksCount();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getBlockSize: {
                    final int _result = this.getBlockSize();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getVolume: {
                    final StorageVolume _result = this.getVolume();
                    reply.writeNoException();
                    // A leading 1 or 0 tells the proxy whether a StorageVolume parcel follows, so
                    // a null volume is carried as the 0 alone. PARCELABLE_WRITE_RETURN_VALUE tells
                    // writeToParcel that the object is a return value.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_canPossiblyWrite: {
                    final String path = data.readString();
                    final boolean _result = this.canPossiblyWrite(path);
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_saveFile: {
                    // Mirrors the proxy's presence flag. A nonzero int means a FileObject parcel
                    // follows and its CREATOR rebuilds it; zero means null and nothing follows.
                    // The path and the listener binder must be read after it because they were
                    // written after it.
                    final FileObject fileObject = data.readInt() != 0 ? FileObject.CREATOR.createFromParcel(data) : null;
                    final String pathToSave = data.readString();
                    final SaveCallback listener = RemoteSaveListener.Stub.asInterface(RtBinder.readStrongBinder(data));
                    final boolean _result = this.saveFile(fileObject, pathToSave, listener);
                    reply.writeNoException();
                    reply.writeByte((byte) (_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_mount: {
                    // Five fields in the proxy's order: the filesystem string, the mount point,
                    // then the readOnly, credentialsType and handle ints. Swapping two of these
                    // ints would go unnoticed, since all three share a type.
                    final String fs = data.readString();
                    final String mountPoint = data.readString();
                    final int readOnly = data.readInt();
                    final int credentialsType = data.readInt();
                    final int handle = data.readInt();
                    this.mount(fs, mountPoint, readOnly, credentialsType, handle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMountPoint: {
                    final String _result = this.getMountPoint();
                    reply.writeNoException();
                    // writeString carries null as well, so a null mount point reaches the caller
                    // as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_flush: {
                    this.flush();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_close: {
                    this.close();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to RtBinder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller side. Each method obtains a request parcel and a reply parcel, writes its
         * arguments in the order onTransact reads them and transacts with flags 0. It recycles
         * both parcels in finally, whether or not the call threw.
         */
        private static class Proxy implements FileSystemServiceRt {
            /**
             * Binder of the serving stub; every transaction goes through it, and asBinder hands it
             * back.
             */
            private final RtBinder remote;

            Proxy(RtBinder remote) {
                this.remote = remote;
            }

            @Override
            public RtBinder asBinder() {
                return remote;
            }

            @Override
            public void performFastScan(ScanCallback listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // A null listener is sent as a null binder. Otherwise its binder is sent so
                    // that the serving side can call back into it.
                    RtBinder.writeStrongBinder(data, listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_performFastScan, data, reply, 0);
                    // Rethrows any exception the serving side recorded in the reply header; when
                    // none was recorded, the reply is left at the start of the result.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void performDeepScan(ScanCallback listener, int scanMode, int[] typeOrdinals) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    RtBinder.writeStrongBinder(data, listener != null ? listener.asBinder() : null);
                    data.writeInt(scanMode);
                    // writeIntArray writes a length and then the elements, or a length of -1 for a
                    // null array, which createIntArray on the stub side turns back into null.
                    data.writeIntArray(typeOrdinals);
                    remote.transact(TRANSACTION_performDeepScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void abortFastScan() throws RemoteException {
                // Calls without arguments still obtain and send an empty data parcel; the
                // transaction code alone selects the method.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_abortFastScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void abortDeepScan() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_abortDeepScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseScan() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_pauseScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeScan() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_resumeScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPaused() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_isPaused, data, reply, 0);
                    reply.readException();
                    // Reads the single result byte that follows the exception header; any nonzero
                    // value counts as true.
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean readBlock(long address, byte[] buffer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeLong(address);
                    // Sends only the buffer's length, or -1 for null, so the stub can allocate a
                    // same-sized array without the caller's bytes crossing the wire.
                    data.writeInt(buffer != null ? buffer.length : -1);
                    remote.transact(TRANSACTION_readBlock, data, reply, 0);
                    reply.readException();
                    // The result byte comes before the array in the reply, so it must be read
                    // first.
                    final boolean _result = reply.readByte() != 0;
                    if (buffer != null) {
                        // Copies the returned bytes into the caller's own array, so the data is
                        // delivered through the argument. readByteArray needs the incoming length
                        // to equal buffer.length, and it does, because the stub allocated exactly
                        // the length sent.
                        reply.readByteArray(buffer);
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean writeBlock(long address, byte[] buffer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeLong(address);
                    // Sends the full buffer contents, or a length of -1 if the buffer is null.
                    data.writeByteArray(buffer);
                    remote.transact(TRANSACTION_writeBlock, data, reply, 0);
                    reply.readException();
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBlockAllocated(long address) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeLong(address);
                    remote.transact(TRANSACTION_isBlockAllocated, data, reply, 0);
                    reply.readException();
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isWriteable() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_isWriteable, data, reply, 0);
                    reply.readException();
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getBlocksCount() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getBlocksCount, data, reply, 0);
                    reply.readException();
                    // The count travels as a 64-bit long, while getBlockSize below uses an int;
                    // each read must match the stub's writeLong or writeInt.
                    final long _result = reply.readLong();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getBlockSize() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getBlockSize, data, reply, 0);
                    reply.readException();
                    final int _result = reply.readInt();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public StorageVolume getVolume() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getVolume, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag first. Zero means the stub had no volume and null is
                    // returned; otherwise StorageVolume.CREATOR rebuilds the volume from the rest
                    // of the reply.
                    final StorageVolume _result = reply.readInt() != 0 ? StorageVolume.CREATOR.createFromParcel(reply) : null;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean canPossiblyWrite(String path) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeString(path);
                    remote.transact(TRANSACTION_canPossiblyWrite, data, reply, 0);
                    reply.readException();
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean saveFile(FileObject fileObject, String pathToSave, SaveCallback listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Writes 1 followed by the file's parcel, or 0 alone for null; the stub checks
                    // the flag before calling FileObject.CREATOR. The flags are 0 here because the
                    // object is an argument, not a return value.
                    if (fileObject != null) {
                        data.writeInt(1);
                        fileObject.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The path and then the listener binder follow the file, the order in which
                    // onTransact reads them.
                    data.writeString(pathToSave);
                    RtBinder.writeStrongBinder(data, listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_saveFile, data, reply, 0);
                    reply.readException();
                    final boolean _result = reply.readByte() != 0;
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void mount(String fs, String mountPoint, int readOnly, int credentialsType, int handle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Order must match onTransact's reads: fs, mountPoint, readOnly,
                    // credentialsType, handle.
                    data.writeString(fs);
                    data.writeString(mountPoint);
                    data.writeInt(readOnly);
                    data.writeInt(credentialsType);
                    data.writeInt(handle);
                    remote.transact(TRANSACTION_mount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getMountPoint() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getMountPoint, data, reply, 0);
                    reply.readException();
                    // Returns whatever string the stub wrote, null included.
                    final String _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flush() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_flush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Only sends the close transaction; this Proxy keeps its remote binder
                    // afterwards.
                    remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

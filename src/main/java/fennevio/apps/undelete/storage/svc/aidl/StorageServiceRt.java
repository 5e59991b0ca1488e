/*
 * Defines the cross-process storage contract over the RtBinder transport, with a Stub that unpacks
 * incoming calls and a Proxy that packs outgoing ones. The Proxy writes a call's arguments into a
 * parcel, sends it under a fixed transaction code, then reads the exception marker and the result.
 * onTransact reads the same fields in the same order, runs the matching method on the stub, and
 * writes the marker followed by the result. Returned service objects travel as strong binders and
 * are rewrapped on the client by the asInterface of their own type. Codes, field order and
 * encodings must stay identical on both sides, or calls will misread their data.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.StorageVolume;
import tiny.root.rt.IRootRuntime;
import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface StorageServiceRt extends RemoteStorageService, IRootRuntime {
	
	public static abstract class Stub extends RtBinder implements StorageServiceRt {

		/**
		 * Identifies this interface: asInterface queries it locally and INTERFACE_TRANSACTION
		 * replies with it, so both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtStorageServiceRt";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Proxy and Stub.
		 * Renumbering one side means renumbering the other, and any code not listed falls through
		 * to the superclass.
		 */
		static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_shutdown = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getVolumes = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_openFileSystem = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_openDatabase = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_shredFile = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_openFileAccess = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_openStream = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_openDataSource = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_mountRoot = (IBinder.FIRST_CALL_TRANSACTION + 9);
		
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Attaching under DESCRIPTOR is what lets queryLocalInterface find this stub when
			// asInterface is called in the same process.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Casts a binder into a StorageServiceRt interface, generating a proxy if needed.
		 */
		public static StorageServiceRt asInterface(RtBinder obj) {
			// A null binder maps to a null interface rather than an exception.
			if ((obj == null)) {
				return null;
			}
			final RtInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local implementation is returned directly, so same-process calls skip parceling.
			// Any other binder is wrapped in a Proxy.
			if (iin != null && (iin instanceof StorageServiceRt)) {
				return ((StorageServiceRt) iin);
			}
			return new StorageServiceRt.Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {

			switch (code) {
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getVersion: {
					final int _result = this.getVersion();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_shutdown: {
					this.shutdown();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getVolumes: {
					final StorageVolume[] _result = this.getVolumes();
					reply.writeNoException();
					// PARCELABLE_WRITE_RETURN_VALUE marks the volumes as return values. The Proxy
					// rebuilds the array with createTypedArray and StorageVolume.CREATOR.
					reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_openFileSystem: {
					
					// A leading int flags presence: 0 means a null volume, and any other value
					// means the volume's parcel form follows. The mode is one byte where nonzero
					// is true, so the Proxy sending 1, the volume and byte 1 arrives as that
					// volume in generic mode.
					final StorageVolume volume = (0 != data.readInt() ? StorageVolume.CREATOR.createFromParcel(data) : null) ;
					final boolean inGenericMode = data.readByte() != 0;
					final FileSystemService _result = this.openFileSystem(volume, inGenericMode);
					reply.writeNoException();
					// A null result is written as a null binder, so the client reads a null binder
					// instead of failing.
					RtBinder.writeStrongBinder(reply, (_result != null ? _result.asBinder() : null));
					return true;
				}
				case TRANSACTION_openDatabase: {
					final String fileName = data.readString();
					final QueryService _result = this.openDatabase(fileName);
					reply.writeNoException();
					RtBinder.writeStrongBinder(reply, (_result != null ? _result.asBinder() : null));
					return true;
				}

				case TRANSACTION_shredFile: {
					final String pathIn = data.readString();
					this.shredFile(pathIn);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_openFileAccess: {
					final String pathIn = data.readString();
					final FileAccess _result = this.openFileAccess(pathIn);
					reply.writeNoException();
					RtBinder.writeStrongBinder(reply, (_result != null ? _result.asBinder() : null));
					return true;
				}
				case TRANSACTION_openStream: {
					final String pathIn = data.readString();
					final ReadableStream _result = this.openStream(pathIn);
					reply.writeNoException();
					RtBinder.writeStrongBinder(reply, (_result != null ? _result.asBinder() : null));
					return true;
				}
				case TRANSACTION_openDataSource: {
					
					final String pathIn = data.readString();
					
					final ReadableSource _result = this.openDataSource(pathIn);
					reply.writeNoException();
					RtBinder.writeStrongBinder(reply, (_result != null ? _result.asBinder() : null));
					return true;
				}
				case TRANSACTION_mountRoot: {
					final String arg0 = data.readString();
					final String arg1 = data.readString();
					final int arg2 = data.readInt();
					final int arg3 = data.readInt();
					final int arg4 = data.readInt();
					// The two strings and three ints are read in exactly the order the Proxy wrote
					// them. The boolean result goes back as a single byte, 1 for true and 0 for
					// false.
					final boolean _result = this.mountRoot(arg0, arg1, arg2, arg3, arg4);
					reply.writeNoException();
					reply.writeByte((byte) (_result ? 1 : 0));
					return true;
				}
			}
			// Codes not matched above, including unknown ones, are left to RtBinder's own
			// handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public RtBinder asBinder() {
			return this;
		}

		private static class Proxy implements StorageServiceRt {
			/**
			 * Binder of the remote stub; every proxied call transacts through it.
			 */
			private RtBinder remote;

			Proxy(final RtBinder remote) {
				this.remote = remote;
			}

			@Override
			public RtBinder asBinder() {
				// Returns the remote binder, so passing this proxy onward passes the underlying
				// binder rather than the wrapper.
				return this.remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int getVersion() throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, so they are
				// returned even when transact or readException throws. Every method below follows
				// the same pattern.
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				int _result;
				try {
					remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
					// readException rethrows any exception the remote side reported, before the
					// result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void shutdown() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					remote.transact(TRANSACTION_shutdown, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public StorageVolume[] getVolumes() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				StorageVolume[] _result;
				try {
					remote.transact(TRANSACTION_getVolumes, _data, _reply, 0);
					_reply.readException();
					// The array is rebuilt with the same CREATOR the Stub's writeTypedArray
					// targets.
					_result = _reply.createTypedArray(StorageVolume.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public FileSystemService openFileSystem(final StorageVolume path, final boolean inGenericMode) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				FileSystemService _result;
				try {

					// Must mirror the Stub's reads: the presence int, then the volume's own parcel
					// form, then the mode byte.
					if(path != null) {
						_data.writeInt(1);
						path.writeToParcel(_data, 0);
					} else _data.writeInt(0) ;

					_data.writeByte((byte) (inGenericMode ? 1 : 0));

					remote.transact(TRANSACTION_openFileSystem, _data, _reply, 0);
					_reply.readException();
					// The returned binder is rewrapped through FileSystemHolderStub.asInterface,
					// the file system service's own contract, not through this interface.
					_result = FileSystemServiceRt.FileSystemHolderStub.asInterface(RtBinder.readStrongBinder(_reply));
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public QueryService openDatabase(final String fileName) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				QueryService _result;
				try {
					_data.writeString(fileName);
					remote.transact(TRANSACTION_openDatabase, _data, _reply, 0);
					_reply.readException();
					// Each binder-typed result is wrapped by the asInterface of its own interface,
					// here DatabaseFileStub; the later methods do the same with their own stubs.
					_result = DatabaseFileService.DatabaseFileStub.asInterface(RtBinder.readStrongBinder(_reply));
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void shredFile(String devicePath) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					// Only the path is sent, and nothing beyond the exception marker is read back.
					_data.writeString(devicePath);
					remote.transact(TRANSACTION_shredFile, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public FileAccess openFileAccess(String path) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				FileAccess _result;
				try {
					_data.writeString(path);
					remote.transact(TRANSACTION_openFileAccess, _data, _reply, 0);
					_reply.readException();
					_result = RemoteFileAccess.RemoteFileAccessStub.asInterface(RtBinder.readStrongBinder(_reply));
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public ReadableStream openStream(final String path) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				ReadableStream _result;
				try {
					_data.writeString(path);
					remote.transact(TRANSACTION_openStream, _data, _reply, 0);
					_reply.readException();
					_result = RemoteInputStream.Stub.asInterface(RtBinder.readStrongBinder(_reply));
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public ReadableSource openDataSource(final String dataSourceName) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				ReadableSource _result;
				try {
					_data.writeString(dataSourceName);
					remote.transact(TRANSACTION_openDataSource, _data, _reply, 0);
					_reply.readException();
					_result = RemoteDataSource.Stub.asInterface(RtBinder.readStrongBinder(_reply));
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public boolean mountRoot(final String arg0, final String arg1, final int arg2, final int arg3, final int arg4) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					// The write order here, two strings and then three ints, must match the Stub's
					// reads.
					_data.writeString(arg0);
					_data.writeString(arg1);
					_data.writeInt(arg2);
					_data.writeInt(arg3);
					_data.writeInt(arg4);
					remote.transact(TRANSACTION_mountRoot, _data, _reply, 0);
					_reply.readException();
					// Any nonzero byte reads as true.
					_result = _reply.readByte() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}

/*
 * Exposes a database-query service across an RtBinder link: the abstract stub receives transaction
 * codes and calls the local rawQuery and close, while the private proxy packs the same calls into
 * Parcels for a remote object. asInterface chooses between the two, and both sides depend on the
 * same descriptor and transaction numbers, so those must stay in step.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface DatabaseFileService extends QueryService, RtInterface {

	abstract class DatabaseFileStub extends RtBinder implements DatabaseFileService {
		private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtDatabaseFileRt";
		/**
		 * Wire codes shared by stub and proxy; changing one side without the other sends calls to
		 * the wrong case.
		 */
		static final int TRANSACTION_open = 1, TRANSACTION_close = 2;

		public DatabaseFileStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static DatabaseFileService asInterface(RtBinder b) {
			if (b == null) {
				return null;
			}
			RtInterface iin = b.queryLocalInterface(DESCRIPTOR);
			// A local interface registered under DESCRIPTOR is returned as is, so same-side
			// callers skip Parcel marshalling; anything else is wrapped in a proxy.
			if (iin != null && iin instanceof DatabaseFileService) {
				return (DatabaseFileService)iin;
			}
			return new DatabaseFileProxy(b);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_open: {
					String query = data.readString();
					String[] selectionArgs = data.createStringArray();
					DatabaseCursor result = rawQuery(query, selectionArgs);
					reply.writeNoException();
					// A null cursor is written as a null binder rather than failing on asBinder.
					RtBinder.writeStrongBinder(reply, result != null ? result.asBinder() : null);
					return true;
				}
				case TRANSACTION_close: {
					close();
					reply.writeNoException();
					return true;
				}
				default: {
					return super.onTransact(code, data, reply, flags);
				}
			}
		}

		@Override
		public RtBinder asBinder() {
			return this;
		}

		private static class DatabaseFileProxy implements DatabaseFileService {

			private RtBinder mRemote;

			DatabaseFileProxy(RtBinder remote) {
				mRemote = remote;
			}

			@Override
			public RtBinder asBinder() {
				return mRemote;
			}

			@Override
			public DatabaseCursor rawQuery(String query, String[] selectionArgs) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(query);
					data.writeStringArray(selectionArgs);
					mRemote.transact(TRANSACTION_open, data, reply, 0);
					// readException consumes the header that writeNoException put first, and must
					// come before the binder is read.
					reply.readException();
					return IDatabaseCursor.Stub.asInterface(RtBinder.readStrongBinder(reply));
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
					mRemote.transact(TRANSACTION_close, data, reply, 0);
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

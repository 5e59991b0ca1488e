/*
 * Carries FileAccess calls across an RtBinder link. RemoteFileAccessStub is the receiving side:
 * onTransact maps each transaction code to the matching local method and writes a no-exception
 * header followed by the result. Its private proxy is the sending side, which writes arguments in
 * a fixed order, reads the header and then reads the result. asInterface hands back the local
 * object when one is registered under DESCRIPTOR, and otherwise a proxy.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.root.rt.RtBinder;
import tiny.root.rt.RtInterface;

public interface RemoteFileAccess extends FileAccess, RtInterface {

	abstract class RemoteFileAccessStub extends RtBinder implements RemoteFileAccess {
		/**
		 * Transaction numbers must match between stub and proxy; reordering them routes calls to
		 * the wrong method.
		 */
		static final int TRANSACTION_exists = 1, TRANSACTION_canRead = 2, TRANSACTION_getAbsolutePath = 3, TRANSACTION_copyTo = 4;
		private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.rt.RtFileRt";

		public RemoteFileAccessStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static RemoteFileAccess asInterface(RtBinder b) {
			if (b == null) {
				return null;
			}
			RtInterface iin = b.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof RemoteFileAccess) {
				return (RemoteFileAccess)iin;
			}
			return new RemoteFileAccessProxy(b);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case IBinder.INTERFACE_TRANSACTION:
					// Answers the platform's descriptor query so the binder's interface can be
					// identified.
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_exists: {
					final boolean _result = exists();
					reply.writeNoException();
					// Booleans travel as one byte, 1 for true and 0 for false; the proxy treats
					// any non-zero byte as true.
					reply.writeByte((byte)(_result ? 1 : 0));
					return true;
				}
				case TRANSACTION_canRead: {
					final boolean _result = canRead();
					reply.writeNoException();
					reply.writeByte((byte)(_result ? 1 : 0));
					return true;
				}
				case TRANSACTION_getAbsolutePath: {
					final String _result = getAbsolutePath();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_copyTo: {
					// Arguments are read in the order the proxy wrote them: path string, then uid,
					// then gid.
					final String _res0 = data.readString();
					final int _res1 = data.readInt();
					final int _res2 = data.readInt();
					final boolean _result1 = copyTo(_res0, _res1, _res2);
					reply.writeNoException();
					reply.writeByte((byte)(_result1 ? 1 : 0));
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

		private static class RemoteFileAccessProxy implements RemoteFileAccess {

			private RtBinder mRemote;

			RemoteFileAccessProxy(RtBinder remote) {
				mRemote = remote;
			}

			@Override
			public RtBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean exists() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					mRemote.transact(TRANSACTION_exists, data, reply, 0);
					reply.readException();
					// The result is read inside the try so it is taken before both Parcels are
					// recycled in finally.
					result = 0 != reply.readByte();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public boolean canRead() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					mRemote.transact(TRANSACTION_canRead, data, reply, 0);
					reply.readException();
					result = 0 != reply.readByte();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public String getAbsolutePath() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					mRemote.transact(TRANSACTION_getAbsolutePath, data, reply, 0);
					reply.readException();
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public boolean copyTo(String newPath, int uid, int gid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					// The write order here must mirror the stub's reads of path, uid and gid.
					data.writeString(newPath);
					data.writeInt(uid);
					data.writeInt(gid);
					mRemote.transact(TRANSACTION_copyTo, data, reply, 0);
					// readException first consumes the header the stub wrote with
					// writeNoException; skipping it would make readByte read the header instead of
					// the result.
					reply.readException();
					result = 0 != reply.readByte();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}

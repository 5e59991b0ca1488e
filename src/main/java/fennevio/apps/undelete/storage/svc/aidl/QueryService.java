/*
 * Query access to a database the storage service opened: rawQuery answers with a remote cursor,
 * and close releases the database.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import tiny.root.rt.RtInterface;

/**
 * A database the storage service opened read-only (DatabaseFileService is its binder form).
 */
public interface QueryService extends RtInterface {

    DatabaseCursor rawQuery(String sql, String[] selectionArgs) throws RemoteException;

    void close() throws RemoteException;
}

/*
 * Runs raw queries and closes; SqliteDatabaseWrapper implements it over SQLiteDatabase.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;

/**
 * A database opened by the storage service.
 */
public interface Database {

    Cursor rawQuery(String sql, String[] selectionArgs);

    void close();
}

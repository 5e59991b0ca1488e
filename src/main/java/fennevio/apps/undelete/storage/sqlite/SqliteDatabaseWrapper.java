/*
 * Adapts a platform SQLiteDatabase to Database by passing rawQuery and close straight through. The
 * cursor is the platform's own, and close closes that database.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SqliteDatabaseWrapper implements Database {

    private final SQLiteDatabase db;

    public SqliteDatabaseWrapper(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public void close() {
        db.close();
    }
}

package fennevio.apps.undelete.storage.svc.aidl;

import android.database.Cursor;

import fennevio.apps.undelete.storage.sqlite.Database;

/**
 * Serves a database the storage service opened; each query is answered with a remote cursor.
 */
public final class QueryServiceStub extends DatabaseFileService.DatabaseFileStub {
    private final Database database;

    public QueryServiceStub(Database database) {
        this.database = database;
    }

    @Override
    public StorageInfo rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        return cursor != null ? new CursorStub(cursor) : null;
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * StorageInfo over a Cursor: each member answers with the Cursor method of the same place.
     */
    static final class CursorStub extends IDatabaseCursor.Stub {
        private final Cursor cursor;

        CursorStub(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return cursor.getBlob(columnIndex);
        }

        @Override
        public double getDouble(int columnIndex) {
            return cursor.getDouble(columnIndex);
        }

        @Override
        public int getFlags() {
            return cursor.getPosition();
        }

        @Override
        public int getVersion() {
            return cursor.getColumnCount();
        }

        @Override
        public int getIntAt(int index) {
            return cursor.getInt(index);
        }

        @Override
        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @Override
        public boolean isEnabled() {
            return cursor.isAfterLast();
        }

        @Override
        public int getTypeAt(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean hasStorage() {
            return cursor.isBeforeFirst();
        }

        @Override
        public String getStringAt(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @Override
        public boolean isReady() {
            return cursor.isFirst();
        }

        @Override
        public boolean isRemovable() {
            return cursor.isLast();
        }

        @Override
        public boolean isOpen(int index) {
            return cursor.moveToPosition(index);
        }

        @Override
        public boolean isReadOnly() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean isValidAt(int index) {
            return cursor.isNull(index);
        }

        @Override
        public boolean isMounted() {
            return cursor.moveToLast();
        }

        @Override
        public boolean isFlagSet(int flag) {
            return cursor.move(flag);
        }

        @Override
        public boolean isCorrupt() {
            return cursor.moveToNext();
        }

        @Override
        public boolean isBusy() {
            return cursor.moveToPrevious();
        }

        @Override
        public boolean isAvailable() {
            return cursor.isClosed();
        }

        @Override
        public void refresh() {
            cursor.close();
        }

        @Override
        public String getNameById(int pos) {
            return cursor.getColumnName(pos);
        }

        @Override
        public int getIdByName(String name) {
            return cursor.getColumnIndex(name);
        }

        @Override
        public String[] getAllNames() {
            return cursor.getColumnNames();
        }
    }
}

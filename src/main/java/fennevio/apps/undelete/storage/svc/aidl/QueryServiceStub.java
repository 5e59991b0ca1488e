/*
 * Answers QueryService calls on the service side. rawQuery runs SQL on the held Database and wraps
 * each resulting Cursor in a CursorStub, which the caller then drives one member at a time. The
 * Database and each Cursor have separate lifetimes: closing a cursor leaves the database open, and
 * closing this stub closes only the database.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.database.Cursor;

import fennevio.apps.undelete.storage.sqlite.Database;

/**
 * Serves a database the storage service opened; each query is answered with a remote cursor.
 */
public final class QueryServiceStub extends DatabaseFileService.DatabaseFileStub {
    /**
     * Held for the stub's whole life; every query and the close go to this one instance.
     */
    private final Database database;

    public QueryServiceStub(Database database) {
        this.database = database;
    }

    @Override
    public DatabaseCursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        // A null Cursor from the database is passed back as null, so the caller must check for it
        // before use.
        return cursor != null ? new CursorStub(cursor) : null;
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * DatabaseCursor over a Cursor: each member answers with the Cursor method of the same name.
     */
    static final class CursorStub extends IDatabaseCursor.Stub {
        /**
         * One Cursor per stub, with its position kept here on the service side, so every move a
         * caller makes and every later getter act on that shared position.
         */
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
        public int getPosition() {
            return cursor.getPosition();
        }

        @Override
        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        @Override
        public int getInt(int index) {
            return cursor.getInt(index);
        }

        @Override
        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @Override
        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        /**
         * Answers with Cursor's type constants, so the caller can spot null or blob columns before
         * choosing a getter.
         */
        @Override
        public int getType(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean isBeforeFirst() {
            return cursor.isBeforeFirst();
        }

        @Override
        public String getString(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @Override
        public boolean isFirst() {
            return cursor.isFirst();
        }

        @Override
        public boolean isLast() {
            return cursor.isLast();
        }

        /**
         * Like the other moves, returns the Cursor's own result: false when the target lies
         * outside the rows, which leaves the position before first or after last.
         */
        @Override
        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean isNull(int index) {
            return cursor.isNull(index);
        }

        @Override
        public boolean moveToLast() {
            return cursor.moveToLast();
        }

        @Override
        public boolean move(int offset) {
            return cursor.move(offset);
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPrevious() {
            return cursor.moveToPrevious();
        }

        @Override
        public boolean isClosed() {
            return cursor.isClosed();
        }

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public String getColumnName(int pos) {
            return cursor.getColumnName(pos);
        }

        @Override
        public int getColumnIndex(String name) {
            return cursor.getColumnIndex(name);
        }

        @Override
        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }
    }
}

/*
 * Represents the calls table of a call-log database, reached either by file path or through a
 * remote QueryService, and gives typed access to its columns. Both constructors pass the source
 * and table name to MessageTable, then find the column named by typeColumn in the loaded schema
 * and store its index as the schema version, throwing when it is absent. isCellAllowed narrows the
 * inherited check to cells that carry a number. The nested Columns object, reached through the
 * static columns field, exposes the names and reads typed values from any ValueSource, with
 * defaults for missing or mistyped values.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class CallLogTable extends MessageTable {
    /**
     * Names of the databases, table and columns used here; the getters and Columns return them,
     * and isCellAllowed and the constructors look up columns by them.
     */
    private static String contactsDbName = "contacts2.db";
    private static String callLogDbName = "calllog.db";
    private static String callsTable = "calls";
    private static String numberColumn = "number";
    private static String typeColumn = "type";
    private static String durationColumn = "duration";
    private static String dateColumn = "date";
    @NotNull
    public static final CallLogTable.Columns columns = new CallLogTable.Columns((DefaultConstructorMarker) null);

    public static final String getContactsDbName() {
        return contactsDbName;
    }

    public static final String getCallLogDbName() {
        return callLogDbName;
    }

    public static final String getCallsTable() {
        return callsTable;
    }

    public static final String getNumberColumn() {
        return numberColumn;
    }

    public static final String getTypeColumn() {
        return typeColumn;
    }

    public static final String getDurationColumn() {
        return durationColumn;
    }

    public static final String getDateColumn() {
        return dateColumn;
    }

    @Override
    public boolean isCellAllowed(@NotNull Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        return super.isCellAllowed(cell) ? cell.getValue(numberColumn) != null : false;
    }

    public CallLogTable(@NotNull String db) {
        super((String) db, callsTable);
        Intrinsics.checkParameterIsNotNull(db, "db");
        // the schema version is set to the index of the type column
        TableSchema schema = this.getColumns();
        ColumnDef typeDef = null;
        // Linear search by exact name where the first match wins; for example, with columns _id,
        // number, date, duration and type at cids 0 to 4, the version becomes 4.
        for (ColumnDef column : this.getColumns().getColumns()) {
            if (Intrinsics.areEqual((Object) column.getName(), (Object) typeColumn)) {
                typeDef = column;
                break;
            }
        }
        // Construction fails rather than keep a schema whose version was not set from the type
        // column.
        if (typeDef == null) {
            throw new RuntimeException("Can't find address field in database!");
        }
        schema.setVersion(typeDef.getIndex());
    }

    /**
     * Same steps as the path constructor, for a database reached through the remote service;
     * RemoteException is declared for the remote super call.
     */
    public CallLogTable(@NotNull QueryService db) throws RemoteException {
        super(db, callsTable);
        Intrinsics.checkParameterIsNotNull(db, "db");
        TableSchema schema = this.getColumns();
        ColumnDef typeDef = null;
        for (ColumnDef column : this.getColumns().getColumns()) {
            if (Intrinsics.areEqual((Object) column.getName(), (Object) typeColumn)) {
                typeDef = column;
                break;
            }
        }
        if (typeDef == null) {
            throw new RuntimeException("Can't find address field in database!");
        }
        schema.setVersion(typeDef.getIndex());
    }

    /**
     * Stateless accessor whose getters delegate to the static ones, so every instance sees the
     * same names.
     */
    public static final class Columns {
        public final String getContactsDbName() {
            return CallLogTable.getContactsDbName();
        }

        public final String getCallLogDbName() {
            return CallLogTable.getCallLogDbName();
        }

        public final String getCallsTable() {
            return CallLogTable.getCallsTable();
        }

        public final String getNumberColumn() {
            return CallLogTable.getNumberColumn();
        }

        public final String getTypeColumn() {
            return CallLogTable.getTypeColumn();
        }

        public final String getDurationColumn() {
            return CallLogTable.getDurationColumn();
        }

        public final String getDateColumn() {
            return CallLogTable.getDateColumn();
        }

        @NotNull
        public final String readNumber(@NotNull ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object value = cell.getValue(this.getNumberColumn());
            String number = value instanceof String ? (String) value : null;
            return number != null ? number : "";
        }

        /**
         * Accepts any Number and narrows it with intValue, so a stored Long 3 reads as 3; a
         * missing or non-numeric value reads as 0.
         */
        public final int readType(@NotNull ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object value = cell.getValue(this.getTypeColumn());
            Number number = value instanceof Number ? (Number) value : null;
            return number != null ? number.intValue() : 0;
        }

        /**
         * Duration as a long; a missing or non-numeric value reads as 0.
         */
        public final long readDuration(@NotNull ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object value = cell.getValue(this.getDurationColumn());
            Number number = value instanceof Number ? (Number) value : null;
            return number != null ? number.longValue() : 0L;
        }

        /**
         * Same rules as readDuration, applied to the date column.
         */
        public final long readDate(@NotNull ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object value = cell.getValue(this.getDateColumn());
            Number number = value instanceof Number ? (Number) value : null;
            return number != null ? number.longValue() : 0L;
        }

        private Columns() {
        }

        /**
         * Marker overload used to build the static columns instance; the marker itself is ignored.
         */
        public Columns(DefaultConstructorMarker marker) {
            this();
        }
    }
}

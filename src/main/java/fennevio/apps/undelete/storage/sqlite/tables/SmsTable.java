/*
 * Binds MessageTable to the sms table. The table and column names are static strings set in the
 * static block, and the Names instance also exposes them. Each constructor loads the schema
 * through the parent, finds the first column named address and stores its index as the schema
 * version, which MessageTable reads as its deleted count. A schema without that column is rejected
 * with a RuntimeException. isCellAllowed keeps only cells whose body and address values are both
 * non-null.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class SmsTable extends MessageTable {

    /**
     * Stateless accessor object whose getters forward to the matching static methods.
     */
    public static final SmsTable.Names Names;

    private static String databaseName;

    public static final String getDatabaseName() {
        return databaseName;
    }

    private static String tableName;

    public static final String getTableName() {
        return tableName;
    }

    private static String bodyColumn;

    public static final String getBodyColumn() {
        return bodyColumn;
    }

    private static String addressColumn;

    public static final String getAddressColumn() {
        return addressColumn;
    }

    private static String typeColumn;

    public static final String getTypeColumn() {
        return typeColumn;
    }

    private static String dateColumn;

    public static final String getDateColumn() {
        return dateColumn;
    }

    @Override
    public boolean isCellAllowed(Cell cell) {
        boolean answer = false;
        if(super.isCellAllowed(cell)) {

            // A cell passes only when both body and address have values; this.bodyColumn reads the
            // static field.
            answer = cell.getValue(this.bodyColumn) != null && cell.getValue(this.addressColumn) != null;
        }
        return answer;
    }

    public SmsTable(String db) {
        // tableName is already "sms" here, because the static block runs when the class is
        // initialised, before any constructor body.
        super(db, tableName);
        TableSchema cols = getColumns();
        Iterator<ColumnDef> all = getColumns().getColumns().iterator();
        ColumnDef addressCol;
        while(true) {
            if(!all.hasNext()) {
                addressCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                // Exact, case-sensitive name match; the first column named address wins.
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.addressColumn)) {
                    addressCol = col;
                    break;
                }
            }
        }

        ColumnDef receiver = addressCol;
        if(receiver != null) {
            // E.g. address at index 2 in a 17-column table makes the deleted count 2, the visible
            // count 15 and the minimum header size 15.
            cols.setVersion(receiver.getIndex());
        } else {
            // Without an address column, no object is created.
            throw new RuntimeException("Can\'t find address field in database!");
        }
    }

    public SmsTable(QueryService service) throws RemoteException {
        // Same lookup as the database-string constructor, but the schema is read over the
        // QueryService.
        super(service, tableName);
        TableSchema cols = getColumns();
        Iterator<ColumnDef> all = getColumns().getColumns().iterator();
        ColumnDef addressCol;
        while(true) {
            if(!all.hasNext()) {
                addressCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.addressColumn)) {
                    addressCol = col;
                    break;
                }
            }
        }

        ColumnDef receiver = addressCol;
        if(receiver != null) {
            cols.setVersion(receiver.getIndex());
        } else {
            throw new RuntimeException("Can\'t find address field in database!");
        }
    }
    /**
     * Holds no state; each getter reads the current static value on every call.
     */
    public static final class Names {
        public final String getDatabaseName() {
            return SmsTable.getDatabaseName();
        }

        public final String getTableName() {
            return SmsTable.getTableName();
        }

        public final String getBodyColumn() {
            return SmsTable.getBodyColumn();
        }

        public final String getAddressColumn() {
            return SmsTable.getAddressColumn();
        }

        public final String getTypeColumn() {
            return SmsTable.getTypeColumn();
        }

        public final String getDateColumn() {
            return SmsTable.getDateColumn();
        }

        private Names() {
        }
    }
    static {

        // Each name is assigned the same value twice, so the second pass changes nothing; Names is
        // created between the passes, and its getters still see the final values.
        SmsTable.databaseName = "mmssms.db";
        SmsTable.tableName = "sms";
        SmsTable.bodyColumn = "body";
        SmsTable.addressColumn = "address";
        SmsTable.typeColumn = "type";
        SmsTable.dateColumn = "date";
        Names = new SmsTable.Names();
        databaseName = "mmssms.db";
        tableName = "sms";
        bodyColumn = "body";
        addressColumn = "address";
        typeColumn = "type";
        dateColumn = "date";
    }
}

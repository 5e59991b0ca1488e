/*
 * Binds MessageTable to the messages table. Its table and column names are static strings, and the
 * Names instance also exposes them. Each constructor loads the schema and requires a column named
 * address, storing its index as the schema version that MessageTable uses as its deleted count. It
 * then records the body column's index in bodyIndex, or the visible count when body is absent. The
 * address step must come first, because that fallback calls getVisibleCount, which depends on the
 * version. isCellAllowed keeps only cells with both body and address values.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ViberTable extends MessageTable {

    public static final ViberTable.Names Names;

    private static String viberTableName;

    public static final String getViberTableName() {
        return viberTableName;
    }

    private static String messagesTableName;

    public static final String getMessagesTableName() {
        return messagesTableName;
    }

    private static String bodyColumn;

    public static final String getBodyColumn() {
        return bodyColumn;
    }

    private static String descriptionColumn;

    public static final String getDescriptionColumn() {
        return descriptionColumn;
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

    /**
     * Index of the body column, or the visible column count when the schema has no body column.
     */
    private int bodyIndex;

    @Override
    public int getColumnCount() {
        // Gives the same result as the inherited method: the schema's row count.
        return getColumns().getRowCount();
    }

    @Override
    public boolean isCellAllowed(Cell cell) {
        boolean answer = false;
        if(super.isCellAllowed(cell)) {

            // A cell passes only when both body and address have values.
            answer = cell.getValue(this.bodyColumn) != null && cell.getValue(this.addressColumn) != null;
        }
        return answer;
    }

    public ViberTable(String db) {
        // Loads the schema for the table named by messagesTableName, not viberTableName.
        super(db, messagesTableName);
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

        ColumnDef addressDef = addressCol;
        // A missing address column aborts construction before any version is set.
        if(addressCol == null) {
            throw new RuntimeException("Can\'t find address field in database!");
        }

        // E.g. address at index 3 of 20 columns gives a deleted count of 3 and a visible count of
        // 17.
        cols.setVersion(addressDef.getIndex());

        // Second scan from the start of the list; the addressCol local now holds the result of the
        // body search.
        all = getColumns().getColumns().iterator();
        while(true) {
            if(!all.hasNext()) {
                addressCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.bodyColumn)) {
                    addressCol = col;
                    break;
                }
            }
        }

        ColumnDef receiver = addressCol;
        if(receiver != null) {
            this.bodyIndex = receiver.getIndex();
        } else {
            // Runs after setVersion, so in the example above the fallback is 17.
            this.bodyIndex = this.getVisibleCount();
        }
    }

    public ViberTable(QueryService service) throws RemoteException {
        // Same steps as the database-string constructor, but the schema is read over the
        // QueryService, which can throw RemoteException.
        super(service, messagesTableName);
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

        ColumnDef addressDef = addressCol;
        if(addressCol == null) {
            throw new RuntimeException("Can\'t find address field in database!");
        }

        cols.setVersion(addressDef.getIndex());

        all = getColumns().getColumns().iterator();
        while(true) {
            if(!all.hasNext()) {
                addressCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.bodyColumn)) {
                    addressCol = col;
                    break;
                }
            }
        }

        ColumnDef receiver = addressCol;
        if(receiver != null) {
            this.bodyIndex = receiver.getIndex();
        } else {
            this.bodyIndex = this.getVisibleCount();
        }
    }
    /**
     * Stateless accessor object; each getter reads the current static value.
     */
    public static final class Names {
        public final String getViberTableName() {
            return ViberTable.getViberTableName();
        }

        public final String getMessagesTableName() {
            return ViberTable.getMessagesTableName();
        }

        public final String getBodyColumn() {
            return ViberTable.getBodyColumn();
        }

        public final String getDescriptionColumn() {
            return ViberTable.getDescriptionColumn();
        }

        public final String getAddressColumn() {
            return ViberTable.getAddressColumn();
        }

        public final String getTypeColumn() {
            return ViberTable.getTypeColumn();
        }

        public final String getDateColumn() {
            return ViberTable.getDateColumn();
        }

        private Names() {
        }
    }
    static {

        // Each name is assigned the same value twice, so the second pass changes nothing; Names is
        // created between the passes, and its getters read the statics on every call.
        ViberTable.viberTableName = "viber_messages";
        ViberTable.messagesTableName = "messages";
        ViberTable.bodyColumn = "body";
        ViberTable.descriptionColumn = "description";
        ViberTable.addressColumn = "address";
        ViberTable.typeColumn = "type";
        ViberTable.dateColumn = "date";
        Names = new ViberTable.Names();
        viberTableName = "viber_messages";
        messagesTableName = "messages";
        bodyColumn = "body";
        descriptionColumn = "description";
        addressColumn = "address";
        typeColumn = "type";
        dateColumn = "date";
    }
}

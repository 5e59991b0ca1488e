/*
 * Binds MessageTable to a table named messages, using WhatsApp's column names. These are static
 * strings, also reachable through the Names instance. Each constructor loads the schema and
 * requires a column named key_remote_jid, storing its index as the schema version that
 * MessageTable reads as its deleted count. It then records the data column's index in dataIndex,
 * or the visible count when that column is missing. isCellAllowed keeps a cell only if it has a
 * timestamp and at least one of data or media_caption, so a row with only a caption still passes.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class WhatsAppTable extends MessageTable {

    public static final WhatsAppTable.Names Names;

    private static String databaseName;

    public static final String getDatabaseName() {
        return databaseName;
    }

    private static String tableName;

    public static final String getTableName() {
        return tableName;
    }

    private static String dataColumn;

    public static final String getDataColumn() {
        return dataColumn;
    }

    private static String mediaCaptionColumn;

    public static final String getMediaCaptionColumn() {
        return mediaCaptionColumn;
    }

    private static String remoteJidColumn;

    public static final String getRemoteJidColumn() {
        return remoteJidColumn;
    }

    private static String fromMeColumn;

    public static final String getFromMeColumn() {
        return fromMeColumn;
    }

    private static String timestampColumn;

    public static final String getTimestampColumn() {
        return timestampColumn;
    }

    /**
     * Index of the data column, or the visible column count when the schema lacks it.
     */
    private int dataIndex;

    @Override
    public int getColumnCount() {
        // Gives the same result as the inherited method: the schema's row count.
        return getColumns().getRowCount();
    }

    @Override
    public boolean isCellAllowed(Cell cell) {
        boolean answer = false;
        if(super.isCellAllowed(cell)) {

            // E.g. data null with media_caption and timestamp set passes, while data set with a
            // null timestamp fails.
            answer = (cell.getValue(this.dataColumn) != null || cell.getValue(this.mediaCaptionColumn) != null) && cell.getValue(this.timestampColumn) != null;
        }
        return answer;
    }

    public WhatsAppTable(String db) {
        // tableName is messages, the same string ViberTable uses; the db argument decides which
        // database is read.
        super(db, tableName);
        TableSchema cols = getColumns();
        Iterator<ColumnDef> all = getColumns().getColumns().iterator();
        ColumnDef keysCol;
        while(true) {
            if(!all.hasNext()) {
                keysCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                // Exact name match on key_remote_jid; the first such column wins.
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.remoteJidColumn)) {
                    keysCol = col;
                    break;
                }
            }
        }

        ColumnDef keysDef = keysCol;
        if(keysCol == null) {
            throw new RuntimeException("Can\'t find data field in database!");
        }

        // E.g. key_remote_jid at index 1 gives a deleted count of 1, so findSerialOffset accepts a
        // first compatible column only at search index 0 or 1.
        cols.setVersion(keysDef.getIndex());

        // Second scan from the start of the list; the keysCol local now holds the result of the
        // data search.
        all = getColumns().getColumns().iterator();
        while(true) {
            if(!all.hasNext()) {
                keysCol = null;
                break;
            } else {
                ColumnDef candidate = all.next();
                if(Intrinsics.areEqual((Object)candidate.getName(), (Object)this.dataColumn)) {
                    keysCol = candidate;
                    break;
                }
            }
        }

        ColumnDef dataDef = keysCol;
        // The fallback calls getVisibleCount, which already reflects the version set above.
        this.dataIndex = dataDef != null?dataDef.getIndex():this.getVisibleCount();
    }

    public WhatsAppTable(QueryService service) throws RemoteException {
        // Same steps as the database-string constructor, but the schema is read over the
        // QueryService, which can throw RemoteException.
        super(service, tableName);
        TableSchema cols = getColumns();
        Iterator<ColumnDef> all = getColumns().getColumns().iterator();
        ColumnDef keysCol;
        while(true) {
            if(!all.hasNext()) {
                keysCol = null;
                break;
            } else {
                ColumnDef col = all.next();
                if(Intrinsics.areEqual((Object)col.getName(), (Object)this.remoteJidColumn)) {
                    keysCol = col;
                    break;
                }
            }
        }

        ColumnDef keysDef = keysCol;
        if(keysCol == null) {
            throw new RuntimeException("Can\'t find data field in database!");
        }

        cols.setVersion(keysDef.getIndex());

        all = getColumns().getColumns().iterator();
        while(true) {
            if(!all.hasNext()) {
                keysCol = null;
                break;
            } else {
                ColumnDef candidate = all.next();
                if(Intrinsics.areEqual((Object)candidate.getName(), (Object)this.dataColumn)) {
                    keysCol = candidate;
                    break;
                }
            }
        }

        ColumnDef dataDef = keysCol;
        this.dataIndex = dataDef != null?dataDef.getIndex():this.getVisibleCount();


    }
    /**
     * Stateless accessor object; each getter reads the current static value.
     */
    public static final class Names {
        public final String getDatabaseName() {
            return WhatsAppTable.getDatabaseName();
        }

        public final String getTableName() {
            return WhatsAppTable.getTableName();
        }

        public final String getDataColumn() {
            return WhatsAppTable.getDataColumn();
        }

        public final String getMediaCaptionColumn() {
            return WhatsAppTable.getMediaCaptionColumn();
        }

        public final String getRemoteJidColumn() {
            return WhatsAppTable.getRemoteJidColumn();
        }

        public final String getFromMeColumn() {
            return WhatsAppTable.getFromMeColumn();
        }

        public final String getTimestampColumn() {
            return WhatsAppTable.getTimestampColumn();
        }

        private Names() {
        }
    }
    static {

        // Each name is assigned the same value twice, so the second pass changes nothing; Names is
        // created between the passes, and its getters read the statics on every call.
        WhatsAppTable.databaseName = "msgstore.db";
        WhatsAppTable.tableName = "messages";
        WhatsAppTable.dataColumn = "data";
        WhatsAppTable.mediaCaptionColumn = "media_caption";
        WhatsAppTable.remoteJidColumn = "key_remote_jid";
        WhatsAppTable.fromMeColumn = "key_from_me";
        WhatsAppTable.timestampColumn = "timestamp";
        Names = new WhatsAppTable.Names();
        databaseName = "msgstore.db";
        tableName = "messages";
        dataColumn = "data";
        mediaCaptionColumn = "media_caption";
        remoteJidColumn = "key_remote_jid";
        fromMeColumn = "key_from_me";
        timestampColumn = "timestamp";
    }
}

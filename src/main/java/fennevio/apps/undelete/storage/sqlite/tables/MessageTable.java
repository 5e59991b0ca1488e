/*
 * Describes one SQLite message table as a pattern for recognising its records in raw bytes. The
 * column list comes from a TableSchema built from a database string or read over a QueryService,
 * and every count, header size bound and serial-type lookup is derived from it. getDeletedCount
 * reads the schema's version value, which subclasses overwrite with a column index after
 * construction, so getVisibleCount, getMinHeaderSize and findSerialOffset all depend on that
 * value. The schema sits behind a Kotlin not-null delegate, so setColumns must run before any
 * getter; initColumns does this in the MessageTable(TableSchema) constructor.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.ColumnType;
import fennevio.apps.undelete.storage.sqlite.RecordPattern;
import fennevio.apps.undelete.storage.sqlite.SerialType;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;

public class MessageTable implements RecordPattern {
    /**
     * Kotlin notNull delegate: reading it before setColumns throws IllegalStateException instead
     * of returning null.
     */
    private final ReadWriteProperty columnsDelegate = Delegates.INSTANCE.notNull();

    /**
     * Property reference that setColumns and getColumns hand to the delegate as properties[0] on
     * each access.
     */
    static final KProperty[] properties = {(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageTable.class), "columns", "getColumns()Lfennevio/apps/undelete/storage/sqlite/tables/TableSchema;"))};

    @Override
    public int getMinHeaderSize() {
        // Each serial type varint takes at least one byte, so the smallest header has one byte per
        // visible column; e.g. 12 columns with a deleted count of 3 give 9.
        return getVisibleCount();
    }

    @Override
    public int getMaxHeaderSize() {
        // A serial type varint takes at most nine bytes, so 12 columns give 108.
        return getColumnCount() * 9;
    }

    @Override
    public int getDeletedCount() {
        // Returns the schema version, which the subclass constructors set to the index of their
        // key column (address or key_remote_jid).
        return getColumns().getVersion();
    }

    @Override
    public int getColumnCount() {
        return getColumns().getRowCount();
    }

    @Override
    public int getVisibleCount() {
        // With 12 columns and a version of 3 this gives 9.
        return getColumnCount() - getDeletedCount();
    }

    @Override
    public long findSerialOffset(SerialType serialType) {
        // A NULL serial type maps straight to the full column count, without searching.
        if (serialType == SerialType.NULL) {
            return getColumnCount();
        }
        Iterator iterator;
        int index;
        ColumnDef columnDef;
        boolean compatible;
        // The first column is left out of the search.
        iterator = CollectionsKt.drop((Iterable) getColumns().getColumns(), 1).iterator();
        // index counts from the second schema column, so index 0 means schema column 1.
        index = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // -1 marks that no column is compatible; it fails the range check below, so the
                // method returns 0.
                index = -1;
                break;
            }
            columnDef = (ColumnDef) iterator.next();
            compatible = serialType.isCompatible(columnDef.getType(), columnDef.isOptional());
            if (compatible) {
                break;
            }
            index++;
        }
        long j = index;
        // Only a first match at index 0 through the deleted count, inclusive, gives an offset;
        // e.g. 12 columns, deleted count 3 and a first match at index 1 return 12 - 1 - 1 = 10,
        // while a first match at index 4 returns 0.
        if (j <= getDeletedCount() && j >= 0) {
            return ((getColumnCount() - j) - 1);
        } else {
            return 0;
        }
    }

    @Override
    public boolean matchesSerialAt(int start, int offset, SerialType serialType) {
        // The sum indexes the full column list, including the first column; positions at or past
        // its end never match.
        int pos = start + offset;
        if (pos < getColumns().getColumns().size()) {
            return serialType.isCompatible(getColumns().getColumns().get(pos).getType(),
                getColumns().getColumns().get(pos).isOptional());
        } else {
            return false;
        }
    }

    @Override
    public void mapColumnIndices(Cell cell) {
        // Maps each column name after the cell's shift to its position counted from that shift.
        Iterator iterator = SequencesKt.drop(CollectionsKt.asSequence((Iterable) getColumns().getColumns()), cell.getShift()).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object elem = iterator.next();
            int next = index + 1;
            // Guards against the running position overflowing int, in the same way as Kotlin's
            // indexed iteration.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            ColumnDef columnDef = (ColumnDef) elem;
            // Positions are relative to the shift: with a shift of 1, the second schema column
            // maps to 0.
            cell.getNames().put(columnDef.getName(), index);
            index = next;
        }
    }

    /**
     * Installs the schema and then adjusts a leading _id column. It runs inside the base
     * constructor, so subclass constructor bodies see the adjusted schema.
     */
    protected void initColumns(TableSchema defs) {
        setColumns(defs);
        TableSchema cols = getColumns();
        Iterator<ColumnDef> all = cols.getColumns().iterator();
        ColumnDef idCol = null;
        while(all.hasNext()) {
            ColumnDef cc = all.next();
            // Needs both index 0 and the exact name _id; an _id column anywhere else keeps the
            // type read from the schema.
            boolean isId = cc.getIndex() == 0 && Intrinsics.areEqual((Object)cc.getName(), (Object)("_id"));
            if (isId) {
                idCol = cc;
                break;
            }
        }
        // Only the first leading "_id" column is adjusted.
        if (idCol != null) {
            // Record matching now expects a NULL serial type in this slot, which is the form
            // SQLite writes for a rowid-alias column.
            idCol.setType(ColumnType.Null);
            idCol.setHaveDefault(false);
            idCol.setNullable(true);
        }
    }

    protected final void setColumns(TableSchema value) {
        this.columnsDelegate.setValue(this, properties[0], value);
    }

    protected final TableSchema getColumns() {
        return ((TableSchema) this.columnsDelegate.getValue(this, properties[0]));
    }

    @Override
    public boolean isCellAllowed(Cell cell) {
        // The base check accepts every cell; subclasses add their required-value tests on top of
        // it.
        return true;
    }

    public MessageTable(String db, String name) {
        this(new TableSchema(db, name));
    }

    public MessageTable(QueryService service, String name) throws RemoteException {
        // Reads the schema through the QueryService; a remote failure surfaces as RemoteException
        // before any column state is set.
        this(new TableSchema(service, name));
    }

    public MessageTable(TableSchema schema) {
        this.initColumns(schema);
    }
}

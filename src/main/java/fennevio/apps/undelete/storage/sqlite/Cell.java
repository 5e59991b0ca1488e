/*
 * Holds one SQLite record cell found in a page buffer, decodes it, and tests it against a
 * RecordPattern. The offsets are taken relative to baseOffset in the page. readSerials must run
 * before readData: it fills serials and offsets from the header, and readData then reads one value
 * per serial into data. alignShift stores in shift the first offset at which the pattern accepts
 * every column type, and getValue finds values by name through names. The lists are filled in
 * place, so the cell changes as these methods run.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class Cell implements ValueSource {

    public static enum Location {
        Unknown,
        FreeBlock,
        UnallocatedSpace,
    }

    private int baseOffset;
    private long payload;
    private long headerBytes;
    private long headerOffset;
    private long dataOffset;
    private long rowId;
    private int shift;
    private Location source;
    /**
     * Each entry pairs the type with its raw code, which BLOB and STRING need to size the value;
     * offsets holds each column's start in the data area at the same index.
     */
    private final List<Pair<SerialType, Long>> serials;
    private final List<Long> offsets;
    private final LinkedHashMap<String, Integer> names;
    private final List<Object> data;

    public Cell(int baseOffset, long payload, long headerBytes, long headerOffset, long dataOffset,
                long rowId, int shift, Location source, List<Pair<SerialType, Long>> serials, List<Long> offsets,
                LinkedHashMap<String, Integer> names, List<Object> data) {
        // Kotlin's Intrinsics checks throw at once on a null argument.
        Intrinsics.checkParameterIsNotNull(source, "source");
        Intrinsics.checkParameterIsNotNull(serials, "serials");
        Intrinsics.checkParameterIsNotNull(offsets, "offsets");
        Intrinsics.checkParameterIsNotNull(names, "names");
        Intrinsics.checkParameterIsNotNull(data, "data");
        this.baseOffset = baseOffset;
        this.payload = payload;
        this.headerBytes = headerBytes;
        this.headerOffset = headerOffset;
        this.dataOffset = dataOffset;
        this.rowId = rowId;
        this.shift = shift;
        this.source = source;
        this.serials = serials;
        this.offsets = offsets;
        this.names = names;
        this.data = data;
    }

    public final long getPayload() {
        return payload;
    }

    @Override
    public long getRowId() {
        return rowId;
    }

    public final int getShift() {
        return shift;
    }

    public final void setSource(Location l) {
        Intrinsics.checkParameterIsNotNull(l, "<set-?>");
        source = l;
    }

    public final LinkedHashMap<String, Integer> getNames() {
        return names;
    }

    // parses the serial type codes of the record header
    public final void readSerials(ByteBuffer page) {
        Intrinsics.checkParameterIsNotNull(page, "page");
        // The header starts at baseOffset + headerOffset, and headerBytes is the budget of header
        // bytes that hold serial codes.
        page.position((int) (headerOffset + baseOffset));
        long headerLen = headerBytes;
        long totalSize = 0L;
        // Each varint takes its length from the budget, and a 0-length read stops early. Codes 1,
        // 17 and 9 give offsets 0, 1 and 3: one byte for BYTE, (17 - 13) / 2 = 2 for the string,
        // none for ONE.
        while (headerLen > 0) {
            final VarintReader.Varint serialCode = VarintReader.readVarint(page);
            if (serialCode.length == 0) {
                break;
            }
            headerLen -= serialCode.length;
            final SerialType serial = SerialType.lookup.fromCode(serialCode.value);
            serials.add(TuplesKt.to(serial, Long.valueOf(serialCode.value)) );
            offsets.add(Long.valueOf(totalSize));
            totalSize += serial.getContentSize(serialCode.value);
        }
    }

    /**
     * Each value is read at baseOffset + dataOffset + its offset and appended to data in column
     * order.
     */
    public final void readData(ByteBuffer page) {
        Intrinsics.checkParameterIsNotNull(page, "page");
        int index = 0;
        for (Object o : serials) {
            int i = index + 1;
            // index only counts up from 0, so this throws only after an int overflow.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            SerialType serial = (SerialType) ((Pair) o).getFirst();
            long code = ((Number) ((Pair) o).getSecond()).longValue();
            long _off = baseOffset + dataOffset + ((Number) offsets.get(index)).longValue();
            page.position((int) _off);
            data.add(serial.readValue(code, page));
            index = i;
        }
    }

    // finds the smallest shift at which every column matches the pattern
    public final boolean alignShift(final RecordPattern pattern) {
        Intrinsics.checkParameterIsNotNull(pattern, "pattern");
        // A column count outside visibleCount..columnCount is rejected before any shift is tried.
        if (serials.size() >= pattern.getVisibleCount() && serials.size() <= pattern.getColumnCount()) {
            // A Ref, so the anonymous function sees the current shift.
            final Ref.IntRef i = new Ref.IntRef();
            i.element = 0;
            // Shifts are tried from 0 up to getDeletedCount inclusive, and the first shift at which
            // every column matches is kept.
            while (i.element <= pattern.getDeletedCount()) {
                Object o;
                for (final Iterator localIterator = SequencesKt.mapIndexed(CollectionsKt.asSequence(serials), new Function2<Integer, Pair<SerialType, Long>, Boolean>() {
                    public Boolean invoke(Integer p1, Pair<SerialType, Long> p2) {
                        return columnMatches(((Number) p1).intValue(), p2);
                    }

                    public final boolean columnMatches(int cIdx, Pair<? extends SerialType, Long> s) {
                        Intrinsics.checkParameterIsNotNull(s, "s");
                        return pattern.matchesSerialAt(cIdx, i.element, (SerialType) s.getFirst());
                    }
                }).iterator();; ) {
                    // o ends null only when every column matched; a false result leaves o as
                    // Boolean.FALSE and the next shift is tried. With deletedCount 2, if shift 0
                    // fails and shift 1 matches all columns, shift becomes 1 and true is returned.
                    if (localIterator.hasNext()) {
                        o = localIterator.next();
                        if (!((Boolean) o).booleanValue()) {
                            break;
                        }
                    } else {
                        o = null;
                        break;
                    }
                }
                if (o == null) {
                    shift = i.element;
                    return true;
                }
                ++i.element;
            }
            // No shift matched, so shift keeps its old value.
            return false;
        } else {
            return false;
        }
    }

    public final boolean matches(RecordPattern pattern) {
        Intrinsics.checkParameterIsNotNull(pattern, "pattern");
        // The decision rests wholly on the pattern's isCellAllowed.
        return pattern.isCellAllowed(this);
    }

    @Override
    public Object getValue(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        // An unknown name gives null; a known one needs readData to have filled data up to its
        // index, or get throws.
        Integer idx = names.get(name);
        return idx != null ? data.get(idx) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Cell)) return false;
        Cell cell = (Cell) o;
        // Every field takes part, including the lists and shift that the parse and alignment steps
        // change, so equality and hash move as a cell is filled.
        return this.baseOffset == cell.baseOffset &&
                this.payload == cell.payload &&
                this.headerBytes == cell.headerBytes &&
                this.headerOffset == cell.headerOffset &&
                this.dataOffset == cell.dataOffset &&
                this.getRowId() == cell.getRowId() &&
                this.shift == cell.shift &&
                Intrinsics.areEqual(this.source, cell.source) &&
                Intrinsics.areEqual(this.serials, cell.serials) &&
                Intrinsics.areEqual(this.offsets, cell.offsets) &&
                Intrinsics.areEqual(this.names, cell.names) &&
                Intrinsics.areEqual(this.data, cell.data);
    }

    @Override
    public int hashCode() {
        int result = baseOffset;
        result = 31 * result + (int) (payload ^ (payload >>> 32));
        result = 31 * result + (int) (headerBytes ^ (headerBytes >>> 32));
        result = 31 * result + (int) (headerOffset ^ (headerOffset >>> 32));
        result = 31 * result + (int) (dataOffset ^ (dataOffset >>> 32));
        final long _rowId = getRowId();
        result = 31 * result + (int) (_rowId ^ (_rowId >>> 32));
        result = 31 * result + shift;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (serials != null ? serials.hashCode() : 0);
        result = 31 * result + (offsets != null ? offsets.hashCode() : 0);
        result = 31 * result + (names != null ? names.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Cell(" +
                "baseOffset=" + baseOffset +
                ", payload=" + payload +
                ", headerBytes=" + headerBytes +
                ", headerOffset=" + headerOffset +
                ", dataOffset=" + dataOffset +
                ", rowId=" + getRowId() +
                ", shift=" + shift +
                ", source=" + source +
                ", serials=" + serials +
                ", offsets=" + offsets +
                ", names=" + names +
                ", data=" + data +
                ')';
    }
}

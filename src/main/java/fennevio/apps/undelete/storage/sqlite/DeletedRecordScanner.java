/*
 * Walks a SQLite file one page-sized block at a time, looking for leftover record bytes in each
 * b-tree page's unallocated gap and in its chain of free blocks. scanDeletedRecords drives the
 * walk: at each byte offset it tries parseCell, scanFragment and scanFreeblock in that order, each
 * expecting less of the original cell header to have survived. Each parser sizes its guess with
 * measurePayload or measureCell and then confirms it against a RecordPattern through
 * matchesRecord. All helpers share one page ByteBuffer and set its position themselves before
 * reading. A caller-supplied closure fills a ScanCallbacks object whose page filter receives
 * progress and whose record filter sees each found Cell; either returning false ends the scan with
 * the cells found so far.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.storage.io.SeekableInputStream;
import tiny.lib.kt.ext.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds deleted records in a SQLite database by scanning the unallocated
 * space and the free blocks of its b-tree pages.
 */
public final class DeletedRecordScanner
{
    /**
     * The scanner keeps all scan state in locals of scanDeletedRecords, so this single instance
     * carries nothing from one scan to the next.
     */
    public static final DeletedRecordScanner INSTANCE = new DeletedRecordScanner();

    private DeletedRecordScanner() { /* singleton */ }

    /**
     * Returns the matching cells in the order they are found. A false from either filter, or a
     * failed seek or read, ends the scan early and returns what was collected up to that point.
     */
    public List<Cell> scanDeletedRecords(
            SeekableInputStream base, RecordPattern pattern,
            Function1<? super ScanCallbacks, Unit> closure
    ) throws IOException
    {
        List<Cell> out = new ArrayList<>();

        ScanCallbacks callbacks = new ScanCallbacks();
        // The closure runs once, before any bytes are read, so the filters it installs apply to
        // every page.
        closure.invoke(callbacks);

        int pct = 0;
        // Reports zero progress up front; the result is ignored, so a false here does not stop the
        // scan.
        callbacks.getPageFilter().invoke(pct);

        byte[] bh = new byte[100];
        // These 100 bytes are the database header that the fixed offsets below index into.
        base.read(bh);

        ByteBuffer bh2 = ByteBuffer.wrap(bh);
        bh2.order(ByteOrder.BIG_ENDIAN);

        // The page size is stored as an unsigned 16-bit value
        int pageSize = bh2.getShort(16) & 0xFFFF;

        // A stored 1 stands for 65536, which does not fit in 16 bits.
        if (pageSize == 1) {
            pageSize = 65536;
        }

        // A file that is not SQLite may hold 0 here, and its pages would never advance.
        if (pageSize == 0) {
            return out;
        }

        bh2.getInt(28); // database size in pages
        long baseLen = base.getLength();
        bh2.getInt(32); // first freelist trunk page
        bh2.getInt(36); // number of freelist pages
        bh2.get(20); // reserved bytes per page

        long offset = 0;

        // One page-sized buffer and its big-endian view are reused for every page.
        byte[] buffer = new byte[pageSize];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.BIG_ENDIAN);

        // Every pageSize-aligned block of the stream is examined; only those whose type byte names
        // a b-tree page are searched.
        while (offset < baseLen) {
            try {
                base.seekTo(offset);
                base.read(buffer);
                bb.rewind();
            } catch(Exception ex) {
                Logger.logError(this, "Error", ex);
                return out;
            }

            try {
                // Page 1 holds the file header in its first 100 bytes, so its b-tree header starts
                // there; all offsets in the page count from the page start.
                int hdr = offset == 0 ? 100 : 0;
                bb.position(hdr);
                // 0x0D and 0x0A are leaf pages, 0x05 and 0x02 interior pages; any other type byte
                // leaves the page unsearched.
                byte pageType = bb.get();
                if (pageType == 0x0D || pageType == 0x0A
                        || pageType == 0x02 || pageType == 0x05) { // b-tree page
                    ByteBuffer page = bb;

                    // These reads continue from hdr + 1: the offset of the first free block, the
                    // cell count, and the start of the cell content area.
                    int ff = ByteBufferReads.readUnsignedShort(page);
                    int cc = ByteBufferReads.readUnsignedShort(page);
                    int sc = ByteBufferReads.readUnsignedShort(page);

                    // A zero content-area start is taken as 65535, the highest 16-bit offset.
                    if (sc == 0) {
                        sc = 65535;
                    }

                    ByteBufferReads.readUnsignedByte(page); // fragmented free bytes
                    // The cell pointer array follows the header, 8 bytes on leaf pages and 12 on
                    // interior ones, with 2 bytes per cell; for example, 5 cells on a leaf page
                    // put the first unallocated byte at 18.
                    int start = hdr + (pageType == 0x02 || pageType == 0x05 ? 12 : 8) + 2 * cc;
                    // The position is now hdr + 8, just past the fields read above.
                    int base2 = bb.position();

                    // Unallocated space between the cell pointers and the cell content area
                    int sentinel = sc - start;
                    int pos = start;

                    // Probing stops once two or fewer bytes remain.
                    while (sentinel > 2) {
                        Cell cell;

                        // The parsers are tried from the one that needs the most intact header to
                        // the one that needs the least; the first hit wins.
                        if ((cell = parseCell(bb, pos, sentinel, pattern)) != null) {
                            cell.setSource(Cell.Location.UnallocatedSpace);
                            out.add(cell);

                            // The cell is added before the filter is asked, so a false keeps this
                            // cell in the result and stops immediately.
                            if (!callbacks.getRecordFilter().invoke(cell)) {
                                return out;
                            }

                            // Skipping by the matched cell's payload keeps the next probe from
                            // starting inside a record already reported.
                            pos += cell.getPayload();
                            sentinel -= cell.getPayload();
                        } else if ((cell = scanFragment(bb, pos, sentinel, pattern)) != null) {
                            cell.setSource(Cell.Location.UnallocatedSpace);
                            out.add(cell);

                            if (!callbacks.getRecordFilter().invoke(cell)) {
                                return out;
                            }

                            pos += cell.getPayload();
                            sentinel -= cell.getPayload();
                        } else if ((cell = scanFreeblock(bb, pos, sentinel, pattern)) != null) {
                            cell.setSource(Cell.Location.UnallocatedSpace);
                            out.add(cell);

                            if (!callbacks.getRecordFilter().invoke(cell)) {
                                return out;
                            }

                            pos += cell.getPayload();
                            sentinel -= cell.getPayload();
                        } else {
                            // No parser matched here, so the window slides by a single byte.
                            pos += 1;
                            sentinel -= 1;
                        }
                    } // while

                    // Moves the shared position to hdr + 8 + 2 * cc; the free-block walk below
                    // sets its own positions before each read.
                    bb.position(base2 + 2 * cc);

                    // Follow the chain of free blocks
                    int tmp = ff;

                    while (tmp != 0) {
                        try {
                            ByteBuffer fbb = bb;
                            // A free block begins with a 2-byte link to the next block and then
                            // its 2-byte size, so the size is read at tmp + 2.
                            fbb.position(tmp + 2);

                            int free = ByteBufferReads.readUnsignedShort(fbb);
                            // Probing restarts at the block's own offset, so its 4-byte link and
                            // size are probed along with the block body.
                            tmp = ff;

                            // The block is probed while more than 10 of its bytes remain.
                            while (free > 10) {
                                Cell cell;

                                if ((cell = parseCell(fbb, tmp, free, pattern)) != null) {
                                    cell.setSource(Cell.Location.FreeBlock);
                                    out.add(cell);

                                    if (!callbacks.getRecordFilter().invoke(cell)) {
                                        return out;
                                    }

                                    tmp += cell.getPayload();
                                    free -= cell.getPayload();
                                } else if ((cell = scanFragment(fbb, tmp, free, pattern)) != null) {
                                    cell.setSource(Cell.Location.FreeBlock);
                                    out.add(cell);

                                    if (!callbacks.getRecordFilter().invoke(cell)) {
                                        return out;
                                    }

                                    tmp += cell.getPayload();
                                    free -= cell.getPayload();
                                } else if ((cell = scanFreeblock(fbb, tmp, free, pattern)) != null) {
                                    cell.setSource(Cell.Location.FreeBlock);
                                    out.add(cell);

                                    if (!callbacks.getRecordFilter().invoke(cell)) {
                                        return out;
                                    }

                                    tmp += cell.getPayload();
                                    free -= cell.getPayload();
                                } else {
                                    tmp += 1;
                                    free -= 1;
                                }
                            } // while

                            // The block's first two bytes give the offset of the next free block.
                            fbb.position(ff);

                            int gg = ByteBufferReads.readUnsignedShort(fbb);
                            // Free blocks are chained in ascending order, so a link back to
                            // this block or an earlier one is a cycle.
                            if (gg != 0 && gg <= ff) {
                                Logger.logError(this, "Cycle link found at " + gg, null);
                                break;
                            }

                            fbb.position(gg);
                            // The next pass both probes and reads its link from the new block.
                            tmp = ff = gg;
                        } catch(Exception ex) {
                            // A bad offset ends only this page's chain; the page loop carries on
                            // with the next page.
                            Logger.logWarning(this, "Error on seeking free block", ex);
                            break;
                        }
                    } // while
                }
            } catch(Exception ex) {
                // Any other failure on a page is logged and the scan moves on to the next page.
                Logger.logError(this, "Error", ex);
            }

            offset += pageSize;

            // Progress is in hundredths of a percent: offset 512000 of a 1024000-byte file gives
            // 5000, and the end of the file gives 10000. The page filter is only called when this
            // value changes.
            int newPct = Math.round(offset / (float)baseLen * 10000);
            if (newPct != pct) {
                if (!callbacks.getPageFilter().invoke(newPct)) {
                    break;
                }

                pct = newPct;
            }
        } // while

        return out;
    }

    /**
     * Reads the serial types and only when alignShift accepts them reads the column data and maps
     * column indices, then returns the pattern's verdict. Any of these steps reading past the
     * buffer throws to the calling parser, which treats it as no match.
     */
    private boolean matchesRecord(ByteBuffer bb, Cell cell, RecordPattern pattern)
    {
        cell.readSerials(bb);

        if (cell.alignShift(pattern)) {
            cell.readData(bb);
            pattern.mapColumnIndices(cell);

            if (cell.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the cell as an intact table leaf cell: payload size, rowid, then the record header
     * size. Each of the three varints must be real, and both sizes must fit inside threshold.
     */
    private Cell parseCell(ByteBuffer bb, int pos, int threshold, RecordPattern pattern)
    {
        try {
            bb.position(pos);

            VarintReader.Varint sizeVarint = VarintReader.readVarint(bb);

            // A length of 0 marks VarintReader's sentinel, which is returned when the read runs
            // past the buffer end.
            if (sizeVarint.length == 0 || sizeVarint.value == 0 || sizeVarint.value > threshold) {
                return null;
            }

            VarintReader.Varint keyVarint = VarintReader.readVarint(bb);

            if (keyVarint.length == 0 || keyVarint.value <= 0) {
                return null;
            }

            VarintReader.Varint hdrVarint = VarintReader.readVarint(bb);

            if (hdrVarint.length == 0 || hdrVarint.value <= 0
                    || hdrVarint.value > threshold) {
                return null;
            }

            // This is the number of serial-type bytes after the header-size varint itself.
            long payload = hdrVarint.value - hdrVarint.length;

            long payload2 = measurePayload(bb, bb.position(), payload, pattern);

            // For example, header size 3 with serial types 0x01 and 0x19 gives content of 1 + 6 =
            // 7, and 7 + 3 must equal the payload size 10 for the cell to be accepted.
            if (payload2 + hdrVarint.value != sizeVarint.value) {
                return null;
            }

            // The header here is the bytes taken by the three varints, and the cell spans that
            // plus the serial-type bytes.
            long header = sizeVarint.length + keyVarint.length + hdrVarint.length;

            Cell cell = new Cell(
                    pos,
                    sizeVarint.value,
                    payload,
                    header,
                    header + payload,
                    keyVarint.value,
                    0,
                    Cell.Location.Unknown, new ArrayList<>(), new ArrayList<>(),
                    new LinkedHashMap<>(), new ArrayList<>()); // the last six values are the defaults

            if (matchesRecord(bb, cell, pattern)) {
                return cell;
            }
        } catch(Exception ex) { }

        return null;
    }

    /**
     * Handles a cell whose payload size and rowid are gone, taking the first varint as the record
     * header size. That size must lie strictly between the pattern's minimum and maximum header
     * sizes, and the content it describes must be shorter than threshold.
     */
    public Cell scanFragment(ByteBuffer page, int pos, int threshold, RecordPattern pattern)
    {
        try {
            page.position(pos);
            VarintReader.Varint sizeVarint = VarintReader.readVarint(page);

            if ((sizeVarint.value <= pattern.getMinHeaderSize())
                    || sizeVarint.value >= pattern.getMaxHeaderSize()) {
                return null;
            }

            long payload = measurePayload(page,
                    pos + sizeVarint.length,
                    sizeVarint.value - sizeVarint.length,
                    pattern);

            if (payload <= 0 || payload >= threshold) {
                return null;
            }

            // -1 fills the slot where parseCell puts the rowid, since no rowid survives here.
            Cell cell = new Cell(
                    pos, // offset
                    payload + sizeVarint.value, // length
                    sizeVarint.value - sizeVarint.length,
                    sizeVarint.length, // header
                    sizeVarint.value,
                    -1L,
                    0,
                    Cell.Location.Unknown, new ArrayList<>(), new ArrayList<>(),
                    new LinkedHashMap<>(), new ArrayList<>()); // the last six values are the defaults

            if (matchesRecord(page, cell, pattern)) {
                return cell;
            }
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Handles a cell whose header-size varint is gone as well: measureCell estimates how many
     * bytes of serial types start at pos. Then measurePayload sums the content those types
     * describe.
     */
    public Cell scanFreeblock(ByteBuffer page, int pos, int threshold, RecordPattern pattern)
    {
        try {
            page.position(pos);
            long cellSize = measureCell(page, pos, threshold, pattern);

            if (cellSize == 0) {
                return null;
            }

            long payload = measurePayload(page, pos, cellSize, pattern);
            if (payload <= 0) {
                return null;
            }

            // -2 fills the rowid slot, distinguishing these cells from the -1 used by
            // scanFragment.
            Cell cell = new Cell(
                    pos, // cellOffset
                    cellSize + payload, // cellSize
                    cellSize,
                    0, // header
                    cellSize,
                    -2,
                    0,
                    Cell.Location.Unknown, new ArrayList<>(), new ArrayList<>(),
                    new LinkedHashMap<>(), new ArrayList<>()); // the last six values are the defaults

            if (matchesRecord(page, cell, pattern)) {
                return cell;
            }
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Walks serial types from start, summing in length the content bytes they describe and in val
     * the header bytes they occupy, and returns val or 0 on rejection. For example, serial type
     * 0x17 adds (23 - 13) / 2 = 5 content bytes and 1 header byte.
     */
    public long measureCell(ByteBuffer page, int start, int tail, RecordPattern pattern)
            throws IOException
    {
        page.position(start);

        boolean first = true;
        long length = 0;
        long val = 0;
        long runCount = 0;
        long lastType = 0;
        long numCols = 0;
        long typeCount = 0;

        do {
            VarintReader.Varint vi = VarintReader.readVarint(page);
            // Only the sentinel varint has a negative value, so this means the read ran past the
            // buffer end.
            if (vi.value < 0) {
                return 0;
            }

            if (first) {
                // The expected column count follows from the first serial type
                typeCount = pattern.findSerialOffset(SerialType.lookup.fromCode(vi.value));

                first = false;
            }

            if (vi.value == 1) {
                length += 1;
            } else if (vi.value == 2) {
                length += 2;
            } else if (vi.value == 3) {
                length += 3;
            } else if (vi.value == 4) {
                length += 4;
            } else if (vi.value == 5) {
                length += 6;
            } else if (vi.value == 6 || vi.value == 7) {
                length += 8;
            } else if (vi.value >= 12 && (vi.value % 2) == 0) {
                length += (vi.value - 12) / 2;
            } else if (vi.value >= 13 && (vi.value % 2) != 0) {
                length += (vi.value - 13) / 2;
            }

            numCols++;

            // Going past the pattern's column count returns the header bytes counted so far
            // instead of rejecting.
            if (numCols > pattern.getColumnCount()) {
                return val;
            }

            // Once the described content reaches tail, the header is accepted only if its size
            // lies within the pattern's bounds and enough columns have been seen.
            if (length >= tail) {
                if (pattern.getMinHeaderSize() > val) {
                    return 0;
                }

                if (pattern.getMaxHeaderSize() < val) {
                    return 0;
                }

                if (numCols < pattern.getVisibleCount()) {
                    return 0;
                }

                return val;
            }

            // A run of NULL serial types, for example a stretch of zeroed bytes, is rejected once
            // it grows past 30.
            if (lastType == 0 && vi.value == 0) {
                runCount += 1;
            } else {
                runCount = 0;
            }

            if (runCount > 30) {
                return 0;
            }

            // The current serial type's own bytes are added only after the checks above, so a
            // return from them leaves them out of val.
            val += vi.length;

            lastType = vi.value;
        } while (typeCount == 0 || typeCount != numCols);

        // The loop only ends here when the column count reaches the count implied by the first
        // serial type.
        return val;
    }

    /**
     * Reads varints from beginAt until bofTail header bytes are consumed, summing the content
     * bytes each serial type describes. Returns 0 when the column count falls outside the
     * pattern's visible and total counts. For example, header bytes 0x01 0x17 with bofTail 2 give
     * two columns and 1 + 5 = 6.
     */
    private long measurePayload(
            ByteBuffer bb, int beginAt, long bofTail, RecordPattern pattern
    ) throws IOException
    {
        bb.position(beginAt);

        int pos = 0;
        long numCols = 0;
        long payload = 0;

        while (pos < bofTail) {
            VarintReader.Varint vi = VarintReader.readVarint(bb);

            // A length of 0 means the sentinel, that is, the buffer ended mid-header.
            if (vi.length == 0) {
                break;
            }

            // pos counts header bytes consumed, which is what bofTail bounds.
            pos += vi.length;
            numCols += 1;

            if (vi.value == 1) {
                payload += 1;
            } else if (vi.value == 2) {
                payload += 2;
            } else if (vi.value == 3) {
                payload += 3;
            } else if (vi.value == 4) {
                payload += 4;
            } else if (vi.value == 5) {
                payload += 6;
            } else if (vi.value == 6 || vi.value == 7) {
                payload += 8;
            } else if (vi.value >= 12 && (vi.value % 2) == 0) {
                payload += (vi.value - 12) / 2;
            } else if (vi.value >= 13 && (vi.value % 2) != 0) {
                payload += (vi.value - 13) / 2;
            }
        }

        if (numCols < pattern.getVisibleCount() || numCols > pattern.getColumnCount()) {
            return 0;
        }

        return payload;
    } // measurePayload

    /**
     * A holder the caller's closure configures before the scan. Unset filters default to instances
     * that accept every page and every record, so the scan runs to the end of the file.
     */
    public static final class ScanCallbacks {
        private Function1<? super Integer, Boolean> pageFilter = AcceptAllPages.INSTANCE;
        private Function1<? super Cell, Boolean> recordFilter = AcceptAllRecords.INSTANCE;

        /**
         * The getters cast away the wildcard, so that scanDeletedRecords can call the filters with
         * plain Integer and Cell values.
         */
        public Function1<Integer, Boolean> getPageFilter() { return (Function1<Integer, Boolean>) pageFilter; }
        public Function1<Cell, Boolean> getRecordFilter() { return (Function1<Cell, Boolean>) recordFilter; }

        public void setPageFilter(Function1<? super Integer, Boolean> block) {
            this.pageFilter = block;
        }
        public void setRecordFilter(Function1<? super Cell, Boolean> block) {
            this.recordFilter = block;
        }

        /**
         * Kotlin lambda object of arity one. The generic invoke forwards to the typed one, which
         * returns true for every record.
         */
        static final class AcceptAllRecords extends Lambda implements Function1 {
            public static final AcceptAllRecords INSTANCE = new AcceptAllRecords();
            AcceptAllRecords() { super(1); }

            @Override
            public Object invoke(Object o) {
                return invoke((Cell) o);
            }

            public final boolean invoke(Cell it) {
                return true;
            }
        } // AcceptAllRecords

        static final class AcceptAllPages extends Lambda implements Function1 {
            public static final AcceptAllPages INSTANCE = new AcceptAllPages();
            AcceptAllPages() { super(1); }

            @Override
            public Object invoke(Object o) {
                // The boxed progress value is unboxed before the typed invoke, which accepts every
                // page.
                return invoke(((Number) o).intValue());
            }

            public final boolean invoke(int it) { return true; }
        } // AcceptAllPages
    } // ScanCallbacks
} // DeletedRecordScanner

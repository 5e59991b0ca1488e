/*
 * Lets the record scanner test a carved header against one table. It checks header length first,
 * then the column count the first serial type implies, then each column, before mapping and
 * accepting the cell.
 */
package fennevio.apps.undelete.storage.sqlite;

/**
 * Column layout of one table as DeletedRecordScanner matches carved records against it.
 * getColumnCount is the table's column count and getDeletedCount the most leading columns a carved
 * record may have lost, so a record holds between getVisibleCount and getColumnCount columns.
 */
public interface RecordPattern {

    /** Smallest record header length in bytes. */
    int getMinHeaderSize();

    /** Largest record header length in bytes. */
    int getMaxHeaderSize();

    int getDeletedCount();

    int getColumnCount();

    /**
     * With 5 columns and at most 2 lost, this is 3.
     */
    int getVisibleCount();

    /** Number of columns a record has when its first serial type is serialType; 0 if unknown. */
    long findSerialOffset(SerialType serialType);

    /** Whether serialType fits the column at start + offset. */
    boolean matchesSerialAt(int start, int offset, SerialType serialType);

    /** Maps the column names to the cell's value indices. */
    void mapColumnIndices(Cell cell);

    boolean isCellAllowed(Cell cell);
}

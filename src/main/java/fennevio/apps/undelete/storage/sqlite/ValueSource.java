/*
 * Lets code read carved and live rows the same way.
 */
package fennevio.apps.undelete.storage.sqlite;

/**
 * A row's values by column name, carved or read live.
 */
public interface ValueSource {

    /** The row id. */
    long getRowId();

    Object getValue(String column);
}

/*
 * Null through Blob mirror SQLite's five storage classes.
 */
package fennevio.apps.undelete.storage.sqlite;

/**
 * The kind of value a table column holds, as SerialType and TableSchema match them.
 */
public enum ColumnType {
    Null,
    Integer,
    Float,
    String,
    Blob,
    Reserved,
    Any,
}

/*
 * Holds a row as a fixed id plus a column-to-value map and answers ValueSource lookups from them;
 * a column missing from the map reads as null.
 */
package fennevio.apps.undelete.ui.fragments.restore

import fennevio.apps.undelete.storage.sqlite.ValueSource

/**
 * A row read from the live table, or one the restore screen made: its id and its values by column
 * name. The id is the row's stable id in the lists.
 */
class RestoredMessage(private val id: Long, private val values: Map<String, Any?>) : ValueSource {

    override fun getRowId(): Long = id

    override fun getValue(column: String): Any? = values[column]
}

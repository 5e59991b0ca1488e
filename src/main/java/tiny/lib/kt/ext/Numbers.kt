@file:JvmName("Numbers")

package tiny.lib.kt.ext

/** value as a percentage of total (0 when total is 0). */
fun percent(value: Long, total: Long): Float = if (total == 0L) 0f else value * 100f / total

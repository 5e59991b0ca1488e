@file:JvmName("Files")

package tiny.lib.kt.ext

import java.io.File

/** True when the file exists and can be read. */
fun File.isAccessible(): Boolean = exists() && canRead()

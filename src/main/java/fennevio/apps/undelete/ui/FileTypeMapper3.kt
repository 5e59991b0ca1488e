/*
 * Function object that maps an integer code to a FileType through FileType.fromInt.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.FileType

internal object FileTypeMapper3 : (Int) -> FileType {
    override fun invoke(fileType: Int) = toFileType(fileType)
    fun toFileType(fileType: Int): FileType = FileType.fromInt(fileType)
}

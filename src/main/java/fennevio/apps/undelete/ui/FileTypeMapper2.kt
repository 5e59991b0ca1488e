/*
 * Function object that maps an integer type code to a FileType through FileType.fromInt.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.FileType

internal object FileTypeMapper2 : (Int) -> FileType {
    override fun invoke(fileType: Int): FileType = toFileType(fileType)
    fun toFileType(fileType: Int): FileType = FileType.fromInt(fileType)
}

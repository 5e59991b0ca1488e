/*
 * Matches file type items in the same category as the given item, excluding header rows.
 */
package fennevio.apps.undelete.ui

internal class CategoryFilter(private val item: WizardActivity.FileTypeItem) {
    fun matchesCategory(i: WizardActivity.FileTypeItem): Boolean {
        return !i.isHeader
                && (i.fileType.category == item.category)
    }
}

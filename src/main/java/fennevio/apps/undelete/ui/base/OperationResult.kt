package fennevio.apps.undelete.ui.base

/**
 * Outcome of a long task (a scan, a restore): whether it succeeded, and the last message it gave.
 */
class OperationResult @JvmOverloads constructor(val success: Boolean, var message: String? = null)

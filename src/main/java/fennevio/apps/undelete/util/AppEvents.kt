/*
 * Holds event names and extra keys shared between screens; the private constructor leaves only the
 * companion's values to use.
 */
package fennevio.apps.undelete.util

/**
 * Names of the app's events (posted through EventLogger) and of the extras its screens pass on.
 * The purchase event is AppSettings.purchaseAction.
 */
class AppEvents private constructor() {
    companion object {
        /** Posted when the licence state may have changed (key app or billing). */
        val licenseEvent = "license_status_changed"

        val EVENT_APP_DATA_RESTORE = "app_data_restore"

        val EXTRA_FILE_PATH = "file_path"
        val EXTRA_RESTORE_TYPE = "restore_type"
        /**
         * Read as a boolean, where an absent key means false.
         */
        val EXTRA_USE_ROOT = "use_root"
        val EXTRA_USER_NAME = "user_name"
        val EXTRA_PACKAGE_INFO = "package_info"
    }
}

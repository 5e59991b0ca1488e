/*
 * Base fragment for job screens. setState and canGoBack are defaults to override, and
 * getJobActivity returns null when the host is missing or is not a JobActivity.
 */
package fennevio.apps.undelete.ui.base

import tiny.lib.misc.app.ExKtFragment

/**
 * A job's screen inside a JobActivity: told when the job goes to the background and back, and
 * asked whether Back may leave.
 */
abstract class JobFragment : ExKtFragment() {

    open fun setState(state: JobActivity.JobState) {
    }

    open fun canGoBack(): Boolean = true

    fun getJobActivity(): JobActivity? = activity as? JobActivity
}

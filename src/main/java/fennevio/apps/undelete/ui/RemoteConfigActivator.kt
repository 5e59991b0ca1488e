/*
 * Completion listener that activates fetched Firebase Remote Config values whenever a fetch
 * completes, without checking success.
 */
package fennevio.apps.undelete.ui

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

private val onConfigFetch = OnCompleteListener<Void> {
    FirebaseRemoteConfig.getInstance().activateFetched()
}

/*
 * Checks that ExKtFragment inflates the layout named as text in @ContentView. It also checks that
 * a property delegated to ViewBuildersKt.createView resolves to the view whose id has the
 * property's name. commitNow attaches the fragment at once, so its view exists before the
 * assertions.
 */
package tiny.lib.misc.app

import android.support.v4.app.FragmentActivity
import android.widget.EditText
import fennevio.apps.undelete.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tiny.lib.kt.ext.app.AppContextHolder
import tiny.lib.misc.annotations.ContentView

@RunWith(RobolectricTestRunner::class)
class ExKtFragmentTest {

    /**
     * The layout is given as the text of its resource name, not as an id.
     */
    @ContentView("R.layout.preference_slider_dialog")
    class SliderFragment : ExKtFragment() {
        /**
         * Only the property name library_edit_value ties this property to the view with that id.
         */
        val library_edit_value: EditText by ViewBuildersKt.createView(this, null)
    }

    @Test
    fun theLayoutNamedInTheAnnotationIsInflatedAndAViewIsFoundByThePropertyName() {
        AppContextHolder.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SliderFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // Both lookups must give the very same view object.
        assertEquals(fragment.view!!.findViewById<EditText>(R.id.library_edit_value), fragment.library_edit_value)
        assertEquals(R.id.library_edit_value, fragment.library_edit_value.id)
    }
}

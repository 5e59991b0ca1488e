/*
 * Shows the installed version and lets the user clear their ad-consent choice.
 */
package fennevio.apps.undelete.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.BaseAdsActivity

/**
 * The app's name and version, and the reset of the ad-consent choice: the next ads screen asks
 * again.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // versionName is read from the running package's own PackageInfo and put into the
        // aboutVersion string.
        findViewById<TextView>(R.id.version)!!.text =
                getString(R.string.aboutVersion, packageManager.getPackageInfo(packageName, 0).versionName)
        findViewById<View>(R.id.resetConsent)!!.setOnClickListener {
            // Both the consent SDK's stored status and the status handed to BaseAdsActivity are
            // reset, so neither keeps the earlier choice.
            ConsentInformation.getInstance(this).consentStatus = ConsentStatus.UNKNOWN
            BaseAdsActivity.setConsentStatus(null)
            Toast.makeText(this, R.string.aboutConsentReset, Toast.LENGTH_SHORT).show()
        }
    }
}

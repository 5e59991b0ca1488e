package fennevio.apps.undelete

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import fennevio.apps.undelete.modules.AffiliateProvider
import fennevio.apps.undelete.ui.base.NotificationChannels
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.FileUtils
import fennevio.apps.undelete.util.ads.AdsManager
import tiny.lib.kt.ext.app.AppContextHolder
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.addSingletonFactory
import java.io.IOException

/**
 * The application: sets up the context holder, what the screens take from Injekt, and the
 * notification channel.
 */
class UndeleterApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.init(this)

        // Each singleton factory runs at most once, on the first Injekt lookup of its type.
        Injekt.addSingletonFactory { Picasso.Builder(this).addRequestHandler(FoundFileThumbnails()).build() }
        Injekt.addSingletonFactory { FirebaseAnalytics.getInstance(this) }
        Injekt.addSingletonFactory { AffiliateProvider() }
        Injekt.addSingletonFactory { AdsManager(this) }

        NotificationChannels.ensureCreated(this)
    }

    /**
     * Loads "undeleter://indices/N": a thumbnail of the scanner's found file N (an image, decoded
     * to the requested size or 40dp). Any other file fails, so the list shows its type's icon.
     */
    private inner class FoundFileThumbnails : RequestHandler() {
        override fun canHandleRequest(data: Request): Boolean =
                data.uri?.scheme == "undeleter" && data.uri.host == "indices"

        override fun load(request: Request, networkPolicy: Int): Result {
            val file = request.uri.lastPathSegment?.toIntOrNull()?.let { FileSystemScanner.instance.getFile(it) }
            if (file == null || file.type.category != 1) throw IOException("No thumbnail for ${request.uri}")

            // 40dp in pixels: density 2.0 gives 80, and density 2.625 gives 105 after truncation.
            val size = (40 * resources.displayMetrics.density).toInt()
            val bitmap = FileUtils.decodeAndResample(file,
                    if (request.hasSize()) request.targetWidth else size,
                    if (request.hasSize()) request.targetHeight else size)
                    ?: throw IOException("Can't decode ${request.uri}")
            return Result(bitmap, Picasso.LoadedFrom.DISK)
        }
    }
}

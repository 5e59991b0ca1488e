/*
 * Drives the setup wizard under Robolectric from the welcome page through the root check, scan
 * type, volume and restore type pages, then checks the intent it finally starts. Before each test,
 * setUp points StorageService at a temporary mounts table that lists one shared ext4 image. It
 * also grants storage permission and clears the root-requested flag, so every test starts on the
 * welcome page. tearDown restores root, the service shadow and the property, because that state
 * outlives a single test. waitFor pumps the main looper until a page is reached, content reads the
 * view of the page in front, and clickRow taps a list row; walkToRestoreType chains these and
 * returns the chosen volume.
 */
package fennevio.apps.undelete.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.DiskImages
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.svc.StorageService
import fennevio.apps.undelete.ui.base.wizard.Wizard
import fennevio.apps.undelete.util.AppEvents
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileSystemScanner
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tiny.lib.billing.v3.BillingProcessor
import tiny.lib.misc.shell.LoopbackRootExecutor
import tiny.root.rt.ServiceManagerShadow
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// the storage helper is published and found by name
@Config(shadows = [ServiceManagerShadow::class])
class WizardActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    companion object {
        // The smallest complete PDF; the generic scan must find these bytes and report their exact
        // length as the file's size.
        private val PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [] /Count 0 >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").toByteArray()
        // 400 × 4096 = 1,638,400 bytes, which lies inside the 4M image and is block 400 when
        // counted in 4 KiB blocks.
        private const val PDF_AT = 400L * 4096

        /**
         * An ext4 image whose free blocks hold a PDF: one for all tests, as the scanner keeps the
         * volumes of the first mounts table it read.
         */
        private val image: File by lazy {
            // A JVM temp file, not the TemporaryFolder rule, because the rule's folder is deleted
            // after each test while this image is shared by all of them.
            File.createTempFile("wizard", ".img").also {
                it.deleteOnExit()
                // -F lets mke2fs format a plain file, 1024 sets the block size and 4M the image
                // size; with 1 KiB blocks the PDF offset is block 1600 of the file system, but 400
                // in the scanner's 4 KiB units.
                DiskImages.run(null, "mke2fs", "-q", "-F", "-t", "ext4", "-b", "1024", it.path, "4M")
                // Writes over whatever the image holds at that offset; use closes the file even if
                // the write throws.
                RandomAccessFile(it, "rw").use { raf -> raf.seek(PDF_AT); raf.write(PDF) }
            }
        }
    }

    private lateinit var activity: WizardActivity
    private lateinit var wizard: Wizard

    @Before
    fun setUp() {
        // the device: an image file listed in a mounts table
        val mounts = tmp.newFile("mounts").apply { writeText("${image.path} /storage/sdcard ext4 rw 0 0\n") }
        // Set before the activity is built, so the volume list comes from this one-line table.
        System.setProperty(StorageService.MOUNTS_SETTING, mounts.path)
        // Without this grant the storage step would stop the walk; walkToRestoreType relies on it
        // passing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the welcome page shows until root was once granted
        AppSettings.INSTANCE.setRootRequested(false)
        // setup() takes the activity through create, start, resume and visible, so the welcome
        // page is already laid out.
        activity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        wizard = activity.findViewById(R.id.wizard)!!
    }

    @After
    fun tearDown() {
        // Root availability is static state on LoopbackRootExecutor; withoutRootShowsRootHelp
        // turns it off, so it is switched back on here for the next test.
        LoopbackRootExecutor.setRootGranted(true)
        ServiceManagerShadow.reset()
        System.clearProperty(StorageService.MOUNTS_SETTING)
    }

    /** Runs the main looper (page slides, the root check's answer) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Ten-second deadline; each round moves the looper clock on by 500 ms so animated page
        // slides and the posted root answer can run.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (condition() || System.currentTimeMillis() > end) break
            // Gives background work, such as the root check, real time to post its result between
            // rounds.
            Thread.sleep(20)
        }
        // Re-checks once more so a timeout fails here instead of letting the test go on from the
        // wrong page.
        assertTrue(condition())
    }

    private fun next() = activity.findViewById<View>(R.id.wizardNext)!!

    /** The content view of the page in front. */
    private fun <T : View> content(): T {
        // Takes child 0 of the pages container as the page in front.
        val page = activity.findViewById<ViewGroup>(R.id.wizardPages)!!.getChildAt(0)
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's use
        // of the view.
        @Suppress("UNCHECKED_CAST")
        return page.findViewById<ViewGroup>(R.id.wizardContent)!!.getChildAt(0) as T
    }

    /**
     * Passes a null view with the adapter's own id, which goes to the list's item click listener
     * just as a tap would.
     */
    private fun clickRow(position: Int) = content<ListView>().let { it.performItemClick(null, position, it.getItemIdAtPosition(position)) }

    /** Welcome, root check, scan type, storage (granted), then the first volume. */
    private fun walkToRestoreType(scanType: Int): StorageVolume {
        assertEquals(WizardActivity.stepStart, wizard.currentPage)
        next().performClick()
        // The Next button stays disabled until the root check answers, so the wait covers both the
        // page and the button.
        waitFor { wizard.currentPage == WizardActivity.stepRootCheck && next().isEnabled }
        next().performClick()
        waitFor { wizard.currentPage == WizardActivity.stepScanType }
        // The radio id chosen here sets the scan type that later lands in the ScanActivity extras.
        content<RadioGroup>().check(scanType)
        next().performClick()
        // The volumes page may show another view before its list is ready, so the wait also
        // requires a ListView.
        waitFor { wizard.currentPage == WizardActivity.stepVolumes && content<View>() is ListView }
        // Row 0 is the one mount in the table, the image at /storage/sdcard.
        val volume = content<ListView>().getItemAtPosition(0) as StorageVolume
        // Tapping a volume row moves on by itself; Next is not pressed.
        clickRow(0)
        waitFor { wizard.currentPage == WizardActivity.stepRestoreType }
        return volume
    }

    @Test
    fun walksToScanWithChosenVolumeFlagsAndTypes() {
        val volume = walkToRestoreType(R.id.scanDeep)
        // Row 0 on the restore type page takes the file branch; row 1 leads to app data instead.
        clickRow(0)
        waitFor { wizard.currentPage == WizardActivity.stepFileTypes }
        // Next stays disabled until at least one file type is picked.
        assertTrue(!next().isEnabled)
        activity.findViewById<View>(R.id.wizardHelp)!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // the "Images" header selects the image types, and only them
        clickRow(0)
        next().performClick()

        // nextStartedActivity removes the intent from the queue, so it can be read only once.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, intent.component!!.className)
        assertEquals(volume.path, intent.getParcelableExtra<StorageVolume>(ScanActivity.EXTRA_VOLUME)!!.path)
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertTrue(intent.getBooleanExtra(ScanActivity.EXTRA_DEEP_SCAN, false))
        assertTrue(!intent.getBooleanExtra(ScanActivity.EXTRA_SHRED_FILES, true))
        assertTrue(!intent.getBooleanExtra(ScanActivity.EXTRA_GENERIC_SCAN, true))
        // Expected ordinals in enum order: the types of category 1 that the chooser shows.
        val images = FileType.values().filter { it.category == 1 && it.visibleInChooser }.map { it.ordinal }
        assertArrayEquals(images.toIntArray(), intent.getIntArrayExtra(ScanActivity.EXTRA_FILE_TYPES))
    }

    /** A generic scan carves the volume block by block: behind the test's own purchase it lists the PDF in free blocks. */
    @Test
    fun genericScanCarvesFilesOutOfTheVolume() {
        // The generic scan sits behind the full purchase; the flag is cleared in the finally block
        // so later tests run unlicensed.
        BillingProcessor.get().setPurchasedForTest(activity.getString(R.string.managedItemFull), true)
        walkToRestoreType(R.id.scanGeneric)
        clickRow(0)
        waitFor { wizard.currentPage == WizardActivity.stepFileTypes }
        // every type: each category's header
        content<ListView>().let { list -> (0 until list.count).filter { list.adapter.getItemViewType(it) == 0 }.forEach(::clickRow) }
        next().performClick()

        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(activity).nextStartedActivity)
        // The theme is set before setup, since the screen is inflated during create.
        scan.get().setTheme(R.style.AppTheme)
        try {
            val screen = scan.setup().get()
            // Done when the progress container is empty and the scanner has found something.
            DeletedFilesVolume.idleUntil { screen.progress.childCount == 0 && FileSystemScanner.instance.foundFiles.isNotEmpty() }
            // single fails if no PDF or more than one PDF was carved.
            val pdf = FileSystemScanner.instance.foundFiles.single { it.type == FileType.PDF }
            // its start, in the generic engine's 4 KiB blocks
            assertEquals(PDF_AT / 4096, pdf.dateDeleted)
            assertEquals(PDF.size.toLong(), pdf.size2)
        } finally {
            // Runs even when an assertion fails, so the scan activity is torn down and the
            // purchase does not leak into other tests.
            scan.pause().stop().destroy()
            BillingProcessor.get().setPurchasedForTest(activity.getString(R.string.managedItemFull), false)
        }
    }

    @Test
    fun restoreTypeBranchOpensAppDataRestoreForChosenSource() {
        walkToRestoreType(R.id.scanFast)
        // Row 1 on the restore type page leads to the app data page.
        clickRow(1)
        waitFor { wizard.currentPage == WizardActivity.stepAppData }
        // Row 1 on the app data page picks source 1, which shows up as EXTRA_RESTORE_TYPE below.
        clickRow(1)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AppDataRestoreActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra(AppEvents.EXTRA_RESTORE_TYPE, -1))
        // The root check passed during the walk, so the restore is expected to use root.
        assertTrue(intent.getBooleanExtra(AppEvents.EXTRA_USE_ROOT, false))
    }

    @Test
    fun withoutRootShowsRootHelp() {
        // Set before leaving the welcome page, so the root check fails.
        LoopbackRootExecutor.setRootGranted(false)
        next().performClick()
        // The root help screen is started asynchronously once the check answers.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SupportRootActivity::class.java.name, intent.component!!.className)
        // Without root the wizard stays put: Next is disabled.
        assertTrue(!next().isEnabled)

        val help = Robolectric.buildActivity(SupportRootActivity::class.java, intent).setup().get()
        // A second of looper time lets the help screen set its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(help.getString(R.string.supportRootTitle), help.findViewById<TextView>(R.id.wizardTitle)!!.text.toString())
    }
}

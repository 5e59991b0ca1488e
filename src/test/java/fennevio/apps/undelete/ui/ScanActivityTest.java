/*
 * Runs ScanActivity under Robolectric on a small ext4 image and checks the category tabs, sorting
 * and size filtering, the background notification's pause and resume, and aborting. Found files
 * are read from FileSystemScanner's shared sorted lists, with list 0 behind the All tab. The scan
 * works off the main thread, so idleUntil alternates draining the main looper with short real
 * sleeps. HeldSleep can park the scan thread on a latch so a test acts while a scan is surely
 * running; tearDown always opens that latch and resets the shared settings, purchase and service
 * shadow so nothing carries over to later tests.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.DiskImages;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileSystemScanner;
import fennevio.apps.undelete.util.UndeleteService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.root.rt.ServiceManagerShadow;

/**
 * The scan screen as the wizard opens it, on an ext4 image where photo.jpg (10000 bytes) and
 * sub/song.mp3 (70000 bytes) were deleted.
 */
@RunWith(RobolectricTestRunner.class)
// the storage helper is published and found by name; the scan can be held after the volume opened
@Config(shadows = {ServiceManagerShadow.class, ScanActivityTest.HeldSleep.class})
public class ScanActivityTest {
    /**
     * The scan sleeps once, off the main thread, while the found files' mount settles (after the
     * volume opened, before the scan's passes). While {@link #gate} is closed that sleep waits for
     * it, so a test can act on a scan that is surely running; {@link #held} opens when it waits.
     */
    @Implements(SystemClock.class)
    public static class HeldSleep extends ShadowPausedSystemClock {
        /**
         * Starts at zero so sleeps pass straight through; startHeld swaps in a count of one to
         * hold the scan, and countDown opens it again. volatile because the scan thread reads a
         * field the test thread replaces.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * Counted down by the scan thread when it reaches the held sleep; startHeld waits on it to
         * know the scan is parked.
         */
        static volatile CountDownLatch held = new CountDownLatch(1);

        @Implementation
        protected static void sleep(long millis) {
            // Only sleeps off the main thread are held: holding the main looper would stall the
            // test itself, which drives that looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                held.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the scan thread can still see it, and the
                    // sleep then goes on as usual.
                    Thread.currentThread().interrupt();
                }
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ScanActivity> controller;
    private StorageVolume volume;

    @Before
    public void setUp() throws Exception {
        // The two random payloads, 10000 bytes from seed 1 and 70000 from seed 2, are the photo
        // and the song; fixed seeds give the same bytes on every run.
        File image = DiskImages.ext4(tmp.getRoot(), DiskImages.randomBytes(10000, 1), DiskImages.randomBytes(70000, 2));
        volume = new StorageVolume(image.getPath(), "/mnt/test", "ext4");
        BillingProcessor.get().setPurchasedForTest(context.getString(R.string.managedItemFull), true);
    }

    @After
    public void tearDown() {
        // Opens the gate first so a held scan thread is released before the activity is destroyed.
        HeldSleep.gate.countDown();
        if (controller != null) controller.pause().stop().destroy();
        // The filter and sort settings live in the AppSettings.INSTANCE singleton, so whatever a
        // test chose is set back to 0 here.
        AppSettings.INSTANCE.setMinFileSize(0);
        AppSettings.INSTANCE.setSortMode(0);
        BillingProcessor.get().setPurchasedForTest(context.getString(R.string.managedItemFull), false);
        ServiceManagerShadow.reset();
    }

    @Test
    public void tabsListFoundFilesByCategorySortAndFilter() {
        // Unlike startHeld's scan, the first flag is false and no file types are given.
        ScanActivity activity = start(ScanActivity.Companion.createIntent(volume, false, false, false, null));
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        // Tab 0 is All, 1 Images and 3 Audio; each title counts its files, so the photo and the
        // song give All (2), Images (1) and Audio (1).
        idleUntil(() -> "All (2)".equals(String.valueOf(tabs.getPageTitle(0))));
        assertEquals("Images (1)", tabs.getPageTitle(1).toString());
        assertEquals("Audio (1)", tabs.getPageTitle(3).toString());

        // sort by size, descending: the All tab starts with the biggest file
        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the sort list is picked and the positive button applies it; names(0) shows the
        // scanner's order, and the RecyclerView's first row must follow it.
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(0).equals(Arrays.asList("song.mp3", "photo.jpg")));
        // the list on screen follows: its first row is the song
        idleUntil(() -> "song.mp3".equals(((TextView) rows(activity).getChildAt(0).findViewById(R.id.name)).getText().toString()));

        // the size filter (10 KB and more) hides the photo, and the tab counts follow
        shadowOf(activity).clickMenuItem(R.id.menu_item_filters);
        // The filter dialog comes up through the main looper, so the looper is idled before the
        // dialog is fetched; the photo, at 10000 bytes, falls under the 10 KB minimum, leaving
        // only the song and Images (0).
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idleUntil(() -> names(0).equals(Collections.singletonList("song.mp3")));
        assertEquals("Images (0)", tabs.getPageTitle(1).toString());
    }

    /** The All tab's list, rebuilt after paging away and back, hears each change of its files once. */
    @Test
    public void rebuiltTabHearsEachChangeOnce() {
        ScanActivity activity = start(ScanActivity.Companion.createIntent(volume, false, false, false, null));
        // Paging from tab 0 to tab 4 and back, idling after each move, makes the pager rebuild the
        // All tab, shown by its RecyclerView no longer being the first one.
        ViewPager pager = activity.findViewById(R.id.pager);
        idleUntil(() -> "All (2)".equals(String.valueOf(pager.getAdapter().getPageTitle(0))));
        RecyclerView first = rows(activity);
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(activity) != first);

        // A one-element array lets the anonymous observer add to a count the test reads
        // afterwards.
        int[] inserted = {0};
        rows(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(0).equals(Arrays.asList("song.mp3", "photo.jpg")));
        // The re-sort must report 2 inserted items, one per file; 4 would mean each change reached
        // this adapter twice.
        assertEquals(2, inserted[0]);
    }

    @Test
    public void notificationPausesAndResumesTheScanInTheBackground() throws Exception {
        ScanActivity activity = startHeld();
        // userLeaving sends the activity to the background, where the running scan appears in the
        // notification titled message_scanning_for_files.
        controller.userLeaving();
        assertEquals(context.getString(R.string.message_scanning_for_files), title());

        // The notification's first action pauses the scan: the title turns to scan_paused and the
        // action now reads resume_in_background.
        sendAction();
        idleUntil(() -> context.getString(R.string.scan_paused).equals(title()));
        assertEquals(context.getString(R.string.resume_in_background), notification().actions[0].title.toString());
        // let go, the scan stays paused
        HeldSleep.gate.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getProgress().getChildCount());

        // The same action slot now resumes; the title goes back to scanning and the progress row
        // goes once the scan completes.
        sendAction();
        idleUntil(() -> context.getString(R.string.message_scanning_for_files).equals(title()));
        idleUntil(() -> activity.getProgress().getChildCount() == 0);
    }

    @Test
    public void abortStopsTheScan() throws Exception {
        ScanActivity activity = startHeld();
        // confirmExit returns false while the scan is held; abortScan asks it to stop, and opening
        // the gate lets the thread leave its sleep and end, after which confirmExit allows
        // leaving.
        assertFalse("a running scan asks before leaving", activity.confirmExit());
        activity.abortScan();
        HeldSleep.gate.countDown();
        idleUntil(() -> activity.getProgress().getChildCount() == 0);
        assertTrue(activity.confirmExit());
    }

    /** Starts a deep scan for JPEG and MP3 files, as the wizard does, and holds it once the volume is open. */
    private ScanActivity startHeld() throws InterruptedException {
        // Fresh latches for each held start: gate closed so the scan blocks, held at one so the
        // await returns only after this scan's own sleep began.
        HeldSleep.gate = new CountDownLatch(1);
        HeldSleep.held = new CountDownLatch(1);
        ScanActivity activity = start(ScanActivity.Companion.createIntent(volume, true, false, false, Arrays.asList(FileType.JPG, FileType.MP3)));
        // The await is bounded at 20 seconds and false fails the test; the looper is then idled so
        // the single progress row is on screen.
        assertTrue(HeldSleep.held.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getProgress().getChildCount());
        return activity;
    }

    private ScanActivity start(Intent intent) {
        controller = Robolectric.buildActivity(ScanActivity.class, intent);
        // The theme is set on the built activity before create, so create inflates its views with
        // AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        // create, start, resume and visible lay the views out, so menu clicks and findViewById
        // work.
        return controller.create().start().resume().visible().get();
    }

    /** The rows of the All tab. */
    private static RecyclerView rows(ScanActivity activity) {
        // Finds the FileListFragment whose category argument is 0 and returns its itemsView; null
        // when no such fragment is in the manager.
        for (Object f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FileListFragment && ((FileListFragment) f).getArguments().getInt(FileListFragment.Companion.getCategoryKey()) == 0)
                return ((FileListFragment) f).getView().findViewById(R.id.itemsView);
        return null;
    }

    // Reads names straight from the scanner's sorted list for a category, in its current order,
    // apart from what the screen shows.
    private static List<String> names(int category) {
        List<String> out = new ArrayList<>();
        SortedList<FileObject> list = FileSystemScanner.getInstance().getSortedLists().get(category).getFirst();
        for (int i = 0; i < list.size(); i++) out.add(list.get(i).getFileName());
        return out;
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 2 from the shadow NotificationManager.
        return shadowOf(nm).getNotification(2);
    }

    private static String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Taps the notification's action: the intent it holds goes to UndeleteService. */
    private static void sendAction() {
        // The action's PendingIntent is not fired; its saved intent is delivered by building
        // UndeleteService and calling startCommand, which is how the tap reaches the service here.
        Intent action = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(UndeleteService.class, action).create().startCommand(0, 1);
    }

    private static void idleUntil(BooleanSupplier condition) {
        // Polls for up to 20 seconds of wall time: each round runs every pending main-looper task,
        // checks the condition, and otherwise sleeps 20 ms so background threads progress; a
        // timeout fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

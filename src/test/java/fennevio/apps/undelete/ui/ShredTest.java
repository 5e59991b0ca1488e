/*
 * Shreds deleted files found on a DeletedFilesVolume image, either by selecting them after a scan
 * or by a shred scan, then checks that neither the volume's own check nor a fast scan turns up any
 * deleted file's old bytes. The purchase is granted only where a test asks for it but is revoked
 * in tearDown every time, since BillingProcessor is a shared singleton.
 */
package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.DeletedFilesVolume.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennevio.apps.undelete.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.root.rt.ServiceManagerShadow;

/**
 * Shredding found files of a scanned ext4 image, and the shred scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class ShredTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeletedFilesVolume disk;

    @After
    public void tearDown() {
        if (disk.controller != null) disk.controller.pause().stop().destroy();
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
    }

    /**
     * Two checks: oldContentGone on the volume, and every file a fast scan still finds must differ
     * from each deleted file's original bytes.
     */
    private void assertNoOldContentFound() throws Exception {
        assertTrue(disk.oldContentGone());
        for (byte[] found : DeletedFilesVolume.fastScanContents(disk.volume))
            for (byte[] old : disk.deleted.values())
                assertFalse(Arrays.equals(old, found));
    }

    @Test
    public void shreddingSelectedFilesOverwritesTheirBlocks() throws Exception {
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
        // one block each: the shred overwrites a found file's first block
        disk = new DeletedFilesVolume(tmp, "a.jpg", 1000, "b.pdf", 1024);
        ScanActivity activity = disk.scan(false);
        // Selects every found file and shreds; the shred-complete toast marks the end, after which
        // the shredding flag must be off and the progress row removed.
        disk.selectAll(activity).shredSelected();
        idleUntil(() -> activity.getString(R.string.toast_text_shred_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.getShredding());
        assertEquals(0, activity.getProgress().getChildCount());
        assertNoOldContentFound();
    }

    @Test
    public void shredScanLeavesNoDeletedFileRecoverable() throws Exception {
        // Here the scan started with true must itself leave nothing recoverable; no file is
        // selected and no purchase is granted.
        disk = new DeletedFilesVolume(tmp, "a.jpg", 5000, "b.pdf", 9000);
        disk.scan(true);
        assertNoOldContentFound();
    }
}

/*
 * Serves one storage volume as a remote file-system service: it finds deleted files with two
 * separate scans, and it also saves files, mounts the volume and gives block-level access on
 * request. The fast scan asks the FileSystem for deleted inodes in its journal, gathers each
 * inode's blocks ordered by timestamp, and streams the results to an IScanListener. The deep scan
 * reads every block and runs the enabled FileAnalyzers at each stride offset to spot file
 * structures. Both scans run initialize first, add to the same FoundFiles collection and stop on
 * their own abort flag; only the deep scan waits on the pause latch. Subclasses supply
 * onInitialize, and most other calls are passed straight to the FileSystem.
 */
package fennevio.apps.undelete.storage.base;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.DeepScanFileObject;
import fennevio.apps.undelete.storage.FastScanFileObject;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.IScanListener;
import fennevio.apps.undelete.storage.ISaveListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.deep.analyzers.AmrAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidCallLogsAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.BmpAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FileAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FlacAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.JpegAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.MkvAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp3Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp4Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.OggAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PdfAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PngAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.RiffAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.SQLiteAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ViberMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.WhatsAppMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ZipAnalyzer;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.service.FileSystemServiceStub;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemServiceBinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.KeepClass;
import tiny.lib.misc.annotations.keep.KeepFields;
import tiny.lib.misc.annotations.keep.KeepMethods;
import tiny.lib.misc.util.collections.SimpleList;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.natives.NativeUtils;

/**
 * Base for volume-specific services. The state that outlives a single call is the found files, the
 * two abort flags, the pause latch, the initialized flag and the last mount point.
 */
@KeepClass
@KeepFields
@KeepMethods
public abstract class FileSystemImplBase extends FileSystemServiceStub {

    private final StorageVolume volume;
    /**
     * Every analyzer the deep scan can use; each deep scan keeps only those whose types match the
     * requested type ordinals.
     */
    private FileAnalyzer[] mAnalyzers;
    protected final Context context;
    protected String TAG = this.getClass().getSimpleName();

    protected final FileSystem fs;
    /**
     * Set by abortFastScan from another thread and checked between phases and between entries. It
     * is cleared whenever a fast scan ends, so a request stops only the scan it reaches.
     */
    private final AtomicBoolean fastAbort = new AtomicBoolean(false);
    /**
     * Set by abortDeepScan and checked once per block in the deep scan loop.
     */
    private final AtomicBoolean deepAbort = new AtomicBoolean(false);
    /**
     * Non-null while paused. The deep scan awaits this latch before each block, and pauseScan and
     * resumeScan swap it out and count the old one down.
     */
    private final AtomicReference<CountDownLatch> pauseLatch = new AtomicReference<>();
    /**
     * Receives every object reported by either scan before the listener is told about it.
     */
    private final FoundFiles found;

    public FileSystemImplBase(Context context, FileSystem fs, StorageVolume vol) {
        this.fs = fs;
        this.context = context;
        this.volume = vol;
        this.found = FoundFiles.of(fs, this);
        // The order matters. At each offset the deep scan tries analyzers in this order, and the
        // search there ends at the first analyzer whose analyze succeeds or whose detected type is
        // not wanted.
        this.mAnalyzers = new FileAnalyzer[]{new AmrAnalyzer(context), new BmpAnalyzer(context),
                new FlacAnalyzer(context), new JpegAnalyzer(context),
                new Mp3Analyzer(context), new Mp4Analyzer(context),
                new OggAnalyzer(context), new PdfAnalyzer(context),
                new PngAnalyzer(context), new RiffAnalyzer(context),
                new ZipAnalyzer(context), new GifAnalyzer(context),
                new MkvAnalyzer(context), new SQLiteAnalyzer(context),
                new AndroidMessagesAnalyzer(context), new AndroidCallLogsAnalyzer(context),
                new ViberMessagesAnalyzer(context), new WhatsAppMessagesAnalyzer(context)
        };

    }

    protected Context getContext() {
        return context;
    }

    /**
     * Runs entirely on the calling thread and reports each file as soon as its blocks are known. A
     * DeadObjectException from the listener closes the volume, and the abort flag is cleared on
     * every exit path.
     */
    @Override
    public void performFastScan(final IScanListener listener) throws RemoteException {
        // Wraps this service and is handed to every object this scan creates as its storage
        // handler.
        final FileSystemService handler = new FileSystemServiceBinder(this);

        try {
            // An abort requested before the scan starts is consumed here and makes this call
            // return at once.
            if (fastAbort.getAndSet(false))
                return;

            if (!initialize(listener))
                return;

            if (fastAbort.get())
                return;

            // Without a valid journal there is nothing to list, so status code 2 goes to the
            // listener with the failure message.
            if (!fs.isJournalValid()) {
                listener.onStatus(2, getContext().getString(R.string.message_fs_failed_read_journal));
                return;
            }

            if (fastAbort.get())
                return;

            final long blocksSize = fs.getBlockSize();
            LogUtils.debug(TAG, "performFastScan(): block size: %s", blocksSize);

            listener.onProgress(-1, getContext().getString(R.string.message_scanning_for_files));

            // Filled by the node callback while scanJournalForDeletedFiles runs, and processed
            // only after that call returns.
            final List<FileObject> result = new ArrayList<>();

            fs.scanJournalForDeletedFiles(
                new NodeFoundListener() {
                    @Override
                    public void onNodeFound(final int inode, final String filename, final String path, final int status, final int dataBlocksCount, final long size) {
                        FastScanFileObject fo = new FastScanFileObject();
                        fo.setLocation(FileSystemImplBase.this);
                        fo.setStorageHandler(handler);
                        fo.setInodeNumber(inode);
                        fo.setName(filename);
                        fo.setPath(path);
                        fo.setSize(size);
                        // Only entries whose status maps to FsStatus.Success have their blocks
                        // read later; the rest only advance progress.
                        fo.kind = FsStatus.fromOrdinal(status);
                        result.add(fo);
                        LogUtils.debug(TAG, "Found file: %s (%s bytes)", filename, size);
                    }
                },

                new InodeScanListener() {

                    final String passOneMessage = context.getString(R.string.message_ext_inode_pass_1);
                    final String passTwoMessage = context.getString(R.string.message_ext_inode_pass_2);
                    final String examineMessage = context.getString(R.string.message_ext_inode_examine);

                    // Throttle state. A callback with the same pass index as the last one sent is
                    // dropped if less than 60 ms have passed, while a change of pass always goes
                    // through.
                    private long last = SystemClock.elapsedRealtime();
                    private int lastPercent = -1;

                    @Override
                    public void onProgress(long total, long current, int passIndex, long inode) {
                        if (lastPercent == passIndex && (SystemClock.elapsedRealtime() - last < 60))
                            return;

                        last = SystemClock.elapsedRealtime();
                        lastPercent = passIndex;

                        // Progress is in hundredths of a percent: 300 of 800 gives 0.375 × 10000 =
                        // 3750. A total of -1 is passed on as -1.
                        int currentPercent = (total != -1 ? Math.round((current / (float) total) * 10000.0f) : -1);

                        // Only the first pass and the examine step reach the listener. Other pass
                        // indices still update the throttle state but send nothing.
                        switch (passIndex) {
                            case EXT_INODE_PASS_1: {
                                try {
                                    listener.onProgress(currentPercent, passOneMessage);
                                } catch (RemoteException e) {
                                    // A failed report is logged and the journal scan carries on.
                                    LogUtils.error(TAG, "onProgress()", e);
                                }
                                break;
                            }

                            case EXT_INODE_EXAMINE: {
                                try {
                                    listener.onProgress(currentPercent, String.format(Locale.getDefault(), "%s %s", examineMessage, inode));
                                } catch (RemoteException e) {
                                    LogUtils.error(TAG, "onProgress()", e);
                                }
                                break;
                            }
                        }
                    }
                }
            );

            // Second phase: for each found entry, list and order its blocks, then report it.
            listener.onProgress(0, getContext().getString(R.string.message_reading_blocks));
            int totalFiles = result.size(), current = 0;
            for (final FileObject file : result) {
                if (fastAbort.get())
                    break;

                FastScanFileObject fastScanObject = (FastScanFileObject) file;
                if (fastScanObject.kind == FsStatus.Success) {
                    final SimpleList<Pair<Long, Long>> blocks = new SimpleList<>();

                    // Collects every block of the entry as a (number, timestamp) pair. An error
                    // inside the callback is logged, so enumeration goes on past it.
                    fs.enumBlocks((int) fastScanObject.getDateDeleted(), fastScanObject.getSize2(), new EnumBlockListener() {
                        @Override
                        public void onEnumBlock(long number, long timestamp) {
                            try {
                                blocks.add(new Pair(number, timestamp));
                            } catch (Throwable e) {
                                LogUtils.error(TAG, "onEnumBlock()", e);
                            }
                        }
                    });

                    // Orders the pairs by ascending timestamp rather than by block number. The
                    // sort is stable, so blocks with equal timestamps keep the order in which they
                    // were enumerated.
                    Collections.sort(blocks, new Comparator<Pair<Long, Long>>() {
                        @Override
                        public int compare(final Pair<Long, Long> lhs, final Pair<Long, Long> rhs) {
                            return lhs.second < rhs.second ? -1 : (lhs.second.equals(rhs.second) ? 0 : 1);
                        }
                    });

                    // Entries with no blocks or a zero size are only logged, never reported or
                    // added to found.
                    if (blocks.size() > 0 && fastScanObject.getSize2() != 0) {
                        // Caps the size at what the blocks can hold: 3 blocks of 4096 bytes allow
                        // 12288, so a recorded size of 20000 becomes 12288.
                        if (fastScanObject.getSize2() > (blocks.size() * blocksSize)) {
                            fastScanObject.setSize(blocks.size() * blocksSize);
                        }

                        fastScanObject.blocks = new FastScanFileObject.BlockList(blocks.size());
                        final int blocksSize2 = blocks.size();

                        // Only block numbers are kept; the timestamps were needed just for
                        // ordering.
                        for (int i = 0; i < blocksSize2; i++)
                            fastScanObject.blocks.values[i] = blocks.get(i).first;


                        fastScanObject.setType(FileType.fromFileName(fastScanObject.getName2()));
                        reportFastScannedFileFound(listener, fastScanObject);
                    } else {
                        LogUtils.debug(TAG, "performFastScan(): no blocks for: %s", fastScanObject.getName2());
                    }
                }

                // Sent after every entry, whether it was reported or not: the 3rd of 8 entries
                // gives 3/8 × 10000 = 3750.
                listener.onProgress(Math.round(((float) (++current / (float) totalFiles)) * 100 * 100), getContext().getString(R.string.message_reading_blocks));
            }
        } catch (DeadObjectException e) {
            // A dead listener means the caller is gone, so the volume is closed and the scan ends.
            close();
        } finally {
            // An abort ends only the scan it reached; the next scan starts afresh.
            fastAbort.set(false);
        }

        LogUtils.debug(TAG, "performFastScan(): done.");
    }

    /**
     * Adds the object to found and sends it; objects without a block list are dropped silently.
     * Lists of up to SLICE_SIZE entries travel inside the object through onFileFound, and longer
     * ones are split into slices as below.
     */
    protected void reportFastScannedFileFound(final IScanListener listener, FastScanFileObject fo) throws RemoteException {
        if (fo.blocks != null) {
            found.add(fo);
            long[] blocks2 = new long[SLICE_SIZE];
            // Long block lists are handed over in slices of SLICE_SIZE entries
            if (fo.blocks.values.length > SLICE_SIZE) {
                FastScanFileObject.BlockList hold = fo.blocks;
                // The object goes out without its list, which travels only in the slices; the
                // field is not restored afterwards.
                fo.blocks = null;

                // p counts the entries still to send after the first slice.
                int p = hold.values.length - SLICE_SIZE;

                System.arraycopy(hold.values, 0, blocks2, 0, SLICE_SIZE);
                // The first slice carries the total count. For 25000 blocks: 10000 are sent here
                // with a total of 25000, then onFileSkipped sends 10000 from offset 10000 and 5000
                // from offset 20000, leaving p at 0.
                listener.onFileRecovered(fo, hold.values.length, blocks2, SLICE_SIZE);

                while (p > 0) {
                    int cnt = Math.min(SLICE_SIZE, p);
                    // blocks2 is reused, so entries past cnt still hold values from the previous
                    // slice; only the first cnt are meaningful.
                    System.arraycopy(hold.values, hold.values.length - p, blocks2, 0, cnt);
                    listener.onFileSkipped(fo, hold.values.length - p, blocks2, cnt);

                    p -= cnt;
                }
            } else {
                listener.onFileFound(fo);
            }
        }
    }

    /**
     * The largest number of block numbers sent in one listener call.
     */
    private static final int SLICE_SIZE = 10000;

    /**
     * Reads every block of the volume on the calling thread and tries the selected analyzers at
     * offsets blockStride bytes apart. fileTypes chooses both the analyzers used and the types
     * kept.
     */
    @Override
    public void performDeepScan(final IScanListener listener, final int blockStride, final int[] fileTypes) throws RemoteException {
        final FileSystemService fss = new FileSystemServiceBinder(this);

        final long startTime = SystemClock.elapsedRealtime();

        // As in the fast scan, an abort requested before the start is consumed and the call
        // returns.
        if (deepAbort.getAndSet(false))
            return;

        if (!initialize(listener))
            return;

        byte[] block = new byte[getBlockSize()];
        final int blockSize = (int) fs.getBlockSize();
        final long blocksCnt = fs.getBlocksCount();
        final List<FileAnalyzer> analyzers = new ArrayList<>();

        // An analyzer is used when any of its types is in fileTypes.
        for (final FileAnalyzer analyzer : mAnalyzers)
            if (analyzer.matchesOrdinals(fileTypes)) {
                LogUtils.debug(TAG, "performDeepScan(): Accepted analyzer: %s: %s", analyzer, Arrays.toString(analyzer.getTypes()));
                analyzers.add(analyzer);
            }

        // A zero or negative stride means one offset per block. With 4096-byte blocks, a stride of
        // 512 tries offsets 0, 512, … 3584, eight per block, while a stride of 0 tries only offset
        // 0.
        final int bStack = (blockStride == 0 || blockStride < 0) ? blockSize : blockStride;
        // One working object is reused and overwritten at every offset, so each hit is copied
        // before it is reported.
        final DeepScanFileObject fo = new DeepScanFileObject(0L, 0);
        fo.setLocation(this);
        fo.setStorageHandler(fss);

        LogUtils.debug(TAG, "performDeepScan(): total blocks: %s", blocksCnt);

        int seekReportStack = -1;
        long lastProgressReport = 0;

        for (long bStart = 0; bStart < blocksCnt; bStart++) {

            if (deepAbort.get())
                break;

            // Checked once per block. While paused, the thread blocks here, and an interrupt ends
            // the scan at once.
            final CountDownLatch latch = pauseLatch.get();
            if (latch != null) {
                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    LogUtils.error(TAG, "performDeepScan()", e);
                    return;
                }
            }

            // The block's allocation value is stored in the working object through setInode before
            // any analyzer sees it.
            fo.setInode(fs.getBlockAllocation(bStart));

            readBlock(bStart, block);

            for (int seek = 0; seek < blockSize; seek += bStack) {
                fo.setPosition(bStart, seek);

                for (int idx = 0, m = analyzers.size(); idx < m; idx++) {
                    try {
                        final FileAnalyzer fa = analyzers.get(idx);

                        // A failed detect passes the offset to the next analyzer. A detected type
                        // outside fileTypes abandons the offset for all remaining analyzers.
                        if (fa.detect(fo, block, seek)) {
                            if (fa.matchesType(fo.getType(), fileTypes)) {
                                LogUtils.debug(TAG, "performDeepScan(): Found '%s' structure at %s:%s", fo.getType(), bStart, seek);
                            } else {
                                LogUtils.debug(TAG, "performDeepScan(): Dropped '%s' structure at %s:%s", fo.getType(), bStart, seek);
                                break;
                            }
                        } else continue;

                        // A failed analyze falls through to the next analyzer. A success whose
                        // final type was not requested abandons the offset, and a wanted one is
                        // copied and reported.
                        if (fa.analyze(fo, block, seek)) {
                            if (!fo.getType().matchesTypeOrdinals(fileTypes))
                                break;
                            LogUtils.debug(TAG, "performDeepScan(): Found '%s' valid data at %s:%s, with size of %s bytes", fo.getType(), bStart, seek, fo.getSize2());
                            reportFound(new DeepScanFileObject(fo), listener);
                            break; //next original seek position
                        }
                    } catch (final DeadObjectException e) {
                        // The listener's process is gone, so the volume is closed and the scan
                        // stops.
                        close();
                        return;
                    } catch (final OutOfMemoryError e) {
                        // Analyzer errors, memory errors included, are logged and the next
                        // analyzer runs at the same offset.
                        LogUtils.error(TAG, "performDeepScan(): Fatal Error on analyzer!", e);
                    } catch (final Throwable e) {
                        LogUtils.error(TAG, "performDeepScan(): Error on analyzer!", e);
                    }
                }
            } //seek

            // Hundredths of a percent of blocks visited: block 250 of 1000 gives 2500. It is sent
            // only when the value has changed and more than 60 ms have passed since the last
            // report.
            int progress = Math.round(((bStart / (float) blocksCnt) * 100) * 100);
            long t = SystemClock.elapsedRealtime();
            if (seekReportStack != progress && (t - lastProgressReport) > 60) {
                try {
                    listener.onProgress(progress, getContext().getString(R.string.message_scanning_for_files));
                } catch (DeadObjectException e) {
                    close();
                    return;
                }
                lastProgressReport = t;
                seekReportStack = progress;
            }
        } //bstart

        // An abort ends only the scan it reached; the next scan starts afresh.
        deepAbort.set(false);

        LogUtils.debug(TAG, "performDeepScan(): Done, took %s", android.text.format.DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - startTime) / 1000));
    }

    /**
     * Null is ignored. Otherwise the object is added to found before the listener sees it.
     */
    private void reportFound(final DeepScanFileObject tentative, final IScanListener listener) throws RemoteException {
        if (tentative != null) {
            found.add(tentative);
            listener.onFileFound(tentative);
        }
    }

    /**
     * Synchronized so concurrent scans run onInitialize at most once at a time. A failure leaves
     * the flag false, so the next scan tries again; a dead listener closes the volume and returns
     * false.
     */
    private synchronized boolean initialize(final IScanListener listener) throws RemoteException {
        if (!this.initialized) {
            try {
                listener.onProgress(-1, getContext().getString(R.string.message_initializing));
            } catch (final DeadObjectException e) {
                close();
                return false;
            }

            LogUtils.debug(TAG, "Start initialization");
            if (this.onInitialize(listener))
                this.initialized = true;

            LogUtils.debug(TAG, "End initialization %s", initialized);
        }

        return this.initialized;
    }

    @Override
    public void close() throws RemoteException {
        // Undoes a mount made through mount, if any, before closing the FileSystem. lastMountPoint
        // is not cleared, so getMountPoint still returns it.
        if (lastMountPoint != null) {
            final int result = GenericFileSystem.unmount(lastMountPoint);
            LogUtils.debug(TAG, "u exited with result %s", result);
        }

        fs.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortFastScan() throws RemoteException {
        this.fastAbort.set(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abortDeepScan() throws RemoteException {
        this.deepAbort.set(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readBlock(long blockNum, byte[] blockBuffer) throws RemoteException {
        return fs.readBlock(blockNum, blockBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeBlock(long blockNum, byte[] blockBuffer) throws RemoteException {
        return fs.writeBlock(blockNum, blockBuffer);
    }

    @Override
    public boolean isBlockAllocated(long blockNum) throws RemoteException {
        // Any allocation value above zero counts as allocated.
        return fs.getBlockAllocation(blockNum) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBlocksCount() throws RemoteException {
        return fs.getBlocksCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBlockSize() throws RemoteException {
        return (int) fs.getBlockSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StorageVolume getVolume() throws RemoteException {
        return volume;
    }

    @Override
    public void pauseScan() {
        // Installs a fresh latch for the deep scan to wait on and releases any thread waiting on
        // the previous one. That thread finishes its current block and then waits on the new
        // latch, so a second call keeps the scan paused.
        CountDownLatch l = pauseLatch.getAndSet(new CountDownLatch(1));

        if (l != null) {
            l.countDown();
        }
    }

    @Override
    public void resumeScan() {
        // Clears the latch so later blocks run freely, and counts it down to wake a scan waiting
        // on it. With no pause in place, nothing happens.
        CountDownLatch l = pauseLatch.getAndSet(null);
        if (l != null) {
            l.countDown();
        }
    }

    @Override
    public boolean isPaused() {
        return pauseLatch.get() != null;
    }

    /**
     * Volume-specific setup. Returning false makes the scan that triggered it return without
     * scanning, and the setup is tried again on the next scan.
     */
    protected abstract boolean onInitialize(IScanListener listener) throws RemoteException;

    /**
     * Read and written only inside the synchronized initialize.
     */
    private boolean initialized;

    @Override
    public boolean canPossiblyWrite(final String path) throws RemoteException {
        // Walks from path up through its parents and returns true at the first one that exists or
        // can be written. Returns false when none does or when an exception occurs.
        try {
            File f = new File(path);
            while (f != null) {
                if (f.exists())
                    return true;

                if (f.canWrite()) {
                    return true;
                }

                f = f.getParentFile();
            }
        } catch (final Exception e) {
            LogUtils.error(TAG, "canPossiblyWrite()", e);
        }

        return false;
    }

    @Override
    public boolean saveFile(final FileObject file, final String path, ISaveListener listener) throws RemoteException {
        // Streams the object's data to path, creating missing parent directories, and returns true
        // only when the stream ran to its end. listener.onProgress gets the total bytes written at
        // most once per 100 ms, and a false answer cancels the save.
        OutputStream os = null;

        try {
            File f = new File(path);
            final File fp = f.getParentFile();
            if (!fp.exists()) {
                if (!fp.mkdirs())
                    return false;
            }

            // The object is tied to this service before its read operation is opened.
            file.setLocation(this);

            os = new BufferedOutputStream(new FileOutputStream(f));
            final SeekableInputStream is = file.newOperation(this);
            byte[] buffer = new byte[8192];
            int n;
            long t = 0, progr = 0;
            // Reading stops at the first read that returns zero or less.
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                t += n;
                final long rt = SystemClock.elapsedRealtime();
                if (rt - progr > 100) {
                    if (!listener.onProgress(t)) {
                        // Cancelled: close the stream and remove the partial file
                        try {
                            // If this close fails, the method returns false and the partial file
                            // is left in place.
                            os.close();
                        } catch (final Exception e) {
                            return false;
                        }
                        // Nulled so the finally block does not close the stream a second time.
                        os = null;
                        try {
                            f.delete();
                        } catch (final Exception e) {
                            // ignored
                        }
                        return false;
                    }
                    progr = rt;
                }
            }

            // After a full copy, the file gets read and write access for everyone and its
            // directory gets full access, in octal mode bits.
            NativeUtils.chmodFile(path, 0666);
            NativeUtils.chmodFile(fp.getAbsolutePath(), 0777);
            return true;
        } catch (final Exception e) {
            // Any failure, such as an unwritable path or a read error, is logged and ends in
            // false; the finally block still closes the stream.
            LogUtils.error(TAG, "saveFile()", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final Exception e) {
                    // ignored
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParcelFileDescriptor openFileDescriptor(final String path) throws RemoteException {
        // A null path returns null. An open failure is logged and turned into a RemoteException
        // with no message.
        if (path != null) {
            try {
                LogUtils.debug(TAG, "Obtaining file descriptor for %s", path);

                ParcelFileDescriptor result = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                LogUtils.debug(TAG, "Obtained descriptor %s for %s", result, path);
                return result;
            } catch (final Exception e) {
                LogUtils.debug(TAG, "openFileDescriptor", e);
                throw new RemoteException();
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mount(final String device, final String mountPoint, final int uid, final int gid, final int mode) throws RemoteException {
        // Records the mount point and returns at once, because the work runs on a new thread. The
        // mount may not exist yet when this call returns, and its result is never reported back.
        final FileSystem fsHandle = fs;
        final String mountPointString = this.lastMountPoint = mountPoint;

        Thread mountThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The target is unmounted first, whatever the result, before the directory is
                // prepared.
                int result = GenericFileSystem.unmount(mountPointString);
                LogUtils.debug(TAG, "u exited with result %s", result);

                File mp = new File(mountPointString);
                mp.mkdirs();

                try {
                    // The directory is given owner 0 and group 0 and mode 0777. A failure here is
                    // only logged, and the mount is still attempted.
                    FileNativeUtils.setOwner(mp, 0, 0);
                    FileNativeUtils.setMode(mp, 0777);
                } catch (IOException e) {
                    LogUtils.debug("Error", e);
                }

                LogUtils.debug(TAG, "Starting mm to %s...", mountPointString);
                fsHandle.mount(device, mountPointString, uid, gid, mode);
                LogUtils.debug(TAG, "mm end");
            }
        }, String.format("mountThread-%s-%s", TAG, SystemClock.elapsedRealtime()));

        mountThread.start();
    }


    private String lastMountPoint;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMountPoint() throws RemoteException {
        // The last requested point, set even when the mount has not finished or has failed.
        return this.lastMountPoint;
    }

    @Override
    public boolean isWriteable() throws RemoteException {
        return fs.isWriteable();
    }

    @Override
    public void flush() throws RemoteException {
        // Passed straight to the FileSystem, as writeBlock is; it shares no state with the scans.
        fs.flush();
    }
}

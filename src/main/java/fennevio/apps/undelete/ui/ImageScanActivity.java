/*
 * Hosts the image scan screen: it asks for external storage read and write access, then attaches
 * an ImageScanFragment, or closes the screen if access is refused. Restore-to-folder, Drive and
 * Dropbox requests all pass through showAd first, which hands a reward callback and a follow-up
 * action to showPurchase; the follow-up then starts the real work. Most of that work runs in the
 * RestoreHost and RestoreWizard default methods, which this class forwards to. Those methods share
 * state with this class through the getters and setters here: the restoring flag, the abort flag,
 * the storage volume and the progress holder.
 */
package fennevio.apps.undelete.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import com.tbruyelle.rxpermissions2.RxPermissions;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.base.BaseAdsActivity;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.base.ProgressHolder;
import fennevio.apps.undelete.ui.base.PurchaseCapable;
import fennevio.apps.undelete.ui.base.RestoreHost;
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard;
import fennevio.apps.undelete.ui.fragments.images.ImageScanFragment;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;
import fennevio.apps.undelete.util.AnalyticsLogger;
import fennevio.apps.undelete.util.PermissionsKt;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(layout = "R.layout.activity_image_restore")
final public class ImageScanActivity extends JobActivity implements PurchaseCapable, RestoreHost, RestoreWizard {

    @Override
    public ActionMode getActionMode()
    {
        return actionMode;
    }


    /**
     * Written and read only through setRestoring and getRestoring, so the restore code behind the
     * interfaces decides when it changes.
     */
    private boolean restoring;

    /**
     * One instance lives as long as the activity, and getRestoreAborted always returns this same
     * object, so a set(true) by any holder is seen by every other holder.
     */
    private final AtomicBoolean abortFlag = new AtomicBoolean(false);

    /**
     * Backs getProgress; the value is cast to GrowingLayout and looked up with
     * delegatedProperties[0].
     */
    private final ReadOnlyProperty progressDelegate = ViewBuildersKt.createView(this, null, 1, null);

    /**
     * Not-null delegate: getRestoreProgress throws IllegalStateException until setRestoreProgress
     * has run. onCreate sets it, so reading it earlier fails.
     */
    private final ReadWriteProperty restoreProgressDelegate = Delegates.INSTANCE.notNull();

    private ActionMode actionMode;

    /**
     * Built once in the constructor from the primary external storage root; getVolume returns it
     * and restoreToDirectory passes it to restoreFile.
     */
    private StorageVolume volume;

    /**
     * Runs at construction, before onCreate. A root of /storage/emulated/0 gives the name "0" and
     * that full path.
     */
    public ImageScanActivity() {
        File file = Environment.getExternalStorageDirectory();
        Intrinsics.checkExpressionValueIsNotNull(file, "Environment.getExternalStorageDirectory()");
        String absolutePath = file.getAbsolutePath();
        volume = new StorageVolume(file.getName(), absolutePath, "fuse");
    }

    /**
     * Static entry point the permission callback in onCreate uses to attach the first fragment.
     */
    final public static void startFragment(final ImageScanActivity activity, final JobFragment fragment)
    {
        activity.attachFragment(fragment);
    }

    /**
     * Of its parameters, only activity, rewardCallback and onPurchased reach showPurchase. The
     * title, message and button strings are fixed, and the remaining flag is always true. Null
     * checks fail fast on the three forwarded references.
     */
    public void showAd(final Activity activity, boolean withDontShowOption, final int restoreAllCount, int deleteCount, int maxCount, int maxMaxCount, final Function1<? super Function0<Unit>, Unit> rewardCallback, boolean hideIfPurchased, boolean useDiscount, final Function0<Unit> onPurchased)
    {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(rewardCallback, "rewardCallback");
        Intrinsics.checkParameterIsNotNull(onPurchased, "onPurchased");
        PurchaseCapable.super.showPurchase(activity, R.string.title_unlock_features, R.string.message_unlock_features, R.string.buy, rewardCallback, true, onPurchased);
    }

    @Override
    public void showReviewDialog(final Context context)
    {
        Intrinsics.checkParameterIsNotNull(context, "context");
        RestoreWizard.super.showReviewDialog(context);
    }

    /**
     * itemsToRestore is not null-checked here and goes straight to restoreAndScan together with
     * the chosen output folder.
     */
    @SuppressLint(value = { "StringFormatMatches" })
    public void restoreFilesTo(final Context context, final File outPath, final List<? extends FileObject> itemsToRestore)
    {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(outPath, "outPath");
        RestoreWizard.super.restoreAndScan(context, outPath, itemsToRestore);
    }

    @Override
    public void showRestoreResult(final Context context, final boolean success, final File dir)
    {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(dir, "dir");
        RestoreWizard.super.showRestoreResult(context, success, dir);
    }

    @Override
    public void uploadToDrive(final ScanActivity.PushbackIterator<FileObject> files, final String folderId, final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end)
    {
        Intrinsics.checkParameterIsNotNull(files, "files");
        Intrinsics.checkParameterIsNotNull(folderId, "folderId");
        Intrinsics.checkParameterIsNotNull(start, "start");
        Intrinsics.checkParameterIsNotNull(end, "end");
        RestoreWizard.super.uploadToDrive(files, folderId, start, end);
    }

    /**
     * file and volume are not checked, so the null that firstOrNull yields for an empty list in
     * restoreToDirectory passes through.
     */
    @Override
    public void restoreFile(final BaseAdsActivity activity, final FileObject file, final StorageVolume volume, final String defaultPath, final Function1<? super String, Unit> restore)
    {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(defaultPath, "defaultPath");
        Intrinsics.checkParameterIsNotNull(restore, "restore");
        RestoreHost.super.restoreFile(activity, file, volume, defaultPath, restore);
    }

    @Override
    public void uploadFilesToDropbox(final List<? extends FileObject> items, final String path, final ProgressHolder progressHolder)
    {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");
        RestoreWizard.super.uploadFilesToDropbox(items, path, progressHolder);
    }

    @Override
    @SuppressLint(value = { "StringFormatMatches" })
    public void uploadFilesToDrive(final List<? extends FileObject> items, final String folder, final String path, final ProgressHolder progressHolder)
    {
        Intrinsics.checkParameterIsNotNull(folder, "folder");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");
        RestoreWizard.super.uploadFilesToDrive(items, folder, path, progressHolder);
    }

    @Override
    public void uploadToDropbox(final ScanActivity.PushbackIterator<FileObject> files, final String path, final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end)
    {
        Intrinsics.checkParameterIsNotNull(files, "files");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(start, "start");
        Intrinsics.checkParameterIsNotNull(end, "end");
        RestoreWizard.super.uploadToDropbox(files, path, start, end);
    }

    /**
     * Routes the interface's restore request through restoreToDirectory, so it also goes through
     * the purchase prompt.
     */
    @Override
    public void restoreFiles(final List<? extends FileObject> items)
    {
        restoreToDirectory(items);
    }

    public void uploadToDropbox(final List<? extends FileObject> items)
    {
        startRestoreToDropbox(items);
    }

    /**
     * The back key and the Up button both depend on this answer, so confirmAbortRestore decides
     * whether a running restore may be left.
     */
    public boolean canLeave()
    {
        return confirmAbortRestore();
    }

    @Override
    public AtomicBoolean getRestoreAborted()
    {
        return abortFlag;
    }

    @Override
    public void setRestoring(final boolean value)
    {
        restoring = value;
    }

    @Override
    public boolean getRestoring()
    {
        return restoring;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public StorageVolume getVolume()
    {
        return volume;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The scan's progress container is passed as parent with attachToRoot false, so the
        // inflated view gets that container's layout params without being added to it.
        final View inflate = this.getLayoutInflater().inflate(fennevio.apps.undelete.R.layout.progress_scan_progress, (ViewGroup)getProgress(), false);
        // Guards the not-null setter below; a null view would otherwise reach ProgressHolder.
        if (inflate == null) {
            Intrinsics.throwNpe();
        }
        // Must run before anything calls getRestoreProgress, because the not-null delegate throws
        // until it is set.
        setRestoreProgress(new ProgressHolder(inflate));
        AnalyticsLogger.instance.logImageScan();
        // Opens the scan once storage access is granted, otherwise closes the screen
        final class PermissionCallback extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke(((Boolean) o).booleanValue());
                return Unit.INSTANCE;
            }

            public final void invoke(boolean granted) {
                if (granted) {
                    ImageScanActivity.startFragment(ImageScanActivity.this, new ImageScanFragment());
                } else {
                    ImageScanActivity.this.finish();
                }
            }

            PermissionCallback() {
                super(1);
            }
        }
        // The callback gets one Boolean for both permissions. On true it attaches the scan
        // fragment; on false it finishes the activity, so the screen never stays open without a
        // fragment.
        PermissionsKt.requestPermissions(new RxPermissions(this), this, new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, false, new PermissionCallback());
    }

    @Override
    public void onBackPressed()
    {
        // If canLeave returns false, the key press is swallowed and the activity stays.
        if (this.canLeave()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up goes through the same leave check as Back. If that throws, the screen falls back to a
        // plain finish, and any error from finish is dropped. The method returns true on every
        // path.
        try {
            this.onBackPressed();
        }
        catch (Throwable t) {
            try {
                this.finish();
            }
            catch (Throwable t2) {}
        }
        return true;
    }

    /**
     * Builds two callables and hands them to showAd: a reward forwarder and the action that starts
     * the Drive upload through startRestoreToDrive once the prompt calls onPurchased.
     */
    public final void confirmUploadToDrive(final List<? extends FileObject> files)
    {
        // Function object that forwards its single Function0 argument to this activity's
        // rewardCallback. getOwner, getName and getSignature describe that target for Kotlin
        // reflection.
        final class DriveRewardRef extends FunctionReference implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((Function0) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Function0<Unit> p1) {
                Intrinsics.checkParameterIsNotNull(p1, "p1");
                ((ImageScanActivity) receiver).rewardCallback(p1);
            }

            DriveRewardRef(ImageScanActivity activity) {
                super(1, activity);
            }

            @Override
            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
            }

            @Override
            public final String getName() {
                return "rewardCallback";
            }

            @Override
            public final String getSignature() {
                return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
            }
        }
        // Holds files from the enclosing call, so the list used is the one passed to
        // confirmUploadToDrive.
        final class DriveUploadAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                ImageScanActivity.this.startRestoreToDrive(files);
            }

            DriveUploadAction() {
                super(0);
            }
        }
        // The four zeros and the false/true/false flags don't matter here, since showAd uses none
        // of them.
        showAd(this, false, 0, 0, 0, 0, new DriveRewardRef(this), true, false, new DriveUploadAction());
    }

    /**
     * Same flow as confirmUploadToDrive, except that the follow-up action calls
     * uploadToDropbox(list), which goes on to startRestoreToDropbox.
     */
    public final void confirmUploadToDropbox(final List<? extends FileObject> files)
    {
        final class DropboxRewardRef extends FunctionReference implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((Function0) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Function0<Unit> p1) {
                Intrinsics.checkParameterIsNotNull(p1, "p1");
                ((ImageScanActivity) receiver).rewardCallback(p1);
            }

            DropboxRewardRef(ImageScanActivity activity) {
                super(1, activity);
            }

            @Override
            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
            }

            @Override
            public final String getName() {
                return "rewardCallback";
            }

            @Override
            public final String getSignature() {
                return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
            }
        }
        final class DropboxUploadAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                ImageScanActivity.this.uploadToDropbox(files);
            }

            DropboxUploadAction() {
                super(0);
            }
        }
        showAd(this, false, 0, 0, 0, 0, new DropboxRewardRef(this), true, false, new DropboxUploadAction());
    }

    /**
     * Unlike the two upload paths, this one checks files for null up front. After the purchase
     * prompt, the follow-up action opens the destination picker with a default folder, then
     * restores the files to whatever path the picker returns.
     */
    public final void restoreToDirectory(final List<? extends FileObject> files)
    {
        Intrinsics.checkParameterIsNotNull(files, "files");
        final class DirectoryRewardRef extends FunctionReference implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((Function0) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Function0<Unit> p1) {
                Intrinsics.checkParameterIsNotNull(p1, "p1");
                ((ImageScanActivity) receiver).rewardCallback(p1);
            }

            DirectoryRewardRef(ImageScanActivity activity) {
                super(1, activity);
            }

            @Override
            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
            }

            @Override
            public final String getName() {
                return "rewardCallback";
            }

            @Override
            public final String getSignature() {
                return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
            }
        }
        final class DirectoryAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                StringBuilder builder = new StringBuilder();
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                String absolutePath;
                // Falls back to a fixed mount point when the storage root or its path is null, so
                // the default path is never built from null.
                if (externalStorageDirectory == null
                        || (absolutePath = externalStorageDirectory.getAbsolutePath()) == null) {
                    absolutePath = "/mnt/sdcard";
                }
                // For example, a root of /storage/emulated/0 gives /storage/emulated/0/Undeleter
                // as the suggested destination.
                String defaultPath = builder.append(absolutePath).append("/Undeleter").toString();
                final class PathChosen extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object o) {
                        invoke((String) o);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(String it) {
                        Intrinsics.checkParameterIsNotNull(it, "it");
                        // The picker's path string becomes a File, and the whole list, not only
                        // the first item, is restored there.
                        ImageScanActivity.this.restoreFilesTo(ImageScanActivity.this, new File(it), files);
                    }

                    PathChosen() {
                        super(1);
                    }
                }
                // Only the first file is passed, as a sample for the picker. With an empty list it
                // is null.
                ImageScanActivity.this.restoreFile(ImageScanActivity.this, CollectionsKt.firstOrNull(files),
                        ImageScanActivity.this.getVolume(), defaultPath, new PathChosen());
            }

            DirectoryAction() {
                super(0);
            }
        }
        showAd(this, false, 0, 0, 0, 0, new DirectoryRewardRef(this), true, false, new DirectoryAction());
    }

    /**
     * Stores through the not-null delegate at index 1. The null check means the property can never
     * be reset to null.
     */
    public void setRestoreProgress(final ProgressHolder value)
    {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.restoreProgressDelegate.setValue(this, ImageScanActivity.delegatedProperties[1], value);
    }

    @Override
    public GrowingLayout getProgress()
    {
        return (GrowingLayout)this.progressDelegate.getValue(this, ImageScanActivity.delegatedProperties[0]);
    }

    @Override
    public ProgressHolder getRestoreProgress()
    {
        return (ProgressHolder)this.restoreProgressDelegate.getValue(this, ImageScanActivity.delegatedProperties[1]);
    }
    /**
     * Property descriptors passed to the delegates' getValue and setValue: index 0 is progress and
     * index 1 is restoreProgress, matching the indices the accessors use.
     */
    static final KProperty[] delegatedProperties;
    static {
        final PropertyReference1Impl progressRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanActivity.class), "progress", "getProgress()Lfahrbot/apps/undelete/ui/widgets/GrowingLayout;");
        final KProperty[] array = new KProperty[2];
        array[0] = (KProperty)Reflection.property1(progressRef);
        array[1] = (KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanActivity.class), "restoreProgress", "getRestoreProgress()Lfahrbot/apps/undelete/ui/base/ProgressHolder;"));
        delegatedProperties = array;
    }
}

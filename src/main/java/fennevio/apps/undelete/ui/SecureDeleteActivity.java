/*
 * Takes files shared from other apps through SEND or SEND_MULTIPLE intents and deletes each one
 * through the storage service client, behind a non-cancellable horizontal progress dialog.
 * onCreate pulls the stream URIs from the intent, and deleteUris builds the dialog together with
 * its task. For each URI, the task resolves a File with uriToFile, skips anything outside shared
 * storage, and deletes the rest in shredFile. It then posts a result toast and finishes the
 * activity on the main thread, and a failure on any single item turns that toast into the failure
 * message.
 */
package fennevio.apps.undelete.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.svc.aidl.StorageServiceClient;
import fennevio.apps.undelete.util.AnalyticsLogger;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import fennevio.apps.undelete.ui.base.BaseActivity;
import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.kt.ext.app.Dialogs;
import tiny.lib.misc.MainThread;

final public class SecureDeleteActivity extends BaseActivity {
    /**
     * The static forwarders let the nested task class reach the private uriToFile and shredFile;
     * exceptions propagate to the task's catch.
     */
    public static final File accessUriToFile(final SecureDeleteActivity activity, final Uri uri) throws Throwable
    {
        return activity.uriToFile(uri);
    }

    public static final void accessShredFile(final SecureDeleteActivity activity, final File file) throws RemoteException
    {
        activity.shredFile(file);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        String action;
        if (intent != null) {
            action = intent.getAction();
        }
        else {
            action = null;
        }
        if (action != null) {
            // Each hash case confirms the action with equals, because different strings can share
            // a hash. Any other action leaves the activity open with nothing started.
            switch (action.hashCode()) {
                case -1173264947:
                    if (action.equals("android.intent.action.SEND")) {
                        // A missing extra becomes a one-element list holding null. uriToFile
                        // rejects that, so the user sees the failure toast instead of an immediate
                        // finish.
                        this.deleteUris(CollectionsKt.listOf(this.getIntent().getParcelableExtra("android.intent.extra.STREAM")));
                    }
                    break;
                case -58484670:
                    if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                        // A missing list arrives as null, and deleteUris then finishes at once
                        // with RESULT_OK.
                        this.deleteUris((List)this.getIntent().getParcelableArrayListExtra("android.intent.extra.STREAM"));
                    }
                    break;
            }
        }
    }

    /**
     * The analytics step sits in its own try, so a name FileType cannot classify only gets logged
     * and never blocks the delete. A RemoteException from deletePath reaches the caller's catch.
     */
    private final void shredFile(final File file) throws RemoteException
    {
        try {
            final FileType fromFileName = FileType.fromFileName(file.getName());
            AnalyticsLogger.instance.logSecureDelete(fromFileName.name(), FileType.FileTypeTabs.getTabName(fromFileName.category));
        }
        catch (Exception ex) {
            Logger.logError(this, "Error", ex);
        }
        final StorageServiceClient fileSystemService = FileSystemScanner.getInstance().getFileSystemService();
        final String absolutePath = file.getAbsolutePath();
        Intrinsics.checkExpressionValueIsNotNull(absolutePath, "file.absolutePath");
        fileSystemService.deletePath(absolutePath);
    }

    private final void deleteUris(final List<? extends Uri> list)
    {
        // Nothing to delete: reports RESULT_OK and closes without showing a dialog.
        if (list == null || list.isEmpty()) {
            this.setResult(RESULT_OK);
            this.finish();
            return;
        }
        // Runs before the dialog builder is created.
        AppContextHolder.ensureInitialized();
        final Dialogs.ProgressBuilder builder = new Dialogs.ProgressBuilder();
        builder.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setTitle(fennevio.apps.undelete.R.string.secureDeleteTitle);
        final class DialogCallback extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((DialogInterface) o);
                return Unit.INSTANCE;
            }

            public final void invoke(DialogInterface dialog) {
                Intrinsics.checkParameterIsNotNull(dialog, "$receiver");
                try {
                    SecureDeleteActivity.this.setResult(RESULT_OK);
                    SecureDeleteActivity.this.finish();
                } catch (Exception e) {
                    Logger.logError(dialog, "Error", e);
                }
            }

            DialogCallback() {
                super(1);
            }
        }
        // Cancelling still reports RESULT_OK and closes; an error from finish is only logged.
        builder.setOnCancel(new DialogCallback());
        // Shreds each shared file while updating the progress dialog
        final class DeleteLoop extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((Dialogs.ProgressBuilder.Progress) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Dialogs.ProgressBuilder.Progress progress) {
                Intrinsics.checkParameterIsNotNull(progress, "$receiver");
                // The bar's maximum is the number of URIs. It advances only after a successful
                // delete, so with 4 URIs and one failure it stops at 3 of 4.
                progress.setMax(list.size());
                progress.setProgress(0);
                // Held in a Ref so the ShowResult object, created after the loop and run later,
                // reads the final value.
                final Ref.BooleanRef success = new Ref.BooleanRef();
                success.element = true;
                for (Uri uri : list) {
                    try {
                        File file = SecureDeleteActivity.accessUriToFile(SecureDeleteActivity.this, uri);
                        // A file that resolves outside shared storage is counted as a failure and
                        // never reaches shredFile.
                        if (!SecureDeleteActivity.this.isOnSharedStorage(file)) throw new FileNotFoundException(file.getPath());
                        String message = SecureDeleteActivity.this.getString(fennevio.apps.undelete.R.string.secureDeleteMessage,
                                file.getName());
                        Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.secureDeleteMessage, file.name)");
                        progress.setMessage(message);
                        SecureDeleteActivity.accessShredFile(SecureDeleteActivity.this, file);
                        // Asks the media scanner to rescan the deleted path, so the media index
                        // catches up with the removal.
                        MediaScannerConnection.scanFile(SecureDeleteActivity.this,
                                new String[]{file.getAbsolutePath()}, null, null);
                        // Each success adds a 300 ms pause before the bar moves, so 5 files take
                        // at least 1.5 s.
                        SystemClock.sleep(300L);
                        progress.setProgress(progress.getProgress() + 1);
                    } catch (Throwable e) {
                        Logger.logError(progress, "Error on delete: ", e);
                        success.element = false;
                    }
                }
                final class ShowResult extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        run();
                        return Unit.INSTANCE;
                    }

                    public final void run() {
                        // The success text is chosen for list.size, the full count, which equals
                        // the number deleted only because this branch runs when every item
                        // succeeded.
                        if (success.element) {
                            Toast.makeText(SecureDeleteActivity.this,
                                    SecureDeleteActivity.this.getResources()
                                    .getQuantityString(fennevio.apps.undelete.R.plurals.secureDeleteSuccess, list.size(), list.size()),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SecureDeleteActivity.this,
                                    fennevio.apps.undelete.R.string.secureDeleteFailed, Toast.LENGTH_LONG).show();
                        }
                        SecureDeleteActivity.this.setResult(RESULT_OK);
                        SecureDeleteActivity.this.finish();
                    }

                    ShowResult() {
                        super(0);
                    }
                }
                // Showing the toast and finishing happen on the main thread, wherever the task
                // itself ran.
                MainThread.post(SecureDeleteActivity.this, new ShowResult());
            }

            DeleteLoop() {
                super(1);
            }
        }
        builder.setTask(new DeleteLoop());
        new Dialogs.ProgressDialog(builder).show();
    }

    /** True when the file lies on shared storage: the primary volume, or another one the app has a files folder on. */
    private boolean isOnSharedStorage(final File file) throws IOException
    {
        // Canonical paths resolve "..", "." and symbolic links, so the prefix tests below compare
        // real locations.
        final String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /storage/emulated/01 from matching the
        // root /storage/emulated/0, and it excludes the root itself.
        if (path.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
            return true;
        }
        // Each app files folder is cut back to its volume root, so
        // /storage/sdcard1/Android/data/app/files accepts anything under /storage/sdcard1/. A null
        // entry becomes "" and is skipped, because indexOf then returns -1.
        for (final File dir : this.getExternalFilesDirs(null)) {
            final String root = dir == null ? "" : dir.getCanonicalPath();
            final int at = root.indexOf("/Android/data/");
            if (at > 0 && path.startsWith(root.substring(0, at + 1))) {
                return true;
            }
        }
        return false;
    }

    private final File uriToFile(final Uri uri) throws Throwable
    {
        if (uri == null) {
            throw new FileNotFoundException();
        }
        // file: URIs map directly to their path without a query.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Any other scheme is resolved by reading the _data column of the first row the content
        // resolver returns. A null cursor, or a missing column from getColumnIndexOrThrow, ends in
        // an exception.
        final String[] array = { "_data" };
        final Cursor query = this.getContentResolver().query(uri, array, null, null, null);
        if (query == null) {
            throw new FileNotFoundException();
        }
        try {
            final int columnIndexOrThrow = query.getColumnIndexOrThrow("_data");
            query.moveToFirst();
            return new File(query.getString(columnIndexOrThrow));
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }
}

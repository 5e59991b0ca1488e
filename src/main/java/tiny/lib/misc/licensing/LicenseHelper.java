/*
 * Decides whether the app is licensed by a key. getKeyStatus first answers from whether a package
 * named after the app with ".key" appended is installed (or from a LicensePolicy when
 * SelfLicensed), then hands rechecks to a KeyHandler on its own thread, which stores the result
 * and stamps lastCheckTime. All state lives in volatile statics shared by the caller's thread, the
 * handler thread and a broadcast receiver, which resets state and schedules a recheck when the key
 * package is added, replaced or removed or the key action arrives. isLicensed accepts only
 * KEY_STATUS_VALID_ONLINE.
 */
package tiny.lib.misc.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.log.LogUtils;
import tiny.lib.misc.util.NativeLibrary;
import tiny.lib.misc.util.NativeLoader;

public class LicenseHelper {
    @Nullable
    private static volatile String licenseKey = null;
    private static volatile KeyHandler keyHandler;
    @NonNull
    private static LicenseType licenseType = LicenseType.KeyLicensed;
    @Nullable
    private static LicensePolicy policy = null;
    /**
     * One of the KEY_STATUS codes, written by the first getKeyStatus call and afterwards by the
     * handler.
     */
    private static volatile int keyStatus = 0;
    /**
     * elapsedRealtime of the last handler check; 0 means none has run, which getKeyStatus and the
     * receiver test.
     */
    private static volatile long lastCheckTime = 0;
    /**
     * Set the first time getKeyStatus sees KEY_STATUS_VALID; reset leaves it alone.
     */
    private static volatile long graceStartTime = 0;
    private static volatile int status = -1;
    @Nullable
    private static volatile Boolean licensed = null;

    private static long remainingCheckDelay() {
        final long current = SystemClock.elapsedRealtime();
        // Time left in a 15 s window since the last check: a check 6000 ms ago gives 9000, one
        // over 15000 ms ago gives 0.
        final long checkTime = current - lastCheckTime;
        if (checkTime > 15000L) {
            return 0;
        }
        return 15000L - checkTime;
    }

    @NonNull
    public synchronized static String getLicenseKey() {
        if (licenseKey == null) {
            // Built lazily from the context's package, so a package "a.b" uses "a.b.key".
            licenseKey = AppContextHolder.context.getPackageName() + ".key";
        }
        return licenseKey;
    }

    public enum LicenseType {
        KeyLicensed,
        SelfLicensed
    }

    public interface LicensePolicy {
        boolean isAllowed();

        int getStatusCode();
    }

    public final static int KEY_STATUS_INVALID = 0;
    public final static int KEY_STATUS_VALID = 1;
    public final static int KEY_STATUS_VALID_ONLINE = 2;

    /**
     * Resolves resource names of the form "R.type.name" (e.g. "R.layout.main") to ids of the
     * context's package; a name that does not resolve gets 0. False when there is no context.
     */
    public static boolean resolveResources(Context context, String[] stringResources, int[] colorResources) {
        if (context == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (int i = 0; i < stringResources.length; i++) {
            // A null name becomes an empty array and so takes 0; colorResources must be at least
            // as long as stringResources.
            final String[] parts = stringResources[i] == null ? new String[0] : stringResources[i].split("\\.");
            colorResources[i] = parts.length == 3 && "R".equals(parts[0])
                    ? context.getResources().getIdentifier(parts[2], parts[1], packageName) : 0;
        }
        return true;
    }

    // Stand-in for the key check of the missing native library: it always refuses.
    private static int getKeyStatusNative(Context context, String licenseKey) {
        return KEY_STATUS_INVALID;
    }

    private static void startKeyThread() {
        final HandlerThread keyThread = new HandlerThread("key-processing-th");
        keyThread.start();
        keyHandler = new KeyHandler(keyThread.getLooper());
    }

    private static boolean checkPackageInstalled() {
        // SelfLicensed with a policy answers from the policy alone and skips the cache.
        if ((licenseType == LicenseType.SelfLicensed) && (policy != null)) {
            return policy.isAllowed();
        }

        if (licensed != null) {
            return licensed;
        }

        final PackageManager pm = AppContextHolder.context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the key package is absent; either
            // result stays cached until reset.
            pm.getPackageInfo(getLicenseKey(), 0);
            licensed = true;
        } catch (PackageManager.NameNotFoundException e) {
            licensed = false;
        }
        return licensed;
    }

    public static void loadNativeLibrary() {
        NativeLoader.load(NativeLibrary.class);
    }

    public static int getKeyStatus() {
        // KEY_STATUS_VALID_ONLINE, and KEY_STATUS_INVALID once a handler check has run, are
        // returned without further work.
        if (keyStatus == KEY_STATUS_VALID_ONLINE) {
            return keyStatus;
        }

        if (keyStatus == KEY_STATUS_INVALID && lastCheckTime > 0) {
            return keyStatus;
        }

        loadNativeLibrary();

        if (keyHandler == null) {
            startKeyThread();
        }

        // Until the first handler check finishes, the status comes from the package lookup.
        if (lastCheckTime == 0) {
            keyStatus = checkPackageInstalled() ? KEY_STATUS_VALID : KEY_STATUS_INVALID;
        }

        final long sysTime = SystemClock.elapsedRealtime();
        // Queues a check on the handler thread if none has run or the last is over 15 s old; the
        // handler drops queued duplicates.
        if ((lastCheckTime == 0) || (lastCheckTime + 15000L < sysTime)) {
            keyHandler.sendEmptyMessage(512);
        }

        // VALID counts as online only within 180000 ms of first being seen: first seen at 10000
        // means VALID_ONLINE until 190000, INVALID after.
        if (keyStatus == KEY_STATUS_VALID) {
            if (graceStartTime == 0) {
                graceStartTime = sysTime;
            }

            if (graceStartTime + 180000L > sysTime) {
                LogUtils.log("keyStatus grace period");
                return KEY_STATUS_VALID_ONLINE;
            } else {
                return KEY_STATUS_INVALID;
            }
        } else {
            return keyStatus;
        }
    }

    /**
     * Clearing both makes the next getKeyStatus redo the package lookup; keyStatus and
     * graceStartTime are kept.
     */
    public static void reset() {
        lastCheckTime = 0;
        licensed = null;
    }

    public static boolean isLicensed() {
        final int keyStatusCode = getKeyStatus();
        if (keyStatusCode == 0xFF) {
            throw new RuntimeException("Wrong version of the key");
        }
        // Only KEY_STATUS_VALID_ONLINE counts; a plain VALID never reaches here, as getKeyStatus
        // maps it.
        return keyStatusCode == KEY_STATUS_VALID_ONLINE;
    }

    private static class KeyHandler extends Handler {
        public KeyHandler(@NonNull Looper looper) {
            super(looper);
            // packageReceiver's initializer runs right after super(looper), so it is set before
            // these registrations; one receiver serves both filters.
            final IntentFilter keyFilter = new IntentFilter(getLicenseKey());
            keyFilter.addAction(AppContextHolder.getKeyAction());
            AppContextHolder.context.registerReceiver(packageReceiver, keyFilter);

            final IntentFilter packageFilter = new IntentFilter();
            packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            packageFilter.addDataScheme("package");
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            AppContextHolder.context.registerReceiver(packageReceiver, packageFilter);
        }

        @NonNull
        private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, @NonNull Intent intent) {
                final String intentAction = intent.getAction();
                String buf = intentAction;
                final Uri data = intent.getData();

                // For package broadcasts the affected package name is matched instead of the action
                if (data != null) {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction) || Intent.ACTION_PACKAGE_REPLACED.equals(intentAction) || Intent.ACTION_PACKAGE_REMOVED.equals(intentAction)) {
                        buf = data.getSchemeSpecificPart();
                    }
                }

                // Broadcasts about any other package or action are ignored.
                if (!(getLicenseKey().equals(buf) || AppContextHolder.getKeyAction().equals(buf))) {
                    return;
                }

                // The delay is read before reset zeroes lastCheckTime; the check is posted at half
                // the time left, so a check 4 s ago gives 11000 / 2 = 5500 ms.
                long delay = remainingCheckDelay();
                reset();
                keyHandler.sendEmptyMessageDelayed(512, delay / 2);
            }
        };

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 512:
                    if ((licenseType != LicenseType.KeyLicensed) && (policy != null)) {
                        // A non-key license type with a policy takes its code from the policy;
                        // KeyLicensed, or no policy, uses getKeyStatusNative.
                        keyStatus = policy.getStatusCode();
                    } else {
                        keyStatus = getKeyStatusNative(AppContextHolder.context, getLicenseKey());
                    }
                    lastCheckTime = SystemClock.elapsedRealtime();
                    // Drops any 512 messages still queued, so a burst of requests leads to one
                    // check.
                    removeMessages(512);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}

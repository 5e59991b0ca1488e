/*
 * Holds the app's settings and licence checks in one singleton, INSTANCE, which the static
 * initializer builds. Sort mode and order, the remembered folder, the minimum file size and the
 * enabled switch live only in static fields. rootRequested, showReviewDialog and the device id are
 * read from and written to shared preferences. getSorter combines sortMode and sortOrder to pick
 * one of six FileObject comparators. isLicensed and purchaseProduct first call connectBilling,
 * which registers a PurchaseObserver with the billing processor; that observer posts licence and
 * purchase-state events when billing reports a purchase, a restore or an error.
 */
package fennevio.apps.undelete.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentStatus;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import tiny.lib.billing.v3.BillingHandler;
import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.billing.v3.TransactionDetails;
import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.log.LogUtils;
import tiny.lib.misc.helpers.BasePreferences;
import tiny.lib.misc.events.EventLogger;
import tiny.lib.misc.licensing.LicenseHelper;

public final class AppSettings extends BasePreferences {


    /**
     * Billing callbacks tied to the activity that was current when connectBilling created the
     * observer. Each callback posts the licence event and then the purchase-action event. With
     * logging on, each also prints whether the full and beta items are now purchased. Only the
     * purchase and restore callbacks go on to call refreshPurchases.
     */
    public static final class PurchaseObserver extends BillingHandler {
        public PurchaseObserver(Activity activity) {
            super(activity);
        }

        @Override
        public void onBillingError(int i, Throwable th) {
            super.onBillingError(i, th);
            // An error posts the same two events as a successful purchase, so listeners see a
            // state change in either case.
            EventLogger.post(AppEvents.Companion.getLicenseEvent());
            EventLogger.post(INSTANCE.getPurchaseAction());
            Throwable cause = null;
            // The message calls BillingProcessor for each item, so that lookup runs only when
            // LogUtils.enabled is set.
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemFull)), cause);
            }
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemBeta)), cause);
            }
        }

        @Override
        public void onProductPurchased(String str, TransactionDetails transactionDetails) {
            super.onProductPurchased(str, transactionDetails);
            EventLogger.post(AppEvents.Companion.getLicenseEvent());
            EventLogger.post(INSTANCE.getPurchaseAction());
            Throwable cause = null;
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemFull)), cause);
            }
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemBeta)), cause);
            }
            refreshPurchases();
        }

        @Override
        public void onPurchaseHistoryRestored() {
            super.onPurchaseHistoryRestored();
            EventLogger.post(AppEvents.Companion.getLicenseEvent());
            EventLogger.post(INSTANCE.getPurchaseAction());
            Throwable cause = null;
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemFull)), cause);
            }
            if (LogUtils.enabled) {
                Logger.logDebug(this, "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemBeta)), cause);
            }
            refreshPurchases();
        }

        public final void refreshPurchases() {
        }
    }

    /**
     * Only the static initializer calls this. It passes AppContextHolder.context to
     * BasePreferences, so that holder is read as soon as the class loads.
     */
    private AppSettings() {
        super(AppContextHolder.context);
    }

    @Override
    public String getPreferencesFileName() {
        return "preferences.xml";
    }

    /**
     * Index 0 is rootRequested and index 1 is showReviewDialog. Each setter and getter below must
     * pass the delegate with the same index as its preference.
     */
    static final KProperty[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "rootRequested", "getRootRequested()Z")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "showReviewDialog", "getShowReviewDialog()Z"))};
    public static final AppSettings INSTANCE;
    /**
     * Order values double as indexes into each sorters array: ascending is 0 and descOrder is 1.
     */
    private static final int ascOrderValue;
    /**
     * Sort modes are the keys of sorters: name is 0, and the static block chains size to 1 and
     * type to 2.
     */
    private static final int sortByName = 0;
    private static int sortByTypeValue;
    private static int descOrder;
    private static boolean enabled;
    private static boolean flag;
    /**
     * Event name that PurchaseObserver posts through EventLogger after every billing callback.
     */
    private static String purchaseAction;
    private static long minFileSize;
    private static String rememberedFolder;
    /**
     * The observer currently registered with BillingProcessor. It is null until the first call to
     * isLicensed or purchaseProduct, and connectBilling replaces it.
     */
    private static PurchaseObserver purchaseObserver;
    private static final ReadWriteProperty rootRequestedPref;
    private static final ReadWriteProperty showReviewDialogPref;
    private static int sortBySize;
    private static int sortMode;
    private static int sortOrder;
    /**
     * Maps each sort mode to a two-element array, with the ascending comparator at index 0 and the
     * descending one at index 1.
     */
    private static final Map<Integer, Comparator<FileObject>[]> sorters;

    static {
        // Modes must stay distinct because they are the map keys. With a repeated key, mapOf keeps
        // only the last pair.
        sortBySize = sortByName + 1;
        sortByTypeValue = sortBySize + 1;
        ascOrderValue = 0;
        descOrder = 1;
        purchaseAction = "purchase_state_changed";
        // INSTANCE exists before the two preference delegates below are made. The delegates come
        // from AppContextHolder.prefs(), not from this instance.
        AppSettings appSettings = new AppSettings();
        INSTANCE = appSettings;
        purchaseAction = "purchase_state_changed";
        // Each delegate stores one boolean under the key named by the string resource, with the
        // boolean resource as its default. The getters and setters at the end of the class go
        // through these delegates.
        rootRequestedPref = AppContextHolder.prefs().booleanPref(R.string.prefRootRequested, R.bool.defFalse);
        showReviewDialogPref = AppContextHolder.prefs().booleanPref(R.string.prefShowReviewDialog, R.bool.defShowReviewDialog);
        // Starting state is the first sort mode, ascending, enabled. minFileSize starts at 0 and
        // rememberedFolder at null, as plain static defaults.
        sortMode = sortByName;
        sortOrder = ascOrderValue;
        enabled = true;
        sorters = (Map) MapsKt.mapOf(TuplesKt.to(Integer.valueOf(sortByName), new Comparator[]{new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareNameAsc(fileObject, fileObject2);
            }

            public int compareNameAsc(FileObject left, FileObject right) {
                // Orders by getState(), counting a null object as state 0. The descending
                // comparator below swaps the operands.
                return Intrinsics.compare(left != null ? left.getState() : 0, right != null ? right.getState() : 0);
            }

            @Override
            public String toString() {
                return "SORTER_NATURAL/ORDER_ASC";
            }
        }, new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareNameDesc(fileObject, fileObject2);
            }

            public int compareNameDesc(FileObject left, FileObject right) {
                return Intrinsics.compare(right != null ? right.getState() : 0, left != null ? left.getState() : 0);
            }

            @Override
            public String toString() {
                return "SORTER_NATURAL/ORDER_DESC";
            }
        }}), TuplesKt.to(Integer.valueOf(sortBySize), new Comparator[]{new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareSizeAsc(fileObject, fileObject2);
            }

            // Orders by getSize2(), counting a null object as size 0. For example, left size 10
            // and right null give 10 against 0, which returns 1, so the null sorts first in
            // ascending order.
            public int compareSizeAsc(FileObject left, FileObject right) {
                long size1 = 0;
                long size2 = left != null ? left.getSize2() : 0;
                if (right != null) {
                    size1 = right.getSize2();
                }
                if (size2 < size1) {
                    return -1;
                }
                return size2 == size1 ? 0 : 1;
            }

            @Override
            public String toString() {
                return "SORTER_SIZE/ORDER_ASC";
            }
        }, new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareSizeDesc(fileObject, fileObject2);
            }

            public int compareSizeDesc(FileObject left, FileObject right) {
                long size1 = 0;
                // The same test with the operands swapped, so larger sizes come first.
                long size22 = right != null ? right.getSize2() : 0;
                if (left != null) {
                    size1 = left.getSize2();
                }
                if (size22 < size1) {
                    return -1;
                }
                return size22 == size1 ? 0 : 1;
            }

            @Override
            public String toString() {
                return "SORTER_SIZE/ORDER_DESC";
            }
        }}), TuplesKt.to(Integer.valueOf(sortByTypeValue), new Comparator[]{new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareTypeAsc(fileObject, fileObject2);
            }

            public int compareTypeAsc(FileObject left, FileObject right) {
                // Types are compared by their string form, and a null object or null type becomes
                // the text "null". For example, "null" against "jpg" gives a positive result, so
                // the null sorts after jpg in ascending order.
                String valueOf = String.valueOf(left != null ? left.getType() : null);
                return valueOf.compareTo(String.valueOf(right != null ? right.getType() : null));
            }

            @Override
            public String toString() {
                return "SORTER_TYPE/ORDER_ASC";
            }
        }, new Comparator<FileObject>() {
            @Override // java.util.Comparator
            public int compare(FileObject fileObject, FileObject fileObject2) {
                return compareTypeDesc(fileObject, fileObject2);
            }

            public int compareTypeDesc(FileObject left, FileObject right) {
                String valueOf = String.valueOf(right != null ? right.getType() : null);
                return valueOf.compareTo(String.valueOf(left != null ? left.getType() : null));
            }

            @Override
            public String toString() {
                return "SORTER_TYPE/ORDER_DESC";
            }
        }}));
    }

    public final int getAscOrder() {
        return ascOrderValue;
    }

    public final int getDescOrder() {
        return descOrder;
    }

    public final String getPurchaseAction() {
        return purchaseAction;
    }

    public final void setSortMode(int mode) {
        sortMode = mode;
    }

    public final int getSortMode() {
        return sortMode;
    }

    public final void setSortOrder(int order) {
        sortOrder = order;
    }

    public final void setFlag(boolean flg) {
        flag = flg;
    }

    public final Comparator<FileObject> getSorter() {
        // Picks the array for sortMode, then the entry at sortOrder. For example, mode 1 with
        // order 1 gives the size-descending comparator. A mode with no entry reaches throwNpe and
        // throws NullPointerException, and an order other than 0 or 1 is out of the array's
        // bounds.
        Comparator<FileObject>[] comparatorArr = sorters.get(Integer.valueOf(sortMode));
        if (comparatorArr != null) {
            return comparatorArr[sortOrder];
        }
        Intrinsics.throwNpe();
        return null;
    }


    private final void connectBilling() {
        // Keeps the current observer while it exists and still has a buy-page activity. Otherwise
        // it unregisters the registered observer (which may be null) and registers a new one bound
        // to the current activity.
        if (purchaseObserver != null) {
            PurchaseObserver observer = purchaseObserver;
            if ((observer != null ? observer.getBuyPageBaseActivity() : null) != null) {
                return;
            }
        }
        BillingProcessor.get().unregisterObserver((BillingProcessor.IBillingHandler) purchaseObserver);
        purchaseObserver = new PurchaseObserver(AppContextHolder.currentActivity());
        BillingProcessor.get().registerObserver((BillingProcessor.IBillingHandler) purchaseObserver);
    }

    public final boolean isLicensed() {
        // A licence from LicenseHelper is enough on its own. Otherwise billing is connected and
        // checked for support, and the app counts as licensed when either the full or the beta
        // managed item is purchased. The observer registered along the way posts events if a
        // purchase comes in later.
        if (LicenseHelper.isLicensed()) {
            return LicenseHelper.isLicensed();
        }
        connectBilling();
        BillingProcessor.get().checkBillingSupported();
        if (BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemFull)) || BillingProcessor.get().isPurchased(AppContextHolder.context.getString(R.string.managedItemBeta))) {
            return true;
        }
        return false;
    }

    public final void setRememberedFolder(String path) {
        rememberedFolder = path;
    }

    public final String getRememberedFolder() {
        return rememberedFolder;
    }

    public final void setEnabled(boolean flg) {
        enabled = flg;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setMinFileSize(long value) {
        minFileSize = value;
    }

    public final long getMinFileSize() {
        return minFileSize;
    }

    public final String getDeviceUuid() {
        // The id is created on first use, or whenever the stored value is blank. A random UUID is
        // saved with commit(), which writes synchronously, so every later call returns the same
        // id.
        String storedUUID = getSharedPreferences().getString("device_uuid", "");
        if (storedUUID == null || StringsKt.isBlank(storedUUID)) {
            String uuid = UUID.randomUUID().toString();
            getSharedPreferences().edit().putString("device_uuid", uuid).commit();
            Intrinsics.checkExpressionValueIsNotNull(uuid, "uuid");
            return uuid;
        }
        Intrinsics.checkExpressionValueIsNotNull(storedUUID, "storedUUID");
        return storedUUID;
    }

    public final void purchaseProduct(int buttonId) {
        connectBilling();
        // buttonId is resolved as a string resource whose text is the product id. Billing is
        // connected first so that an observer is registered before the purchase result arrives.
        String string = AppContextHolder.context.getString(buttonId);
        BillingProcessor.get().purchase(string);
    }

    public final void saveConsent(Context context, ConsentStatus consentStatus) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(consentStatus, "consentStatus");
        // Writes to a separate preferences file, apart from the store used by getDeviceUuid. The
        // consent flag is true only for PERSONALIZED, so any other status stores false. Each value
        // is committed in its own edit.
        SharedPreferences prefs = context.getSharedPreferences("tapcore_consent", 0);
        prefs.edit().putString("user_id", INSTANCE.getDeviceUuid()).commit();
        prefs.edit().putBoolean("consent_agreed", consentStatus == ConsentStatus.PERSONALIZED).commit();
    }

    public final void setRootRequested(boolean flg) {
        rootRequestedPref.setValue(this, delegates[0], Boolean.valueOf(flg));
    }

    public final void setShowReviewDialog(boolean flg) {
        showReviewDialogPref.setValue(this, delegates[1], Boolean.valueOf(flg));
    }

    public final boolean getRootRequested() {
        // Unboxes the Boolean the delegate returns, which is the stored value or else the resource
        // default.
        return (Boolean) rootRequestedPref.getValue(this, delegates[0]);
    }

    public final boolean getShowReviewDialog() {
        return (Boolean) showReviewDialogPref.getValue(this, delegates[1]);
    }
}

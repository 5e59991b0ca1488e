package fennevio.apps.undelete.storage.sqlite.tables;

import fennevio.apps.undelete.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public final class AppDataRegistry {
    public static final AppDataRegistry INSTANCE = new AppDataRegistry();

    @NotNull
    private static final AppDataApplication[] apps;

    private AppDataRegistry() {
    }

    /**
     * Returns the shared array itself, so writing into it changes it for every caller.
     */
    public final AppDataApplication[] getApps() {
        return apps;
    }

    static {
        // Each type equals the entry's array index. The provider entries keep their fixed names
        // and show the fallback icon when missing. The messenger entries show their own label
        // and icon when installed and the fallbacks otherwise. Every entry accepts all packages.
        apps = new AppDataApplication[]{new AppDataApplication(0, "com.android.providers.contacts", R.string.appDataCallLogs, R.string.appDataCallLogsSummary, 0, 0, 0, R.drawable.ic_app_not_found, (Function1) null, 256, (DefaultConstructorMarker) null), new AppDataApplication(1, "com.android.providers.telephony", R.string.appDataSMS, R.string.appDataSMSSummary, 0, 0, 0, R.drawable.ic_app_not_found, (Function1) null, 256, (DefaultConstructorMarker) null), new AppDataApplication(2, "com.whatsapp", 0, 0, 0, R.string.appDataWhatsapp, R.string.appMissingDescription, R.drawable.ic_app_not_found, (Function1) null, 256, (DefaultConstructorMarker) null), new AppDataApplication(3, "com.viber.voip", 0, 0, 0, R.string.appDataViber, R.string.appMissingDescription, R.drawable.ic_app_not_found, (Function1) null, 256, (DefaultConstructorMarker) null)};
    }
}

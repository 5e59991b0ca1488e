/*
 * Connects the Appnext ad SDK to the app's AdNetwork interface. A Builder gathers (type, id)
 * placements into a set and builds the provider, which keeps that set, the context and a lazily
 * built Picasso image loader. createAds passes the provider and an activity to AppnextAds, and
 * initialize starts the SDK with Appnext.init. Consent and configure calls are accepted but do
 * nothing. The network info is one static value shared by every instance and also exposed through
 * Companion.
 */
package fennevio.apps.undelete.util.ads.appnext;

import android.app.Activity;
import android.content.Context;

import com.appnext.base.Appnext;
import com.squareup.picasso.Picasso;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdNetwork;
import fennevio.apps.undelete.util.ads.api.AdNetworkInfo;

import java.net.URL;
import java.util.HashSet;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AppnextAdProvider implements AdNetwork {

    public static final class Builder {
        private final Context context;
        /**
         * A HashSet relies on Placement.equals and hashCode, so adding the same type and id twice
         * keeps a single entry.
         */
        private final HashSet<Placement> placements;

        public Builder(Context context) {
            this.context = context;
            this.placements = new HashSet<>();
        }

        /**
         * Returns the same builder so calls can be chained.
         */
        public final Builder addPlacement(AdType type, String id) {
            this.placements.add(new Placement(type, id));
            return this;
        }

        public final AppnextAdProvider build() {
            // The builder's own set is handed over without copying, so placements added to this
            // builder after build also appear in the built provider.
            return new AppnextAdProvider(this.context, this.placements, null);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Gives static access to the same info that getInfo returns on an instance.
         */
        public final AdNetworkInfo getNetworkInfo() {
            return AppnextAdProvider.networkInfo;
        }
    }

    public enum AdType {
        Banner,
        Interstitial,
        NativeV1,
        RewardAds
    }

    public static final class Placement {
        private final String id;
        private final AdType type;

        public Placement(AdType type, String id) {
            this.type = type;
            this.id = id;
        }

        public final AdType getType() {
            return this.type;
        }

        public final String getId() {
            return this.id;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Placement) {
                    Placement placement = (Placement) other;
                    // Two placements are equal only when both type and id match; areEqual treats
                    // two nulls as equal.
                    if (Intrinsics.areEqual(this.type, placement.type) && Intrinsics.areEqual(this.id, placement.id)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            AdType adType = this.type;
            // The hash is typeHash * 31 + idHash, with a null field adding 0, so Placement(null,
            // null) hashes to 0.
            int result = (adType != null ? adType.hashCode() : 0) * 31;
            String str = this.id;
            return result + (str != null ? str.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Placement(type=" + this.type + ", id=" + this.id + ")";
        }
    }

    private static final AdNetworkInfo networkInfo;

    static {
        try {
            // The URL constructor declares a checked MalformedURLException, which the catch passes
            // through unwrapped; an exception escaping class initialization surfaces as
            // ExceptionInInitializerError.
            networkInfo = new AdNetworkInfo("appnext", "Appnext", new URL("https://www.appnext.com/policy/"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private final List<String> permissions;
    /**
     * Holds the Picasso instance, which is created only on the first getPicasso call.
     */
    private final Lazy picassoLazy;
    private final HashSet<Placement> placements;
    private final String networkId;
    private final Context context;

    static final KProperty[] delegates = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppnextAdProvider.class), "picasso", "getPicasso()Lcom/squareup/picasso/Picasso;"))};
    public static final Companion Companion = new Companion(null);

    @Override
    public String getId() {
        return this.networkId;
    }

    @Override
    public AdNetworkInfo getInfo() {
        return networkInfo;
    }

    private AppnextAdProvider(Context context, HashSet<Placement> placements) {
        this.context = context;
        this.placements = placements;
        // This short id is what getId reports, and it differs from the "appnext" id inside
        // networkInfo.
        this.networkId = "an";
        this.permissions = CollectionsKt.listOf("android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_ADMIN");
        // Kotlin's default lazy is synchronized, so concurrent first calls still build only one
        // Picasso from the stored context.
        this.picassoLazy = LazyKt.lazy(() -> {
            Picasso picasso = new Picasso.Builder(this.context).build();
            if (picasso == null) {
                Intrinsics.throwNpe();
            }
            return picasso;
        });
    }

    public AppnextAdProvider(Context context, HashSet placements, DefaultConstructorMarker marker) {
        this(context, placements);
    }

    public final HashSet<Placement> getPlacements() {
        return this.placements;
    }

    @Override
    public AdInstance createAds(Activity activity) {
        // Each call creates a fresh AppnextAds bound to this provider and the given activity.
        return new AppnextAds(this, activity);
    }

    @Override
    public void initialize(Activity activity, boolean consent) {
        // The consent flag is ignored here.
        Appnext.init(activity);
    }

    @Override
    public void setConsent(Activity activity, boolean consent) {
    }

    @Override
    public void configure(Context context) {
    }

    public final Picasso getPicasso() {
        return (Picasso) this.picassoLazy.getValue();
    }

    // Rethrows any throwable without wrapping it, even a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}

/*
 * Shows a wizard of pages built by an AffiliateProvider fetched from the Injekt registry. When the
 * launching intent carries image_scan=true, the provider builds the variant of the page set that
 * ends in an exit page. The wizard's view comes from a view delegate and the provider from a lazy
 * lookup, and the wizard's exit callback routes back into onBackPressed.
 */
package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.undelete.modules.AffiliateProvider;
import fennevio.apps.undelete.ui.base.BaseAdsActivity;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

import uy.kohesive.injekt.InjektKt;
import uy.kohesive.injekt.api.FullTypeReference;

@ContentView(layout = "R.layout.wizard_activity")
public final class SupportRootActivity extends BaseAdsActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        final Bundle extras;
        // The flag is false if the intent or its extras are missing, so only an explicit
        // image_scan=true picks the exit variant.
        this.fromImageScan = (intent != null && (extras = intent.getExtras()) != null && extras.getBoolean("image_scan", false));
        if (this.fromImageScan) {
            // The exit variant also receives the wizardExit string resource id, for use on its
            // exit page.
            this.getWizard().setPages(this.getAffiliateProvider().buildPagesWithExit(this.getWizard(), fennevio.apps.undelete.R.string.wizardExit));
        }
        else {
            this.getWizard().setPages(this.getAffiliateProvider().buildPages(this.getWizard()));
        }
        // Runs after setPages, so the wizard opens on the first page of whichever set was just
        // built.
        this.getWizard().setCurrentPage(0);
        final class BackPressAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SupportRootActivity.this.onBackPressed();
            }

            BackPressAction() {
                super(0);
            }
        }
        // Leaving the wizard behaves exactly like pressing Back.
        this.getWizard().setOnExit(new BackPressAction());
    }

    @Override
    public void onBackPressed()
    {
        if (this.fromImageScan) {
            super.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }
    private final ReadOnlyProperty wizardDelegate = ViewBuildersKt.createView(this, null, 1, null);

    /**
     * The registry lookup runs on the first getAffiliateProvider call, in onCreate; later calls
     * reuse that same provider.
     */
    private final Lazy affiliateDelegate = LazyKt.lazy((Function0)AffiliateProviderLookup.INSTANCE);

    private boolean fromImageScan;

    private final Wizard getWizard()
    {
        return (Wizard)this.wizardDelegate.getValue(this, SupportRootActivity.delegatedProperties[0]);
    }

    private final AffiliateProvider getAffiliateProvider()
    {
        return (AffiliateProvider)this.affiliateDelegate.getValue();
    }
    /**
     * Index 0 describes wizard and is used by getWizard. Index 1 describes affiliateProvider,
     * which the lazy delegate reads without needing it.
     */
    static final KProperty[] delegatedProperties;
    public static final Companion Companion;
    static {
        final PropertyReference1Impl wizardRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SupportRootActivity.class), "wizard", "getWizard()Lfahrbot/apps/undelete/ui/base/wizard/Wizard;");
        final KProperty[] array = new KProperty[2];
        array[0] = (KProperty)Reflection.property1(wizardRef);
        array[1] = (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SupportRootActivity.class), "affiliateProvider", "getAffiliateProvider()Lfahrbot/apps/undelete/modules/AffiliateProvider;"));
        delegatedProperties = array;
        Companion = new Companion(null);
    }

    public static final class Companion
    {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Looks up the affiliate provider from the dependency registry on first use
    public static final class AffiliateProviderLookup extends Lambda implements Function0
    {
        public static final AffiliateProviderLookup INSTANCE = new AffiliateProviderLookup();

        @Override
        public final Object invoke() {
            // The empty anonymous subclass captures the full generic type AffiliateProvider at
            // runtime, so Injekt can find the registered instance by that type.
            return InjektKt.getInjekt().getInstance(new FullTypeReference<AffiliateProvider>() {}.getType());
        }

        public AffiliateProviderLookup() {
            super(0);
        }
    }
}

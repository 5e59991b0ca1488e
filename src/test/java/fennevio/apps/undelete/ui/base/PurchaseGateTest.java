/*
 * Tests how a screen built on BaseAdsActivity gates a premium action behind the full purchase.
 * GateActivity is the smallest such screen, with the activity_job layout. setUp makes the io and
 * computation schedulers run work inline, so Rx chains finish within a looper idle, and resets
 * consent to unknown. tearDown destroys the activity, clears the test purchase and removes the Rx
 * hooks. start shows the screen, premiumAction asks for the gated action (which sets ran), and
 * click presses a button on the latest dialog; the tests compare the unlicensed path, with its
 * consent form and purchase dialog, against the licensed path, where the action runs at once.
 */
package fennevio.apps.undelete.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.UserConsentForm;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.Scheduler;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.misc.annotations.ContentView;

/**
 * The purchase gate of a screen with ads: what an unlicensed and a licensed user get.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {

    /** A screen with ads and a premium action, like the preview or the image scan. */
    @ContentView("R.layout.activity_job")
    public static class GateActivity extends BaseAdsActivity implements PurchaseCapable {
    }

    /**
     * Stays null when a test never calls start; tearDown checks for that.
     */
    private ActivityController<GateActivity> controller;
    /**
     * Set only by the action passed to showPurchase, so it tells whether the gate let the action
     * through.
     */
    private final AtomicBoolean ran = new AtomicBoolean();

    @Before
    public void setUp() {
        // Schedulers.from with Runnable::run executes each task on the calling thread.
        Scheduler direct = Schedulers.from(Runnable::run);
        RxJavaPlugins.setIoSchedulerHandler(s -> direct);
        RxJavaPlugins.setComputationSchedulerHandler(s -> direct);
        // a form an earlier screen left open
        if (UserConsentForm.getShownForm() != null)
            UserConsentForm.getShownForm().choose(ConsentStatus.UNKNOWN, false);
        // With consent unknown, an unlicensed screen shows the consent form on start.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    @After
    public void tearDown() {
        // Tears down only what start built.
        if (controller != null)
            controller.pause().stop().destroy();
        // The purchase flag lives on the shared BillingProcessor, so it is cleared for the next
        // test.
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), false);
        RxJavaPlugins.reset();
    }

    private GateActivity start() {
        controller = Robolectric.buildActivity(GateActivity.class);
        // The theme is set before create, which inflates the layout.
        controller.get().setTheme(R.style.AppTheme);
        GateActivity activity = controller.create().start().resume().visible().get();
        // Runs work posted during start, such as showing the consent form.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void premiumAction(GateActivity activity) {
        // The Kotlin function parameters return Unit, so each lambda returns Unit.INSTANCE; the
        // reward callback goes to the activity's own rewardCallback.
        activity.showPurchase(activity, R.string.title_unlock_features, R.string.message_unlock_features, R.string.buy,
                action -> { activity.rewardCallback(action); return Unit.INSTANCE; }, true,
                () -> { ran.set(true); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the button's click handling and anything it posts finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlicensedPremiumActionOffersTheDialogAndDoesNotRun() {
        GateActivity activity = start();
        // An unlicensed user is asked for consent as soon as the screen starts.
        assertNotNull("consent is asked", UserConsentForm.getShownForm());

        premiumAction(activity);

        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is only an offer; the action waits.
        assertFalse(ran.get());
    }

    @Test
    public void watchingAnAdThatFailsToLoadDoesNotRunTheAction() {
        GateActivity activity = start();
        premiumAction(activity);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();

        // The neutral button asks to watch an ad, and no ad loads under the test runner.
        click(DialogInterface.BUTTON_NEUTRAL);

        assertFalse(ran.get());
        // A new dialog replacing the gate shows that the load failure was reported.
        assertTrue("the failed ad is reported", ShadowDialog.getLatestDialog() != gate);
    }

    @Test
    public void afterThePurchaseThePendingActionRunsAndTheBannerIsCleared() {
        GateActivity activity = start();
        ViewGroup adView = activity.findViewById(R.id.adView);
        adView.addView(new View(activity));
        premiumAction(activity);

        // The positive button goes to the store, which does not complete the purchase here.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse("the store refused", ran.get());
        // Marking the item purchased and idling lets the gate notice the purchase and run the
        // pending action.
        BillingProcessor.get().setPurchasedForTest(activity.getString(R.string.managedItemFull), true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ran.get());
        // Once licensed, the banner container is emptied.
        assertEquals(0, adView.getChildCount());
    }

    /** Native ads asked for before any is cached: the request stays open for the ads still to load. */
    @Test
    public void nativeAdsAskedForBeforeAnyIsCachedAreWaitedFor() {
        GateActivity activity = start();

        // test() subscribes at once and records every event.
        TestObserver<List<AdCard>> ads = activity.getAdsPresenter().loadNativeAds().test();
        shadowOf(Looper.getMainLooper()).idle();

        // No error and no completion: the request is still waiting for ads to arrive.
        ads.assertNoErrors().assertNotComplete();
        ads.dispose();
    }

    @Test
    public void licensedTheActionRunsAtOnceAndNoConsentIsAsked() {
        // Purchased before start, so the screen never asks for consent.
        BillingProcessor.get().setPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull), true);
        GateActivity activity = start();
        assertNull(UserConsentForm.getShownForm());

        premiumAction(activity);

        assertTrue(ran.get());
        // No dialog was ever shown: the action ran without the gate.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

/*
 * Gates ads on consent and license state, shows a banner, runs reward-gated actions behind a
 * progress dialog and relays folder-chooser picks. onCreate subscribes to license and purchase
 * events and calls requestAdsConsent, which resolves a ConsentStatus through loadConsentStatus.
 * ConsentResultCallback then stores that status in the static consentStatus shared by all
 * instances, persists it, loads ads and reports whether it is personalized. The ads manager and
 * presenter are lazy, and the presenter is built from the manager on first use. Lifecycle
 * callbacks forward pause, resume, save and restore to the presenter, the last two only once a
 * consent status exists.
 */
package fennevio.apps.undelete.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.UserConsentForm;
import com.google.ads.consent.UserConsentFormListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.trello.rxlifecycle2.android.ActivityEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.WizardActivity;
import fennevio.apps.undelete.util.AppEvents;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileSystemScanner;
import fennevio.apps.undelete.util.ads.AdsController;
import fennevio.apps.undelete.util.ads.AdsManager;
import fennevio.apps.undelete.util.ads.appnext.AppnextAdProvider;
import fennevio.apps.undelete.util.ads.appodeal.AppodealNetwork;

import io.reactivex.Observable;
import io.reactivex.rxkotlin.SubscribersKt;

import java.io.File;
import java.net.URL;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.app.Dialogs;
import tiny.lib.log.LogUtils;
import tiny.lib.misc.events.EventLogger;

public class BaseAdsActivity extends BaseActivity
        implements UFolderChooserDialog.Callback, EventLogger.Listener {

    /**
     * Static accessor for the process-wide consent status, which stays null until
     * ConsentResultCallback.handle or setConsentStatus stores a value.
     */
    public static final ConsentStatus getConsentStatus() {
        return BaseAdsActivity.consentStatus;
    }

    public static final void setConsentStatus(ConsentStatus consentStatus) {
        BaseAdsActivity.consentStatus = consentStatus;
    }

    /**
     * Subclasses can override this to return false and suppress the banner shown after consent
     * resolves; the base returns the showAds field, which starts true and is not reassigned in
     * this class.
     */
    protected boolean getShowAds() {
        return showAds;
    }

    /**
     * Replaces the handler that onFolderChosen passes the resolved folder path to; until a caller
     * sets one, it is NoOpFolderCallback.INSTANCE.
     */
    public final void setFolderCallback(Function1<? super String, Unit> cb) {
        Intrinsics.checkParameterIsNotNull(cb, "<set-?>");
        folderCallback = cb;
    }

    private boolean showAds = true;
    private Function1<? super String, Unit> folderCallback = NoOpFolderCallback.INSTANCE;

    /**
     * Decides whether ConsentResultCallback also preloads ads through the manager; true only for
     * WizardActivity and its subclasses.
     */
    public boolean isWizardActivity() {
        return (this instanceof WizardActivity);
    }

    /**
     * Hook run after the banner request once consent resolves; success is true only for a
     * PERSONALIZED status, and the base does nothing.
     */
    protected void onConsentResult(boolean success) {
    }

    /**
     * Guards state save and restore so that, before any consent status is stored, those callbacks
     * do not touch the presenter and so do not create it early.
     */
    private boolean hasConsentStatus() {
        return consentStatus != null;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventLogger.Listener listener = this;
        // Only license events are enabled here; purchase events are enabled after the consent
        // request starts, and onDestroy turns both off.
        EventLogger.subscribe(listener, AppEvents.Companion.getLicenseEvent());
        new RxPermissions((FragmentActivity) this).setLogging(false);

        // The result can arrive synchronously, from a licensed user or a stored status, or later
        // from the update listener or the consent form; either way the banner is requested only if
        // getShowAds is true, and then the subclass hook runs.
        requestAdsConsent(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean result) {
                onResult(result.booleanValue());
                return Unit.INSTANCE;
            }

            public final void onResult(boolean success) {
                if (getShowAds()) {
                    getAdsPresenter().showBannerById(BaseAdsActivity.this, R.id.adView);
                }

                onConsentResult(success);
            }
        });

        EventLogger.setSubscribed(listener, true, AppSettings.INSTANCE.getPurchaseAction());
    }

    /**
     * Static, so a resolved status outlives activity recreation and is shared by every subclass in
     * the process; onSaveInstanceState and onRestoreInstanceState check it.
     */
    private static ConsentStatus consentStatus;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Lazy initializer for the presenter; it calls getAdsManager first, so the Injekt lookup
     * always happens before the presenter is created.
     */
    private final class AdsPresenterInit extends Lambda<AdsController> implements Function0<AdsController> {
        public AdsController createPresenter() {
            return BaseAdsActivity.this.getAdsManager().createPresenter(BaseAdsActivity.this);
        }

        @Override
        public AdsController invoke() {
            return this.createPresenter();
        }

        AdsPresenterInit() {
            super(0);
        }
    }

    /**
     * Receives the resolved status from loadConsentStatus and turns it into the boolean handed to
     * the requestAdsConsent caller.
     */
    private final class ConsentResultCallback extends Lambda<Unit> implements Function1<ConsentStatus, Unit> {
        private final Function1<? super Boolean, Unit> success;

        @Override
        public Unit invoke(ConsentStatus status) {
            handle(status);
            return Unit.INSTANCE;
        }

        public final void handle(ConsentStatus it) {
            Intrinsics.checkParameterIsNotNull(it, "it");
            // The status is saved and applied only when it differs from the stored static one, so
            // later activities that get the same status skip the redundant work; for example, on a
            // first run the static is null, so NON_PERSONALIZED differs and is saved with
            // personalized ads turned off.
            if (BaseAdsActivity.consentStatus != it) {
                BaseAdsActivity.consentStatus = it;
                AppSettings settings = AppSettings.INSTANCE;
                Context applicationContext = BaseAdsActivity.this.getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                settings.saveConsent(applicationContext, it);
                // Personalized ads are on only for PERSONALIZED; NON_PERSONALIZED and UNKNOWN both
                // turn them off.
                getAdsManager().setPersonalizedAds(BaseAdsActivity.this,
                        it == ConsentStatus.PERSONALIZED);
            }

            boolean wizard = isWizardActivity();
            boolean defaultResult = false;
            // Only the wizard preloads through the shared manager; every activity then loads its
            // own presenter's ads.
            if (wizard) {
                getAdsManager().preload(BaseAdsActivity.this);
            }

            getAdsPresenter().loadAds(BaseAdsActivity.this);
            Function1<? super Boolean, Unit> callback = this.success;
            boolean result;
            // PERSONALIZED maps to true; every other status, including the UNKNOWN given to
            // licensed users, maps to false.
            if (it == ConsentStatus.PERSONALIZED) {
                result = true;
            } else {
                result = defaultResult;
            }

            callback.invoke(result);
        }

        ConsentResultCallback(Function1<? super Boolean, Unit> success) {
            super(1);
            this.success = success;
        }
    }

    /**
     * Starts a consent round; the success callback receives true only when the final status is
     * PERSONALIZED.
     */
    public final void requestAdsConsent(final Function1<? super Boolean, Unit> success) {
        Intrinsics.checkParameterIsNotNull(success, "success");
        ConsentResultCallback resultCallback = new ConsentResultCallback(success);
        this.loadConsentStatus(resultCallback);
    }

    /**
     * Picks the status source in order: a licensed user short-circuits with UNKNOWN and no network
     * request, a stored SDK status other than UNKNOWN is used as is, and otherwise a consent info
     * update is requested and its listener decides.
     */
    private void loadConsentStatus(final Function1<? super ConsentStatus, Unit> callback) {
        final ConsentInformation consentInfo = ConsentInformation.getInstance((Context) this);
        if (AppSettings.INSTANCE.isLicensed()) {
            callback.invoke(ConsentStatus.UNKNOWN);
        } else {
            Intrinsics.checkExpressionValueIsNotNull(consentInfo, "consentInfo");
            if (consentInfo.getConsentStatus() != ConsentStatus.UNKNOWN) {
                ConsentStatus currentStatus = consentInfo.getConsentStatus();
                Intrinsics.checkExpressionValueIsNotNull(currentStatus, "consentInfo.consentStatus");
                callback.invoke(currentStatus);
            } else {
                final String[] publisherIds = new String[]{"pub-0000000000000000"};
                consentInfo.requestConsentInfoUpdate(publisherIds, (ConsentInfoUpdateListener) (new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                        try {
                            Intrinsics.checkParameterIsNotNull(consentStatus, "consentStatus");
                            ConsentInformation information = consentInfo;
                            Intrinsics.checkExpressionValueIsNotNull(information, "consentInfo");
                            // A request location known to be outside the EEA needs no consent
                            // form, so personalized ads are assumed.
                            if (!information.isRequestLocationInEeaOrUnknown()) {
                                callback.invoke(ConsentStatus.PERSONALIZED);
                            } else if (consentStatus != ConsentStatus.UNKNOWN) {
                                callback.invoke(consentStatus);
                            } else {
                                // Only an EEA or unknown location with an UNKNOWN status reaches
                                // this point. A form offering personalized and non-personalized
                                // ads is built and loaded asynchronously, and the callback fires
                                // later from the form listener.
                                UserConsentForm.Builder formBuilder = (new UserConsentForm.Builder((Context) BaseAdsActivity.this, new URL("https://apps.vendor.example/docs/apps/undeleter/privacy-policy.html"))).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withResetConsentText("in the app About page");
                                // Slot 0 gets the first network's id, name and policy URL, slot 1
                                // the second's, and the builder receives both as a list.
                                AdProvider[] providers = new AdProvider[]{new AdProvider(), new AdProvider()};
                                AdProvider provider = providers[0];
                                provider.setId(AppodealNetwork.Companion.getInfo().getId());
                                provider.setName(AppodealNetwork.Companion.getInfo().getName());
                                provider.setPrivacyPolicyUrl(AppodealNetwork.Companion.getInfo().getPrivacyPolicyUrl());
                                provider = providers[1];
                                provider.setId(AppnextAdProvider.Companion.getNetworkInfo().getId());
                                provider.setName(AppnextAdProvider.Companion.getNetworkInfo().getName());
                                provider.setPrivacyPolicyUrl(AppnextAdProvider.Companion.getNetworkInfo().getPrivacyPolicyUrl());
                                formBuilder.withAdProviders(CollectionsKt.listOf(providers)).withListener((UserConsentFormListener) (new UserConsentFormListener() {
                                    @Override
                                    public void onConsentFormLoaded(UserConsentForm consentForm) {
                                        Intrinsics.checkParameterIsNotNull(consentForm, "form");
                                        super.onConsentFormLoaded(consentForm);
                                        consentForm.show();
                                    }

                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                                        ConsentInformation information = consentInfo;
                                        Intrinsics.checkExpressionValueIsNotNull(information, "consentInfo");
                                        information.setConsentStatus(consentStatus);
                                        Function1<? super ConsentStatus, Unit> resultCallback = callback;
                                        ConsentStatus result;
                                        if (consentStatus != null) {
                                            result = consentStatus;
                                        } else {
                                            result = ConsentStatus.UNKNOWN;
                                        }

                                        resultCallback.invoke(result);
                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        super.onConsentFormError(errorDescription);
                                        ConsentInformation information = consentInfo;
                                        Intrinsics.checkExpressionValueIsNotNull(information, "consentInfo");
                                        if (information.isRequestLocationInEeaOrUnknown()) {
                                            callback.invoke(consentStatus);
                                        } else {
                                            callback.invoke(ConsentStatus.PERSONALIZED);
                                        }

                                    }
                                })).build().load();
                                LogUtils.log("UCS", "Loading form...");
                            }
                        } catch (Throwable thrown) {
                            // onConsentInfoUpdated cannot declare checked exceptions, so anything
                            // thrown while building the form leaves the listener unchanged through
                            // rethrow.
                            throw rethrow(thrown);
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        ConsentInformation information = consentInfo;
                        Intrinsics.checkExpressionValueIsNotNull(information, "consentInfo");
                        if (information.isRequestLocationInEeaOrUnknown()) {
                            callback.invoke(ConsentStatus.UNKNOWN);
                        } else {
                            callback.invoke(ConsentStatus.PERSONALIZED);
                        }

                    }

                    // Rethrows any throwable unchanged, including checked ones like MalformedURLException.
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                }));
            }
        }
    }

    @Override
    public void onEvent(String event, Object[] params) throws RemoteException {
        Intrinsics.checkParameterIsNotNull(event, "event");
        if ((Intrinsics.areEqual(event, AppEvents.Companion.getLicenseEvent())
                || Intrinsics.areEqual(event, AppSettings.INSTANCE.getPurchaseAction()))
                && AppSettings.INSTANCE.isLicensed()) {
            getAdsPresenter().clearBannerById((Activity) this, R.id.adView);
        }
    }

    /**
     * The action runs only after the presenter's rewarded video reports Success. dialogRef is a
     * shared box: LoadingStateHandler fills it with a progress dialog on Loading, and
     * DialogDismisser closes whatever it holds on Showing or Success. Errors go to
     * RewardErrorHandler, whose retry calls this method again with a fresh box.
     */
    public final void runWithProgress(final Function0<Unit> action) {
        Intrinsics.checkParameterIsNotNull(action, "action");
        final Ref.ObjectRef dialogRef = new Ref.ObjectRef();
        dialogRef.element = null;
        final DialogDismisser dismisser = new DialogDismisser(dialogRef);

        Observable states = this.getAdsPresenter().showRewardedVideo(this,
                this, ActivityEvent.DESTROY);

        Function1 onState = (Function1) (new LoadingStateHandler(dialogRef, dismisser, action));
        Function1 onError = (Function1) (new RewardErrorHandler(action));
        Function0 onComplete = (Function0) NoOpAction.INSTANCE;

        // RxKotlin's subscribeBy takes onError, onComplete and onNext in that order, so onState
        // receives each emitted AdState, and completion does nothing.
        SubscribersKt.subscribeBy(states, onError, onComplete, onState);
    }

    @Override
    public void rewardCallback(Function0<Unit> action) {
        runWithProgress(action);
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the activity, mirroring onResume, where it resumes after
        // it.
        getAdsPresenter().notifyPause((Activity) this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAdsPresenter().notifyResume((Activity) this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Turns off both events enabled in onCreate, so a destroyed activity stops receiving
        // onEvent.
        EventLogger.setSubscribed(this, false, AppEvents.Companion.getLicenseEvent(), AppSettings.INSTANCE.getPurchaseAction());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.hasConsentStatus()) {
            AdsController presenter = getAdsPresenter();
            Activity activity = (Activity) this;
            Bundle state = outState;
            // A null outState is replaced by a fresh Bundle for the presenter only, so anything it
            // writes there is discarded; super still receives the original.
            if (state == null) {
                state = new Bundle();
            }

            presenter.notifySaveState(activity, state);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Restore runs after super, mirroring save, which runs before super; a null bundle gives
        // the presenter an empty one.
        super.onRestoreInstanceState(savedState);
        if (this.hasConsentStatus()) {
            AdsController presenter = getAdsPresenter();
            Activity activity = (Activity) this;
            if (savedState == null) {
                savedState = new Bundle();
            }

            presenter.notifyRestore(activity, savedState);
        }
    }

    /**
     * Error path of runWithProgress: it logs the failure and shows an error dialog whose Retry
     * restarts the whole rewarded-video flow with the same action, while Cancel only closes the
     * dialog, so the action does not run.
     */
    private final class RewardErrorHandler extends Lambda<Unit> implements Function1<Throwable, Unit> {
        private final Function0<Unit> action;

        public void handleState(Throwable error) {
            Intrinsics.checkParameterIsNotNull(error, "it");
            Logger.logError(BaseAdsActivity.this, "onErrorReward", error);
            Dialogs.INSTANCE.getContext();
            Dialogs.Builder builder = new Dialogs.Builder();
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.message_failed_to_get_ad);
            builder.setPositiveButton(R.string.retry, (Function1) (new Function1<DialogInterface, Unit>() {
                @Override
                public Unit invoke(DialogInterface dialog) {
                    onRetry(dialog);
                    return Unit.INSTANCE;
                }

                public final void onRetry(DialogInterface dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "$receiver");
                    runWithProgress(action);
                }
            }));
            builder.setNegativeButton(android.R.string.cancel);
            builder.create().show();
        }

        @Override
        public Unit invoke(Throwable error) {
            this.handleState(error);
            return Unit.INSTANCE;
        }

        RewardErrorHandler(Function0<Unit> action) {
            super(1);
            this.action = action;
        }
    }

    /**
     * The presenter's initializer calls getAdsManager, so whichever accessor is called first, the
     * manager exists before the presenter.
     */
    public final AdsManager getAdsManager() {
        return (AdsManager) this.adsManagerLazy.getValue();
    }

    public final AdsController getAdsPresenter() {
        return (AdsController) this.adsPresenterLazy.getValue();
    }

    /**
     * Kotlin's default lazy is synchronized, so each delegate runs its initializer once per
     * activity instance.
     */
    private final Lazy adsManagerLazy = LazyKt.lazy((Function0) AdsManagerFactory.INSTANCE);
    private final Lazy adsPresenterLazy = LazyKt.lazy((Function0) new AdsPresenterInit());
    static final KProperty[] kProperties = new KProperty[]{(KProperty) Reflection.property1(
            new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseAdsActivity.class), "adsManager", "getAdsManager()Lfahrbot/apps/undelete/util/ads/AdsManager;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseAdsActivity.class), "adsPresenter", "getAdsPresenter()Lfahrbot/apps/undelete/util/ads/AdsActivityPresenter;"))};

    @Override
    public void onFolderChosen(UFolderChooserDialog dlg, File folder) {
        Intrinsics.checkParameterIsNotNull(dlg, "dialog");
        Intrinsics.checkParameterIsNotNull(folder, "folder");
        String path = FileSystemScanner.Companion.getInstance().resolvePath(folder.getAbsolutePath());
        if (dlg.shouldRememberFolder()) {
            AppSettings.INSTANCE.setRememberedFolder(path);
        }

        this.folderCallback.invoke(path);
    }

    @Override
    public void onFolderChooserDismissed(UFolderChooserDialog dlg) {
        Intrinsics.checkParameterIsNotNull(dlg, "dialog");
    }
}

/*
 * Routes activity lifecycle calls and ad requests to a set of ad presenters kept in an id-keyed
 * map. Lifecycle notifications walk every presenter in map order through forEachPresenter, which
 * logs and skips any presenter that throws. Each show or load request first reads the current
 * AdsConfig and keeps only the presenters whose ids the config lists. It then chains their
 * requests so that a failing presenter hands over to the next one in id order. Interstitials are
 * also gated by elapsed-time checks against timestamps held in adsManager, and a completed
 * interstitial request records the new show time there. Requests start on the io scheduler and
 * deliver on the main thread, and binding to a lifecycle is optional per call.
 */
package fennevio.apps.undelete.util.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdInstance.AdState;
import fennevio.apps.undelete.util.ads.api.AdsException;
import fennevio.apps.undelete.util.ads.view.AdCard;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.kotlin.RxlifecycleKt;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * All fields are final references; the time-based gating state lives in adsManager and any
 * per-network state in the presenters.
 */
public final class AdsController {
  public static final Companion companion = new Companion(null);
  private static final Logger log = LoggerFactory.getLogger(AdsController.class);

  private static final RuntimeException dummyError = new RuntimeException("dummy");
  /**
   * Supplies the last interstitial time and last load time read by showInterstitial; only the
   * interstitial time is written back here.
   */
  private final AdsManager adsManager;
  /**
   * Source of the AdsConfig that decides which presenter ids serve each ad type, along with the
   * intervals and timeouts.
   */
  private final AdsConfigProvider adsConfigProvider;
  /**
   * Read only by loadNativeAds; every other method takes the activity as a parameter instead.
   */
  private final Activity activity;
  /**
   * Presenters keyed by ad id; the LinkedHashMap insertion order is the order in which lifecycle
   * calls reach them, while show requests follow the config's id order instead.
   */
  private final LinkedHashMap<String, AdInstance> presenters;

  public AdsController(AdsManager adsManager, AdsConfigProvider adsConfigProvider,
      Activity activity, LinkedHashMap<String, AdInstance> presenters) {
    Intrinsics.checkParameterIsNotNull(adsManager, "adsManager");
    Intrinsics.checkParameterIsNotNull(adsConfigProvider, "adsConfigProvider");
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(presenters, "presenters");

    this.adsManager = adsManager;
    this.adsConfigProvider = adsConfigProvider;
    this.activity = activity;
    this.presenters = presenters;
  }

  /**
   * Exposes the shared logger to the package's helper classes, so their messages appear under this
   * class's name.
   */
  public static final Logger getLog() {
    return log;
  }

  /**
   * Fire-and-forget: each presenter's initialize runs on the io scheduler, a presenter that throws
   * is logged and skipped, and any error reaching the subscriber is dropped by IgnoreErrorAction.
   */
  public final void loadAds(final Activity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Completable completable = Completable.create(new CompletableOnSubscribe() {
      @Override
      public final void subscribe(CompletableEmitter it) {
        Intrinsics.checkParameterIsNotNull(it, "it");

        final class PresenterInitializer extends Lambda implements Function1 {
          @Override
          public Object invoke(Object value) {
            initialize((AdInstance) value);
            return Unit.INSTANCE;
          }

          public final void initialize(AdInstance adInstance) {
            Intrinsics.checkParameterIsNotNull(adInstance, "presenter");

            adInstance.initialize(activity);
          }

          PresenterInitializer() {
            super(1);
          }
        }
        // This runs inside the Completable's subscribe, so no presenter is initialized until
        // subscribeBy below subscribes.
        forEachPresenter(presenters.values(), new PresenterInitializer());
      }
    }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation());
    Intrinsics.checkExpressionValueIsNotNull(completable, "Completable.create {\n   \u2026Schedulers.computation())");
    SubscribersKt.subscribeBy(completable, IgnoreErrorAction
        .INSTANCE, NoOpAction.INSTANCE);
  }

  /**
   * Passes the same bundle to onCreate of every presenter in map order.
   */
  public final void notifyCreate(Activity activity, final Bundle bundle) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(bundle, "bundle");
    forEachPresenter(presenters.values(), new PresenterCreateDispatch(activity, bundle));
  }

  public final void notifyRestore(Activity activity, final Bundle bundle) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(bundle, "bundle");
    forEachPresenter(presenters.values(), new PresenterRestoreDispatch(activity, bundle));
  }

  /**
   * Stop and start use the dedicated caller classes; like all lifecycle forwarders here, a failing
   * presenter does not block the rest.
   */
  public final void notifyStop(Activity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    forEachPresenter(presenters.values(), new PresenterStopCaller(activity));
  }

  public final void notifyStart(Activity activity) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    forEachPresenter(presenters.values(), new PresenterStartCaller(activity));
  }

  /**
   * Unlike the methods above, the pause, resume and save-state forwarders do not check their
   * arguments for null before dispatching.
   */
  public final void notifyPause(final Activity activity) {
    forEachPresenter(presenters.values(), presenter -> { presenter.onPause(activity); return Unit.INSTANCE; });
  }

  public final void notifyResume(final Activity activity) {
    forEachPresenter(presenters.values(), presenter -> { presenter.onResume(activity); return Unit.INSTANCE; });
  }

  public final void notifySaveState(final Activity activity, final Bundle bundle) {
    forEachPresenter(presenters.values(), presenter -> { presenter.onSaveInstanceState(activity, bundle); return Unit.INSTANCE; });
  }

  /**
   * Creates the presenters for an activity that does not route its own lifecycle here; they are
   * stopped when the lifecycle reaches event.
   */
  public final void attach(final Activity activity, LifecycleProvider<ActivityEvent> lifecycleProvider, final ActivityEvent event) {
    // Presenters receive a new empty Bundle, so no saved state reaches them through this path.
    notifyCreate(activity, new Bundle());
    // Only the first lifecycle event equal to event triggers notifyStop; take(1) then ends the
    // subscription, so later repeats are ignored.
    lifecycleProvider.lifecycle().filter(e -> e == event).take(1)
        .subscribe(e -> notifyStop(activity));
  }

  /**
   * Maps config ids to presenters in the list's order, skipping ids with no entry; duplicated ids
   * give duplicate entries, e.g. ids [a, x, a] with only a registered yield [a, a].
   */
  private final List<AdInstance> getSuitablePresenters(List<String> list) {
    Collection<AdInstance> found = new ArrayList<>();
    for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
      String lookupKey = iterator.next();
      AdInstance adInstance;
      if (((adInstance = presenters.get(lookupKey)) != null)) {
        found.add(adInstance);
      }
    }
    List<AdInstance> suitable = (List<AdInstance>) found;

    log.trace("getSuitablePresenters(): found " + suitable.size() + " presenters: " + suitable);

    return suitable;
  }

  /**
   * Shows one rewarded video, trying presenters in config id order. It binds to the lifecycle only when
   * both lifecycleProvider and event are given.
   */
  public final <E> Observable<AdState> showRewardedVideo(final Activity activity, LifecycleProvider<E> lifecycleProvider,
      E event) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    // When the filter rejects the config, the Maybe is empty, so the returned Observable completes
    // with no items rather than failing.
    Observable observable = adsConfigProvider.getAds().filter(IsRewardedVideoEnabledFilter
        .INSTANCE).flatMapObservable((Function) new Function<AdsConfig, Observable>() {
      @Override
      public final Observable apply(AdsConfig ads) {
        Intrinsics.checkParameterIsNotNull(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getRewardedVideoIds());
        Observable result;
        // For presenters [A, B, C] the fold builds A falling back to B, falling back to C; the
        // subscriber sees an error only when all three fail, and then it is C's.
        if (!presenters.isEmpty()) {
          Collection<Observable> sources = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(presenters, 10));
          for (AdInstance adInstance : presenters) {
            sources.add(adInstance.showRewardedVideo(activity));
          }

          Iterator<Observable> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          Observable acc = iterator.next();
          while (iterator.hasNext()) {
            Observable next = iterator.next();

            // RewardedVideoErrorFallback ignores the error and returns next, so a failure moves on to
            // the next presenter in order.
            acc = acc.onErrorResumeNext(new RewardedVideoErrorFallback(next));

            Intrinsics.checkExpressionValueIsNotNull(acc, "acc.onErrorResumeNext(ob…       }\n              })");
          }

          result = acc;
        } else {
          // No configured id matched a presenter, so the caller gets an AdsException rather than
          // an empty stream.
          result = Observable.error(new AdsException("No ads Available"));
        }
        return result;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    // Binding needs both arguments; with either one null the stream stays unbound and the caller
    // has to dispose it.
    if ((lifecycleProvider != null) && (event != null)) {
      Intrinsics.checkExpressionValueIsNotNull(observable, "it");
      observable = RxlifecycleKt.bindUntilEvent(observable, lifecycleProvider, event);
    } else {
      Intrinsics.checkExpressionValueIsNotNull(observable, "it");
    }

    return observable;
  }

  public final <E> void showInterstitial(final Activity activity, LifecycleProvider<E> lifecycleProvider, E event) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Completable completable = adsConfigProvider.getAds().filter(IsInterstitialEnabledFilter.INSTANCE).flatMapCompletable((Function) new Function<AdsConfig, CompletableSource>() {
      @Override
      public final CompletableSource apply(AdsConfig ads) {
        Intrinsics.checkParameterIsNotNull(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getInterstitialIds());

        // Both gaps are whole seconds by integer division: with now at 125,500 ms and the last
        // interstitial at 95,000 ms, elapsedA is 30,500 and secondsA is 30, which passes a
        // minInterval of 30.
        long elapsedA = SystemClock.elapsedRealtime() - adsManager.getLastInterstitialTime();

        long secondsA = elapsedA / 1000L;

        long elapsedB = SystemClock.elapsedRealtime() - adsManager.getLastLoadTime();

        long secondsB = elapsedB / 1000L;
        CompletableSource result;
        // All three conditions must hold; if either gap is too short or no presenter matches, the
        // request fails with an AdsException that InterstitialErrorAction only logs.
        if ((secondsA >= ads.getMinInterval()) && (secondsB >= ads.getMinLoadInterval()) && (!presenters.isEmpty())) {
          Collection<Completable> sources = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(presenters, 10));
          for (AdInstance adInstance : presenters) {
            // Each attempt times out after the configured seconds, raised to at least 5 (a config
            // value of 3 becomes 5); a timeout counts as an error and so moves on to the next
            // presenter.
            sources.add(adInstance.showInterstitial(activity).timeout(RangesKt.coerceAtLeast(ads.getInterstitialTimeout(), 5L), TimeUnit.SECONDS).doOnError(new InterstitialErrorLogger(adInstance)).doOnComplete(new InterstitialCompleteLogger(adInstance)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation()));
          }

          Iterator<Completable> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          Completable acc = iterator.next();
          while (iterator.hasNext()) {
            Completable next = iterator.next();

            // As in showRewardedVideo, each failure resumes with the next presenter in id order.
            acc = acc.onErrorResumeNext(new InterstitialErrorFallback(next));
          }

          result = acc;
        } else {
          result = Completable.error(new AdsException("No ads available, delay"));
        }
        return result;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    if ((lifecycleProvider != null) && (event != null)) {
      Intrinsics.checkExpressionValueIsNotNull(completable, "it");
      completable = RxlifecycleKt.bindUntilEvent(completable, lifecycleProvider, event);
    }


    Intrinsics.checkExpressionValueIsNotNull(completable, "adsConfigProvider.getAds… it\n          }\n        }");
    // Runs whenever the whole request completes, including when the config filter left it empty,
    // and stamps lastInterstitialTime so the next minInterval check measures from now.
    final class InterstitialShownAction extends Lambda implements Function0 {
      @Override
      public Object invoke() {
        recordShowTime();
        return Unit.INSTANCE;
      }

      public final void recordShowTime() {
        log.debug("showInterstitial(): Complete");
        adsManager.setLastInterstitialTime(SystemClock.elapsedRealtime());
      }

      InterstitialShownAction() {
        super(0);
      }
    }
    final Function0<Unit> onComplete = new InterstitialShownAction();

    // Subscribes at once; the method returns nothing, so the request can only be cut short through
    // the lifecycle binding.
    SubscribersKt.subscribeBy(completable, InterstitialErrorAction.INSTANCE, onComplete);
  }

  /**
   * Any exception from removeAllViews is swallowed, so clearing never throws to the caller.
   */
  public final void clearParentView(Activity activity, ViewGroup parentView) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(parentView, "parentView");
    try {
      parentView.removeAllViews();
    } catch (Exception ignored) {
    }
  }

  public final <E> void showBanner(final Activity activity, final ViewGroup parentView, LifecycleProvider<E> lifecycleProvider, E event) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(parentView, "parentView");
    Completable completable = adsConfigProvider.getAds().filter(IsBannerEnabledFilter.INSTANCE).flatMapCompletable((Function) new Function<AdsConfig, CompletableSource>() {
      @Override
      public final CompletableSource apply(AdsConfig ads) {
        Intrinsics.checkParameterIsNotNull(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getBannerIds());
        CompletableSource result;
        if (!presenters.isEmpty()) {
          Collection<Completable> sources = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(presenters, 10));
          for (AdInstance adInstance : presenters) {
            // Same per-presenter timeout rule as interstitials, using the banner timeout floored
            // at 5 seconds, with main-thread subscription for the view work.
            sources.add(adInstance.showBanner(activity, parentView).timeout(RangesKt.coerceAtLeast(ads.getBannerTimeout(), 5L), TimeUnit.SECONDS).doOnError(new BannerErrorLogger(adInstance)).doOnComplete(new BannerCompleteLogger(adInstance)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation()));
          }

          Iterator<Completable> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          Completable acc = iterator.next();
          while (iterator.hasNext()) {
            Completable next = iterator.next();

            // A failed or timed-out banner attempt resumes with the next presenter in id order.
            acc = acc.onErrorResumeNext(new BannerErrorFallback(next));
          }

          result = acc;
        } else {
          // With no matching presenter the banner request completes quietly, unlike interstitials
          // and rewarded videos, which signal an AdsException.
          result = Completable.complete();
        }
        return result;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    if ((lifecycleProvider != null) && (event != null)) {
      Intrinsics.checkExpressionValueIsNotNull(completable, "it");
      completable = RxlifecycleKt.bindUntilEvent(completable, lifecycleProvider, event);
    }


    Intrinsics.checkExpressionValueIsNotNull(completable, "adsConfigProvider.getAds… it\n          }\n        }");
    Function0<Unit> onComplete = BannerCompleteAction
        .INSTANCE;

    // If every presenter fails, BannerErrorClearAction logs and empties parentView so no partial
    // banner is left behind.
    SubscribersKt.subscribeBy(completable, new BannerErrorClearAction(parentView), onComplete);
  }

  /**
   * Reads getNativeIds, not the getRewardedVideoIds that showRewardedVideo uses.
   */
  public final Maybe<List<AdCard>> loadNativeAds() {
    // Config is read on the io scheduler and the list is delivered on the main thread; nothing
    // happens until the caller subscribes.
    Maybe maybe = adsConfigProvider.getAds().filter(IsAdsEnabledFilter.INSTANCE).flatMap((Function) new Function<AdsConfig, Maybe>() {
      @Override
      public final Maybe apply(AdsConfig ads) {
        Intrinsics.checkParameterIsNotNull(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getNativeIds());
        Maybe result;
        // The config already passed IsAdsEnabledFilter; the enabled value is read again here
        // together with the presenter check, and either failing yields an empty Maybe.
        if ((Boolean) ads.getEnabled().getValue() && (!presenters.isEmpty())) {
          Collection<Maybe> sources = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(presenters, 10));
          for (AdInstance adInstance : presenters) {
            // Native loads use the controller's own activity field rather than a parameter.
            sources.add(adInstance.loadNativeAds(AdsController.this.activity).doOnError(new NativeAdsErrorLogger(adInstance)).doOnSuccess(new NativeAdsCompleteLogger(adInstance)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation()));
          }

          Iterator<Maybe> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          Maybe acc = iterator.next();
          while (iterator.hasNext()) {
            MaybeSource next = iterator.next();

            // For [A, B], an empty or failed A switches to B; if A was empty and that B then
            // fails, onErrorResumeNext subscribes B a second time.
            acc = acc.switchIfEmpty(next).onErrorResumeNext(next);
          }

          result = acc;
        } else {
          result = Maybe.empty();
        }
        return result;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    Intrinsics.checkExpressionValueIsNotNull(maybe, "adsConfigProvider\n      …dSchedulers.mainThread())");
    return maybe;
  }

  /**
   * Shows a banner with no lifecycle binding, so the request runs until it finishes on its own.
   */
  public final void showBannerSimple(Activity activity, ViewGroup parentView) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    Intrinsics.checkParameterIsNotNull(parentView, "parentView");
    showBanner(activity, parentView, null, null);
  }

  public final void showBannerById(Activity activity, @IdRes int parentViewResId) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    // Intrinsics throws if no view has this id, and the cast throws if the view is not a
    // ViewGroup, before any ad work starts.
    View view = activity.findViewById(parentViewResId);Intrinsics.checkExpressionValueIsNotNull(view, "activity.findViewById<ViewGroup>(parentViewResId)");
    ViewGroup parentViewById = (ViewGroup)view;
    showBannerSimple(activity, parentViewById);
  }

  public final void clearBannerById(Activity activity, @IdRes int parentViewResId) {
    Intrinsics.checkParameterIsNotNull(activity, "activity");
    // Fails the same way as showBannerById when the id is missing or is not a ViewGroup.
    View view = activity.findViewById(parentViewResId);Intrinsics.checkExpressionValueIsNotNull(view, "activity.findViewById<ViewGroup>(parentViewResId)");
    ViewGroup parentViewById = (ViewGroup)view;
    clearParentView(activity, parentViewById);
  }

  /**
   * Catches Throwable per presenter, so one failing presenter is logged and the loop continues
   * with the rest.
   */
  private final void forEachPresenter(Iterable<? extends AdInstance> presenters, Function1<? super AdInstance, Unit> action) {
    for (AdInstance adInstance : presenters) {
      try {
        action.invoke(adInstance);
      } catch (Throwable error) {
        log.error("call of presenter failed.", error);
      }
    }
  }

  /**
   * Holds no members; the marker constructor only delegates to the private one.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
    }
  }
}

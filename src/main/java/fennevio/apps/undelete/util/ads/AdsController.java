package fennevio.apps.undelete.util.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.undelete.util.ads.presenter.AdInstance;
import fennevio.apps.undelete.util.ads.presenter.AdInstance.AdState;
import fennevio.apps.undelete.util.ads.presenter.AdsException;
import fennevio.apps.undelete.util.ads.view.AdCard;

import g.a.j_2;
import g.e.b.l_2;
import g.e.b.m;
import g.s;

import io.b.d.e_2;
import io.b.d.g_2;
import io.b.i_2;
import io.b.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Routes ad requests and activity lifecycle calls to the AdInstance presenters, which are looked
 * up by the ad ids in AdsConfig.
 */
public final class AdsController {
  public static final Companion companion = new Companion(null);
  private static final org.b.b_2 log = org.b.c_2.a(AdsController.class);

  private static final RuntimeException dummyError = new RuntimeException("dummy");
  private final AdsManager adsManager;
  private final AdsConfigProvider adsConfigProvider;
  private final Activity activity;
  /**
   * Holds one presenter per ad id. As a LinkedHashMap it keeps insertion order, so lifecycle calls
   * reach presenters in that order.
   */
  private final LinkedHashMap<String, AdInstance> presenters;

  public AdsController(AdsManager adsManager, AdsConfigProvider adsConfigProvider,
      Activity activity, LinkedHashMap<String, AdInstance> presenters) {
    l_2.b(adsManager, "adsManager");
    l_2.b(adsConfigProvider, "adsConfigProvider");
    l_2.b(activity, "activity");
    l_2.b(presenters, "presenters");

    this.adsManager = adsManager;
    this.adsConfigProvider = adsConfigProvider;
    this.activity = activity;
    this.presenters = presenters;
  }

  public static final org.b.b_2 getLog() {
    return log;
  }

  /**
   * Initializes every presenter. A presenter that fails is logged and skipped, and any error from
   * the whole run is dropped.
   */
  public final void loadAds(final Activity activity) {
    l_2.b(activity, "activity");
    io.b.a_2 completable = io.b.a_2.a((io.b.d_2) new io.b.d_2() {
      @Override
      public final void a(io.b.b_2 it) {
        l_2.b(it, "it");

        final class PresenterInitializer extends m implements g.e.a.b_2 {
          @Override
          public Object a(Object value) {
            a((AdInstance) value);
            return s.a;
          }

          public final void a(AdInstance adInstance) {
            l_2.b(adInstance, "presenter");

            adInstance.initialize(activity);
          }

          PresenterInitializer() {
            super(1);
          }
        }
        // forEachPresenter catches per presenter, so one failed initialize does not stop the rest.
        forEachPresenter(presenters.values(), new PresenterInitializer());
      }
    }).b(io.b.i.a_2.b()).a(io.b.i.a_2.a());
    l_2.a(completable, "Completable.create {\n   \u2026Schedulers.computation())");
    io.b.h.b_2.a(completable, IgnoreErrorAction
        .INSTANCE, NoOpAction.INSTANCE);
  }

  /**
   * Passes onCreate and the bundle to every presenter. A failure in one presenter does not stop
   * the others.
   */
  public final void notifyCreate(Activity activity, final Bundle bundle) {
    l_2.b(activity, "activity");
    l_2.b(bundle, "bundle");
    forEachPresenter((Iterable) presenters.values(), new PresenterCreateDispatch(activity, bundle));
  }

  /**
   * Passes onRestore and the bundle to every presenter. A failure in one presenter does not stop
   * the others.
   */
  public final void notifyRestore(Activity activity, final Bundle bundle) {
    l_2.b(activity, "activity");
    l_2.b(bundle, "bundle");
    forEachPresenter((Iterable) presenters.values(), new PresenterRestoreDispatch(activity, bundle));
  }

  /**
   * Passes onStop to every presenter. A failure in one presenter is only logged.
   */
  public final void notifyStop(Activity activity) {
    l_2.b(activity, "activity");
    forEachPresenter((Iterable) presenters.values(), new PresenterStopCaller(activity));
  }

  /**
   * Passes onStart to every presenter. A failure in one presenter is only logged.
   */
  public final void notifyStart(Activity activity) {
    l_2.b(activity, "activity");
    forEachPresenter((Iterable) presenters.values(), new PresenterStartCaller(activity));
  }

  /**
   * Keeps the order in which the config lists the ids. Ids with no registered presenter are
   * skipped, and a duplicate id adds the same presenter twice. An empty or all-unknown list gives
   * an empty result, which every caller treats as "no ads".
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

    log.a("getSuitablePresenters(): found " + suitable.size() + " presenters: " + suitable);

    return suitable;
  }

  /**
   * Loads one native ad, trying presenters in config id order. It binds to the lifecycle only when
   * both lifecycleProvider and event are given.
   */
  public final <E> n<AdState> loadNativeAd(final Activity activity, com.trello.rxlifecycle2.b_2<E> lifecycleProvider,
      E event) {
    l_2.b(activity, "activity");
    n observable = adsConfigProvider.getAds().a((g_2) IsNativeAdsEnabledFilter
        .INSTANCE).b((e_2) new e_2<AdsConfig, n>() {
      @Override
      public final n a(AdsConfig ads) {
        l_2.b(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getNativeAdIds());
        n result;
        // With no matching presenter the result is an AdsException error, not an empty stream.
        if (!presenters.isEmpty()) {
          Collection<n> sources = new ArrayList<>(j_2.a(presenters, 10));
          for (AdInstance adInstance : presenters) {
            sources.add(adInstance.loadNativeAd(activity));
          }

          Iterator<n> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          n acc = iterator.next();
          while (iterator.hasNext()) {
            n next = iterator.next();

            // NativeAdsErrorFallback ignores the error and returns next, so a failure moves on to
            // the next presenter in order.
            acc = acc.c((e_2) new NativeAdsErrorFallback(next));

            l_2.a(acc, "acc.onErrorResumeNext(ob…       }\n              })");
          }

          result = acc;
        } else {
          result = n.b((Throwable) new AdsException("No ads Available"));
        }
        return result;
      }
    }).b(io.b.i.a_2.b()).a(io.b.a.b.a_2.a());
    // Without both a provider and an event, the stream is tied to no lifecycle.
    if ((lifecycleProvider != null) && (event != null)) {
      l_2.a(observable, "it");
      observable = com.trello.rxlifecycle2.c.a_2.a(observable, lifecycleProvider, event);
    } else {
      l_2.a(observable, "it");
    }

    return (n) observable;
  }

  /**
   * Shows an interstitial only when enough time has passed since the last one shown and since the
   * last load. Presenters are tried in config order.
   */
  public final <E> void showInterstitial(final Activity activity, com.trello.rxlifecycle2.b_2<E> lifecycleProvider, E event) {
    l_2.b(activity, "activity");
    io.b.a_2 completable = adsConfigProvider.getAds().a((g_2) IsInterstitialEnabledFilter.INSTANCE).c((e_2) new e_2<AdsConfig, io.b.e_2>() {
      @Override
      public final io.b.e_2 a(AdsConfig ads) {
        l_2.b(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getInterstitialIds());

        // elapsedRealtime is unaffected by wall-clock changes, so these gaps cannot go backwards
        // when the user sets the clock.
        long elapsedA = SystemClock.elapsedRealtime() - adsManager.getLastInterstitialTime();

        // Integer division truncates: 59999 ms gives 59 s, which still fails a min interval of 60.
        long secondsA = elapsedA / 1000L;

        long elapsedB = SystemClock.elapsedRealtime() - adsManager.getLastLoadTime();

        long secondsB = elapsedB / 1000L;
        io.b.e_2 result;
        // All three conditions must hold. Otherwise the result fails with AdsException and nothing
        // is shown.
        if ((secondsA >= ads.getMinInterval()) && (secondsB >= ads.getMinLoadInterval()) && (!presenters.isEmpty())) {
          Collection<io.b.a_2> sources = new ArrayList<>(j_2.a(presenters, 10));
          for (AdInstance adInstance : presenters) {
            // Each presenter gets its own timeout in seconds, taken from getInterstitialTimeout
            // and 5, and its own logging.
            sources.add(adInstance.showInterstitial(activity).a(g.g.d_2.a(ads.getInterstitialTimeout(), 5L), TimeUnit.SECONDS).a((io.b.d.d_2) new InterstitialErrorLogger(adInstance)).a((io.b.d.a_2) new InterstitialCompleteLogger(adInstance)).b(io.b.a.b.a_2.a()).a(io.b.i.a_2.a()));
          }

          Iterator<io.b.a_2> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          io.b.a_2 acc = iterator.next();
          while (iterator.hasNext()) {
            io.b.a_2 next = iterator.next();

            // InterstitialErrorFallback ignores the error, so after a failure the next presenter
            // is tried.
            acc = acc.a((e_2) new InterstitialErrorFallback(next));
          }

          result = (io.b.e_2) acc;
        } else {
          result = (io.b.e_2) io.b.a_2.a((Throwable) new AdsException("No ads available, delay"));
        }
        return result;
      }
    }).b(io.b.i.a_2.b()).a(io.b.a.b.a_2.a());
    if ((lifecycleProvider != null) && (event != null)) {
      l_2.a(completable, "it");
      completable = com.trello.rxlifecycle2.c.a_2.a(completable, lifecycleProvider, event);
    }


    l_2.a(completable, "adsConfigProvider.getAds… it\n          }\n        }");
    final class InterstitialShownAction extends m implements g.e.a.a_2 {
      @Override
      public Object a() {
        b();
        return s.a;
      }

      /**
       * Only success records the show time. An error leaves it unchanged, so a failed attempt does
       * not delay the next one. The last load time is not touched here.
       */
      public final void b() {
        log.b("showInterstitial(): Complete");
        adsManager.setLastInterstitialTime(SystemClock.elapsedRealtime());
      }

      InterstitialShownAction() {
        super(0);
      }
    }
    final g.e.a.a_2<s> onComplete = (g.e.a.a_2) new InterstitialShownAction();

    io.b.h.b_2.a(completable, InterstitialErrorAction.INSTANCE, onComplete);
  }

  /**
   * Swallows any exception from removeAllViews, so clearing never throws to the caller.
   */
  public final void clearParentView(Activity activity, ViewGroup parentView) {
    l_2.b(activity, "activity");
    l_2.b(parentView, "parentView");
    try {
      parentView.removeAllViews();
    } catch (Exception ignored) {
    }
  }

  /**
   * Shows a banner in parentView, trying presenters in config order. Each gets its own timeout in
   * seconds from getBannerTimeout and 5.
   */
  public final <E> void showBanner(final Activity activity, final ViewGroup parentView, com.trello.rxlifecycle2.b_2<E> lifecycleProvider, E event) {
    l_2.b(activity, "activity");
    l_2.b(parentView, "parentView");
    io.b.a_2 completable = adsConfigProvider.getAds().a((g_2) IsBannerEnabledFilter.INSTANCE).c((e_2) new e_2<AdsConfig, io.b.e_2>() {
      @Override
      public final io.b.e_2 a(AdsConfig ads) {
        l_2.b(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getBannerIds());
        io.b.e_2 result;
        if (!presenters.isEmpty()) {
          Collection<io.b.a_2> sources = new ArrayList<>(j_2.a(presenters, 10));
          for (AdInstance adInstance : presenters) {
            sources.add(adInstance.showBanner(activity, parentView).a(g.g.d_2.a(ads.getBannerTimeout(), 5L), TimeUnit.SECONDS).a((io.b.d.d_2) new BannerErrorLogger(adInstance)).a((io.b.d.a_2) new BannerCompleteLogger(adInstance)).b(io.b.a.b.a_2.a()).a(io.b.i.a_2.a()));
          }

          Iterator<io.b.a_2> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          io.b.a_2 acc = iterator.next();
          while (iterator.hasNext()) {
            io.b.a_2 next = iterator.next();

            acc = acc.a((e_2) new BannerErrorFallback(next));
          }

          result = (io.b.e_2) acc;
        } else {
          // Unlike showInterstitial, having no presenter raises no AdsException here.
          result = (io.b.e_2) io.b.a_2.a();
        }
        return result;
      }
    }).b(io.b.i.a_2.b()).a(io.b.a.b.a_2.a());
    if ((lifecycleProvider != null) && (event != null)) {
      l_2.a(completable, "it");
      completable = com.trello.rxlifecycle2.c.a_2.a(completable, lifecycleProvider, event);
    }


    l_2.a(completable, "adsConfigProvider.getAds… it\n          }\n        }");
    g.e.a.a_2<s> onComplete = (g.e.a.a_2) BannerCompleteAction
        .INSTANCE;

    // On error every child of parentView is removed, including anything a failed presenter left
    // behind.
    io.b.h.b_2.a(completable, new BannerErrorClearAction(parentView), onComplete);
  }

  /**
   * Reads getNativeIds, not the getNativeAdIds that loadNativeAd uses.
   */
  public final i_2<List<AdCard>> loadNativeAds() {
    i_2 maybe = adsConfigProvider.getAds().a((g_2) IsAdsEnabledFilter.INSTANCE).a((e_2) new e_2<AdsConfig, i_2>() {
      @Override
      public final i_2 a(AdsConfig ads) {
        l_2.b(ads, "ads");
        List<AdInstance> presenters = AdsController.this.getSuitablePresenters(ads.getNativeIds());
        i_2 result;
        // Repeats the IsAdsEnabledFilter test. With no presenters the result is empty rather than
        // an error.
        if ((Boolean) ads.getEnabled().getValue() && (!presenters.isEmpty())) {
          Collection<i_2> sources = new ArrayList<>(j_2.a(presenters, 10));
          for (AdInstance adInstance : presenters) {
            // Uses the activity passed to the constructor, not one from the caller.
            sources.add(adInstance.loadNativeAds(AdsController.this.activity).a((io.b.d.d_2) new NativeAdsErrorLogger(adInstance)).b((io.b.d.d_2) new NativeAdsCompleteLogger(adInstance)).b(io.b.a.b.a_2.a()).a(io.b.i.a_2.a()));
          }

          Iterator<i_2> iterator = sources.iterator();
          if (!iterator.hasNext()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
          }

          i_2 acc = iterator.next();
          while (iterator.hasNext()) {
            io.b.m next = (io.b.m) iterator.next();

            acc = acc.b(next).a(next);
          }

          result = acc;
        } else {
          result = i_2.b();
        }
        return result;
      }
    }).b(io.b.i.a_2.b()).a(io.b.a.b.a_2.a());
    l_2.a(maybe, "adsConfigProvider\n      …dSchedulers.mainThread())");
    return maybe;
  }

  /**
   * Same as showBanner, but not tied to any lifecycle.
   */
  public final void showBannerSimple(Activity activity, ViewGroup parentView) {
    l_2.b(activity, "activity");
    l_2.b(parentView, "parentView");
    showBanner(activity, parentView, null, null);
  }

  /**
   * The view with parentViewResId must exist and be a ViewGroup; any other view type fails the
   * cast.
   */
  public final void showBannerById(Activity activity, @IdRes int parentViewResId) {
    l_2.b(activity, "activity");
    View view = activity.findViewById(parentViewResId);l_2.a(view, "activity.findViewById<ViewGroup>(parentViewResId)");
    ViewGroup parentViewById = (ViewGroup)view;
    showBannerSimple(activity, parentViewById);
  }

  public final void clearBannerById(Activity activity, @IdRes int parentViewResId) {
    l_2.b(activity, "activity");
    // Same rule as showBannerById: the id must name a ViewGroup.
    View view = activity.findViewById(parentViewResId);l_2.a(view, "activity.findViewById<ViewGroup>(parentViewResId)");
    ViewGroup parentViewById = (ViewGroup)view;
    clearParentView(activity, parentViewById);
  }

  /**
   * Catches Throwable, so even an Error from one presenter is only logged and the loop carries on.
   */
  private final void forEachPresenter(Iterable<? extends AdInstance> presenters, g.e.a.b_2<? super AdInstance, s> action) {
    for (AdInstance adInstance : presenters) {
      try {
        action.a(adInstance);
      } catch (Throwable error) {
        log.b("call of presenter failed.", error);
      }
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(g.e.b.i_2 marker) {
      this();
    }
  }
}

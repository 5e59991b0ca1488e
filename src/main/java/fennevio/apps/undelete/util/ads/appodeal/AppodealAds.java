/*
 * Adapts the Appodeal SDK to the app's AdInstance contract by turning the SDK's global callback
 * listeners into RxJava streams: a Completable for banners and interstitials, a Maybe of ad cards
 * for native ads, and an Observable of AdState for rewarded video. initialize must run before
 * showInterstitial can wait for a load. It starts interstitial caching at once and stores a cached
 * Completable that later interstitial requests chain on. The banner, native and rewarded streams
 * register their callbacks on subscribe, before they ask the SDK to show or read its cache, so a
 * callback that fires at once still reaches the emitter. Every emitting callback checks isDisposed
 * first, because the SDK can call back after the subscriber has gone or the stream has ended.
 */
package fennevio.apps.undelete.util.ads.appodeal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdNetwork;
import fennevio.apps.undelete.util.ads.api.AdsException;
import fennevio.apps.undelete.util.ads.threading.UiThreadChecker;
import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.rxkotlin.SubscribersKt;
import io.reactivex.schedulers.Schedulers;

import kotlin.collections.CollectionsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public final class AppodealAds implements AdInstance {
    public static final Companion Companion = new Companion();
    /**
     * One static logger for the class, also reached by InitErrorHandler through getLogger.
     */
    private static final Logger log = LoggerFactory.getLogger(AppodealAds.class);
    /**
     * The network that created this instance, returned unchanged by getProvider.
     */
    private final AdNetwork provider;

    public static final Logger getLogger() {
        return log;
    }

    @Override
    public AdNetwork getProvider() {
        return provider;
    }

    public AppodealAds(AdNetwork provider) {
        this.provider = provider;
    }

    @Override
    public void onResume(Activity activity) {
        AdInstance.super.onResume(activity);
        // Runs the interface's default resume handling first, then forwards the resume to the SDK
        // for the banner type only.
        Appodeal.onResume(activity, Appodeal.BANNER);
    }

    @Override
    public void onPause(Activity activity) {
        AdInstance.super.onPause(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Stays null until initialize runs, and showInterstitial treats null as "not initialized". It
     * is replaced on every initialize call.
     */
    private Completable initialization;

    @Override
    public void initialize(final Activity activity) {
        final Completable completable = Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                    @Override
                    public void onInterstitialLoaded(final boolean isPrecache) {
                        // Completes on the first load, including precache loads. After a terminal
                        // event an RxJava create emitter reports itself disposed, so a later
                        // expiry or failure is dropped.
                        if (!emitter.isDisposed())
                            emitter.onComplete();
                    }

                    @Override
                    public void onInterstitialFailedToLoad() {
                        if (!emitter.isDisposed())
                            emitter.onError(new AdsException("Ads failed to load"));
                    }

                    @Override
                    public void onInterstitialShown() {
                    }

                    @Override
                    public void onInterstitialClicked() {
                    }

                    @Override
                    public void onInterstitialClosed() {
                    }

                    @Override
                    public void onInterstitialExpired() {
                        // Expiry before any load fails initialization, and the cached Completable
                        // then replays this error to every waiting interstitial request.
                        if (!emitter.isDisposed())
                            emitter.onError(new AdsException("Ads expired"));
                    }
                });

                // Caching is requested only after the callbacks are registered, so a fast load
                // still completes the emitter. The value 7 is passed to the SDK as given.
                Appodeal.cache(activity, 7);
            }
        }).subscribeOn(Schedulers.io()).cache();
        // Subscribing here starts the io-thread registration and caching right away instead of
        // waiting for a first showInterstitial. Errors are logged by InitErrorHandler and success
        // is ignored by NoOpAction.
        SubscribersKt.subscribeBy(completable, InitErrorHandler.INSTANCE, NoOpAction.INSTANCE);
        // Because of cache(), later subscribers get the same outcome without registering callbacks
        // or caching again. A failed initialization stays failed until initialize is called again.
        initialization = completable;
    }

    @Override
    public Completable showBanner(final Activity activity, final ViewGroup parent) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                // The UI-thread check runs first because the steps below create views and attach
                // them to parent.
                UiThreadChecker.INSTANCE.ensureUiThread();
                final BannerView view = new BannerView(activity, null);
                // the same fixed id is handed to Appodeal below
                view.setId(65330);

                // Clearing parent leaves this banner as its only child, so repeated calls do not
                // stack banners.
                parent.removeAllViews();
                parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                parent.requestLayout();

                // The stream completes only on onBannerShown. A load alone does not end it, and
                // failure ends it with an AdsException.
                Appodeal.setBannerCallbacks(new BannerCallbacks() {
                    @Override
                    public void onBannerLoaded(final int height, final boolean isPrecache) {
                    }

                    @Override
                    public void onBannerFailedToLoad() {
                        if (!emitter.isDisposed())
                            emitter.onError(new AdsException("Banner failed to load"));
                    }

                    @Override
                    public void onBannerShown() {
                        if (!emitter.isDisposed())
                            emitter.onComplete();
                    }

                    @Override
                    public void onBannerExpired() {
                    }

                    @Override
                    public void onBannerClicked() {
                    }

                });

                // Show is skipped when the subscriber disposed during setup, so no banner is
                // requested for a stream nobody observes.
                if (!emitter.isDisposed()) {
                    Appodeal.setBannerViewId(65330);
                    Appodeal.show(activity, Appodeal.BANNER_VIEW);
                }
            }
        });
    }

    @Override
    public Completable showInterstitial(final Activity activity) {
        // Whether an interstitial is loaded is decided when this method is called, not at
        // subscription. If it is loaded, the returned stream shows it on subscribe and completes
        // without waiting for any callback.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            return Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) {
                    Appodeal.show(activity, Appodeal.INTERSTITIAL);

                    if (!emitter.isDisposed())
                        emitter.onComplete();
                }
            });
        }

        // A local copy of the field, so the null check and the chaining below use the same value.
        final Completable i = this.initialization;

        final Completable completable;
        if (i != null) {
            // andThen subscribes to the inner source only after initialization completes, then
            // checks again on the UI thread. For example, on a first call made before any load,
            // initialization completes when onInterstitialLoaded fires, isLoaded is then true, and
            // the ad is shown. An initialization error skips the show and passes straight through.
            completable = i.andThen(new CompletableSource() {
                @Override
                public void subscribe(CompletableObserver observer) {
                    Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter emitter) {
                            UiThreadChecker.INSTANCE.ensureUiThread();

                            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                                Appodeal.show(activity, Appodeal.INTERSTITIAL);
                                if (!emitter.isDisposed())
                                    emitter.onComplete();
                            } else if (!emitter.isDisposed())
                                emitter.onError(new AdsException("Ads not loaded"));
                        }

                    }).subscribe(observer);
                }
            });
        } else
            completable = Completable.error(new AdsException("Ads not initialized"));

        return completable;
    }

    /**
     * Reads the available count and fetches that many ads. A count of 3 gives getNativeAds(3), and
     * a count of 0 gives an empty list without calling getNativeAds.
     */
    private final List<NativeAd> fetchNativeAds() {
        return Appodeal.getAvailableNativeAdsCount() > 0 ? Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount()) : CollectionsKt.<NativeAd>emptyList();
    }

    @Override
    public Maybe<List<AdCard>> loadNativeAds(final Activity activity) {
        // The lists emitted here go through NativeAdsMapper, so subscribers receive NativeAdItem
        // cards and not raw NativeAd objects.
        return Maybe.create(new MaybeOnSubscribe() {
            @Override
            public void subscribe(final MaybeEmitter emitter) {
                Appodeal.setNativeCallbacks(new NativeCallbacks() {
                    @Override
                    public void onNativeLoaded() {
                        final List<NativeAd> loadedAds = fetchNativeAds();

                        // A load that leaves nothing available ends the Maybe with an error rather
                        // than an empty completion.
                        if (loadedAds.isEmpty()) {
                            if (!emitter.isDisposed())
                                emitter.onError(new AdsException("No ads available"));
                        } else if (!emitter.isDisposed())
                            emitter.onSuccess(loadedAds);
                    }

                    @Override
                    public void onNativeShown(final NativeAd nativeAd) {
                    }

                    @Override
                    public void onNativeClicked(final NativeAd nativeAd) {
                    }

                    @Override
                    public void onNativeFailedToLoad() {
                    }

                    @Override
                    public void onNativeExpired() {
                    }

                });

                // Ads that are already cached are delivered at once. If the load callback also
                // fires later, the emitter is already disposed and the second success is dropped.
                final List<NativeAd> ads = fetchNativeAds();

                if (ads.isEmpty()) {
                    // None cached yet: the load callback above delivers them.
                } else if (!emitter.isDisposed())
                    emitter.onSuccess(ads);
            }
        }).map(NativeAdsMapper.INSTANCE);
    }

    @Override
    public Observable<AdState> showRewardedVideo(final Activity activity) {
        // Emits Loading first, then Showing, then Success when the video is finished, then Closed
        // followed by completion. Showing follows a successful show call; a video not loaded when
        // asked for is shown from the load callback. Load failure and expiry end the stream with
        // an error.
        return Observable.create(new ObservableOnSubscribe<AdState>() {
            @Override
            public void subscribe(final ObservableEmitter<AdState> emitter) {
                if (!emitter.isDisposed())
                    emitter.onNext(AdState.Loading);
                // A one-element array lets the anonymous callbacks read and update the flag. It
                // makes sure one subscription emits Showing at most once.
                final boolean[] shown = {false};

                Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                    @Override
                    public void onRewardedVideoLoaded(final boolean isPrecache) {
                        // The assignment runs only while no show has succeeded. For example, if
                        // the show below returned false because nothing was loaded, this load sets
                        // shown to true when show succeeds and emits Showing. If the show below
                        // had already succeeded, a precache load does nothing.
                        if (!emitter.isDisposed() && !shown[0] && (shown[0] = Appodeal.show(activity, Appodeal.REWARDED_VIDEO)))
                            emitter.onNext(AdState.Showing);
                    }

                    @Override
                    public void onRewardedVideoFailedToLoad() {
                        if (!emitter.isDisposed())
                            emitter.onError(new AdsException("onRewardedVideoFailedToLoad"));
                    }

                    @Override
                    public void onRewardedVideoShown() {
                    }

                    @Override
                    public void onRewardedVideoFinished(final double amount, final String name) {
                        // The reward amount and name are only logged; downstream receives a bare
                        // Success.
                        getLogger().debug("onRewardedVideoFinished(): amount {}, name: {}", Double.valueOf(amount), name);

                        if (!emitter.isDisposed())
                            emitter.onNext(AdState.Success);
                    }

                    @Override
                    public void onRewardedVideoClosed(final boolean finished) {
                        // Closed is emitted before completion, so subscribers always see it as the
                        // last item of a stream that ends normally.
                        if (!emitter.isDisposed())
                            emitter.onNext(AdState.Closed);

                        if (!emitter.isDisposed())
                            emitter.onComplete();
                    }

                    @Override
                    public void onRewardedVideoExpired() {
                        if (!emitter.isDisposed())
                            emitter.onError(new AdsException("onRewardedVideoExpired"));
                    }

                });

                // The first show attempt comes after the callbacks are registered. A false result
                // leaves shown unset, and showing is then left to onRewardedVideoLoaded.
                if (shown[0] = Appodeal.show(activity, Appodeal.REWARDED_VIDEO)) {
                    if (!emitter.isDisposed())
                        emitter.onNext(AdState.Showing);
                }
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Exposes a NativeAd as an AdCard. The card's name is the ad's call-to-action text and its id
     * is the ad's title.
     */
    public static final class NativeAdItem implements AdCard {
        private final NativeAd nativeAd;

        @Override
        public String getName() {
            return nativeAd.getCallToAction();
        }

        @Override
        public String getId() {
            return nativeAd.getTitle();
        }

        @Override
        public void loadImage(final ImageView imageView) {
        }

        @Override
        public void show() {
        }

        @Override
        public void release() {
        }

        public NativeAdItem(final NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }
}

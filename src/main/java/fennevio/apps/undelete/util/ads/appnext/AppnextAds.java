/*
 * Wraps the Appnext SDK behind the AdInstance interface as RxJava sources for interstitial,
 * banner, rewarded video and native ads. Each ad type uses the first placement of its type in the
 * provider's placement list. Without one, it reports an error, or an empty result for native ads.
 * The interstitial is the only ad loaded ahead of time: initialize starts a cached load on the io
 * scheduler that showInterstitial later reuses, so initialize must run first. Banners and rewarded
 * videos are built per subscription, native ads share one AppnextAPI created on first use, and
 * nested listener classes forward SDK callbacks into the emitters after checking disposal.
 */
package fennevio.apps.undelete.util.ads.appnext;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;

import fennevio.apps.undelete.util.ads.api.AdInstance;
import fennevio.apps.undelete.util.ads.api.AdNetwork;
import fennevio.apps.undelete.util.ads.api.AdsException;
import fennevio.apps.undelete.util.ads.threading.UiThreadChecker;
import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appnext implementation of the ad instance: interstitial, banner, rewarded video and native ads.
 */
public final class AppnextAds implements AdInstance
{

    // CONST ===========================================================================================================
    private static final Logger LOG = LoggerFactory.getLogger( AppnextAds.class );

    // PRIVATE VARS ====================================================================================================
    private final AppnextAdProvider provider;
    /**
     * Context passed in at construction. Only the natives API is built from it; interstitials,
     * banners and videos use the activity given to each call.
     */
    private final Context context;

    /**
     * Holds the AppnextAPI for native ads, created by NativesApiFactory on the first getValue.
     * Kotlin's lazy keeps that one result for every later call, including null when no NativeV1
     * placement exists.
     */
    private final Lazy nativesApi;
    /**
     * Set by initialize, either to the cached interstitial load or to a Maybe that fails at once.
     * It stays null until initialize runs, which showInterstitial reports as not initialized.
     */
    private Maybe<Interstitial> interstitial;

    public AppnextAds( final AppnextAdProvider provider, final Context context ) {
        this.provider = provider;
        this.context = context;

        // Nothing is built here; the placement list is first read for natives only when native ads
        // are requested or shown.
        this.nativesApi = LazyKt.lazy( new NativesApiFactory() );
    }

    public AppnextAdProvider getProvider() {
        return provider;
    }

    /**
     * Returns the same provider object as getProvider, typed as its AdNetwork interface.
     */
    public AdNetwork asAdsProvider() {
        return getProvider();
    }

    /**
     * Resume and pause defer to the interface's default behaviour, while create and save-state do
     * nothing for this network.
     */
    @Override
    public void onResume( final Activity activity ) {
        AdInstance.super.onResume( activity );
    }

    @Override
    public void onPause( final Activity activity ) {
        AdInstance.super.onPause( activity );
    }

    @Override
    public void onCreate( final Activity activity, final Bundle bundle ) {

    }

    @Override
    public void onSaveInstanceState( final Activity activity, final Bundle bundle ) {

    }

    @Override
    public void initialize( final Activity activity ) {
        // Takes the first Interstitial placement in list order; later placements of the same type
        // are ignored.
        AppnextAdProvider.Placement placement = null;
        for ( final AppnextAdProvider.Placement candidate : getProvider().getPlacements() ) {
            if ( candidate.getType() == AppnextAdProvider.AdType.Interstitial ) {
                placement = candidate;
                break;
            }
        }
        if ( placement != null ) {
            // Subscribing here starts the load as soon as initialize is called. The loaded
            // ad is ignored and errors are only logged, so a failure reaches the caller only when
            // showInterstitial subscribes again.
            this.interstitial =
                    Maybe.create( new InterstitialSource( activity, placement ) )
                            .subscribeOn( Schedulers.io() )
                            .cache();

            // Because of cache(), this subscription and every later one from showInterstitial
            // share a single upstream load: each receives the same Interstitial instance or the
            // same error. A second initialize call replaces the field and starts a fresh load.
            this.interstitial.subscribe( EmptyInterstitialConsumer.INSTANCE, LogErrorConsumer.INSTANCE, EmptyAction.INSTANCE );
        } else {
            // With no Interstitial placement, every later showInterstitial fails with this
            // exception without trying to load anything.
            this.interstitial = Maybe.error( new AdsException( "No placement id provided for interstitial" ) );
        }
    }

    @SuppressWarnings( "ConstantConditions" )
    @Override
    public Completable showBanner( final Activity activity, final ViewGroup parent ) {
        // Same first-match lookup as initialize, for the Banner type. The banner is not created
        // here; BannerSource runs only when the returned Completable is subscribed.
        AppnextAdProvider.Placement placement = null;
        for ( final AppnextAdProvider.Placement candidate : getProvider().getPlacements() ) {
            if ( candidate.getType() == AppnextAdProvider.AdType.Banner ) {
                placement = candidate;
                break;
            }
        }
        if ( placement != null )
            return Completable.create( new BannerSource( activity, placement, parent ) );
        else
            return Completable.error( new RuntimeException( "No placement id provided." ) );
    }

    @Override
    public Observable<AdInstance.AdState> showRewardedVideo( final Activity activity ) {
        // First RewardAds placement, if any. Each subscription to the returned Observable builds,
        // loads and shows its own new RewardedVideo.
        AppnextAdProvider.Placement placement = null;
        for ( final AppnextAdProvider.Placement candidate : getProvider().getPlacements() ) {
            if ( candidate.getType() == AppnextAdProvider.AdType.RewardAds ) {
                placement = candidate;
                break;
            }
        }
        if ( placement != null )
            return Observable.create( new RewardedVideoSource( activity, placement ) );
        else
            return Observable.error( new RuntimeException( "No placement id provided." ) );
    }

    @Override
    public Completable showInterstitial( final Activity activity ) {
        // The field is null only if initialize was never called. The show step runs only
        // after the Maybe yields an Interstitial; an empty Maybe completes without showing
        // anything.
        return this.interstitial != null ? this.interstitial.flatMapCompletable( InterstitialShower.INSTANCE )
                                             : Completable.error( new AdsException( "Ads not initialized" ) );
    }

    @Override
    public Maybe<List<AdCard>> loadNativeAds( final Activity activity ) {
        // Forces the lazy natives API. A null result means no NativeV1 placement, and the method
        // then returns an empty Maybe rather than an error.
        final AppnextAPI api = getNativesApi();
        if ( api != null ) {
            return Maybe.create( s -> {
                // The listener is set on the shared API object at each subscription, before the
                // load is requested, so it is in place when loadAds calls back.
                api.setAdListener( new AppnextAPI.AppnextAdListener() {
                    @SuppressWarnings( "ConstantConditions" )
                    @Override
                    public void onAdsLoaded( final ArrayList<AppnextAd> array ) {
                        LOG.debug( "onAdsLoaded() ads count: {}", array != null ? array.size() : 0 );
                        // Wraps each SDK ad in a NativeAdItem bound to this instance. For example,
                        // 3 ads yield a list of 3 cards, while a null or empty array ends the
                        // Maybe empty rather than with an empty list.
                        final List<AdCard> ads;
                        if ( array != null ) {
                            ads = new ArrayList<>( array.size() );
                            for ( final AppnextAd ad : array ) {
                                ads.add( new NativeAdItem( AppnextAds.this, ad ) );
                            }
                        } else {
                            ads = Collections.emptyList();
                        }
                        if ( !ads.isEmpty() ) {
                            if ( !s.isDisposed() ) s.onSuccess( ads );
                        } else if ( !s.isDisposed() ) {
                            s.onComplete();
                        }
                    }

                    @Override
                    public void onError( final String error ) {
                        LOG.debug( "onError() error: {}", error );
                        if ( !s.isDisposed() ) s.onError( new RuntimeException( error ) );
                    }
                } );

                // The request is made on the UI thread of the given activity, whatever thread
                // subscribed; results arrive only through the listener above.
                activity.runOnUiThread( () -> {
                    final AppnextAdRequest request = new AppnextAdRequest();
                    // Asks for 20 ads in one request.
                    request.setCount( 20 );
                    api.loadAds( request );
                } );
            } );
        } else {
            return Maybe.empty();
        }
    }

    private AppnextAPI getNativesApi() {
        return ( AppnextAPI ) this.nativesApi.getValue();
    }

    // APPNEXT NATIVES THINGS ==========================================================================================
    private static final class NativeAdItem implements AdCard
    {
        /**
         * Back-reference used to reach the provider's image loader and the shared natives API,
         * since this static nested class has no outer instance.
         */
        private final AppnextAds presenter;
        private final AppnextAd ad;

        public NativeAdItem( final AppnextAds presenter, final AppnextAd ad ) {
            this.presenter = presenter;
            this.ad = ad;
        }

        /**
         * The ad title is exposed as the id and the description as the name, each turned into an
         * empty string when the SDK gives null.
         */
        @Override
        public String getId() {
            final String adTitle = ad.getAdTitle();
            return adTitle == null ? "" : adTitle;
        }

        @Override
        public String getName() {
            final String adDescription = ad.getAdDescription();
            return adDescription == null ? "" : adDescription;
        }

        @Override
        public void loadImage( final ImageView imageView ) {
            final String imageURL = ad.getImageURL();
            // A missing or blank URL leaves the image view untouched, so whatever it showed before
            // stays.
            if ( imageURL != null && !StringsKt.isBlank( imageURL ) ) {
                presenter.getProvider().getPicasso().load( ad.getImageURL() ).into( imageView );
            }
        }

        @Override
        public void show() {
            // Reports an impression through the shared natives API; if that API is null, nothing
            // is reported.
            final AppnextAPI api = apiOf( presenter );
            if ( api != null ) api.adImpression( ad );
        }

        @Override
        public void release() {
            // Reports the ad as clicked through the same shared API, and does nothing when it is
            // null.
            final AppnextAPI api = apiOf( presenter );
            if ( api != null ) api.adClicked( ad );
        }
    }

    /**
     * Supplies the value for the nativesApi lazy. The lazy calls invoke at most once, and invoke
     * delegates to createApi.
     */
    final class NativesApiFactory extends Lambda implements Function0
    {
        NativesApiFactory() {
            super( 0 );
        }

        @Override
        public Object invoke() {
            return createApi();
        }

        public final AppnextAPI createApi() {
            // Uses the first NativeV1 placement; without one there is no natives API
            AppnextAdProvider.Placement p = null;
            for ( final AppnextAdProvider.Placement candidate : getProvider().getPlacements() ) {
                if ( candidate.getType() == AppnextAdProvider.AdType.NativeV1 ) {
                    p = candidate;
                    break;
                }
            }
            // Built from the context stored at construction and the placement's id; null
            // otherwise.
            return p != null ? new AppnextAPI( contextOf( AppnextAds.this ), p.getId() ) : null;
        }
    }

    // APPNEXT INTERSTITIAL ============================================================================================
    static final class InterstitialSource implements MaybeOnSubscribe<Interstitial>
    {
        /**
         * Activity given to initialize. The Interstitial is created from it on the io thread where
         * the subscription runs.
         */
        final Activity activity;
        final AppnextAdProvider.Placement placement;

        @Override
        public final void subscribe( final MaybeEmitter<Interstitial> s ) {
            // Creates a new Interstitial per upstream subscription; behind cache() that means one
            // per initialize call.
            Interstitial interstitial = new Interstitial( ( Context ) activity, placement.getId() );
            // Both callbacks are registered before loadAd, so they are in place when the load
            // reports back.
            interstitial.setOnAdLoadedCallback( new InterstitialLoadedListener( s, interstitial ) );
            interstitial.setOnAdErrorCallback( new InterstitialErrorListener( s ) );
            interstitial.loadAd();
        }

        InterstitialSource( final Activity activity, final AppnextAdProvider.Placement placement ) {
            this.activity = activity;
            this.placement = placement;
        }

        final static class InterstitialLoadedListener implements OnAdLoaded
        {
            final MaybeEmitter s;
            final Interstitial interstitial;

            @Override
            public final void adLoaded( final String placementID ) {
                // Emits the loaded Interstitial object, not the placement id the SDK passes, and
                // that ends the Maybe.
                if ( !s.isDisposed() ) s.onSuccess( this.interstitial );
            }

            InterstitialLoadedListener( final MaybeEmitter s, final Interstitial interstitial ) {
                this.s = s;
                this.interstitial = interstitial;
            }
        }

        final static class InterstitialErrorListener implements OnAdError
        {
            final MaybeEmitter s;

            @Override
            public final void adError( final String error ) {
                // The SDK's error text becomes the message of an AdsException.
                if ( !s.isDisposed() ) s.onError( new AdsException( error ) );
            }

            InterstitialErrorListener( final MaybeEmitter s ) {
                this.s = s;
            }
        }
    }

    /**
     * Shared no-op consumer for the interstitial delivered to initialize's warm-up subscription.
     */
    static final class EmptyInterstitialConsumer<T> implements Consumer<Interstitial>
    {
        public final static EmptyInterstitialConsumer INSTANCE = new EmptyInterstitialConsumer();

        @Override
        public final void accept( final Interstitial interstitial ) {
        }

        EmptyInterstitialConsumer() {
        }
    }

    /**
     * Gives the warm-up subscription an error handler, so a failed load is logged at warn level
     * instead of reaching RxJava's global error handler.
     */
    static final class LogErrorConsumer<T> implements Consumer<Throwable>
    {
        public final static LogErrorConsumer INSTANCE = new LogErrorConsumer();

        @Override
        public final void accept( final Throwable error ) {
            AppnextAds.getLogger().warn( "Error on init()", error );
        }

        LogErrorConsumer() {
        }
    }

    /**
     * No-op completion handler, used if the cached Maybe completes without an item.
     */
    static final class EmptyAction implements Action
    {
        public final static EmptyAction INSTANCE = new EmptyAction();

        @Override
        public final void run() {
        }

        EmptyAction() {
        }
    }

    // APPNEXT INTERSTITIAL ============================================================================================
    static final class InterstitialShower<T, R> implements Function<Interstitial, CompletableSource>
    {
        /**
         * Shared stateless instance used by showInterstitial to turn the loaded Interstitial into
         * a show step.
         */
        public final static InterstitialShower INSTANCE = new InterstitialShower();

        @Override
        public final Completable apply( final Interstitial interstitial ) {
            // Wraps whatever Interstitial the cached Maybe yields, so repeated showInterstitial
            // calls after one initialize act on the same object.
            return Completable.create(
                    new InterstitialShowCompletable( interstitial )
            );
        }

        final static class InterstitialShowCompletable implements CompletableOnSubscribe
        {
            final Interstitial interstitial;

            @SuppressWarnings( "ConstantConditions" )
            @Override
            public final void subscribe( final CompletableEmitter s ) {
                // Showing must happen on the UI thread, so this check runs before the ad is
                // touched.
                UiThreadChecker.INSTANCE.ensureUiThread();

                // The Completable completes right after showAd returns, not when the ad is later
                // closed.
                if ( interstitial.isAdLoaded() ) {
                    if ( !s.isDisposed() ) interstitial.showAd();
                    if ( !s.isDisposed() ) s.onComplete();
                } else {
                    // An interstitial that has not loaded is not reloaded here. The caller gets
                    // "No ads" and has to call initialize again.
                    if ( !s.isDisposed() ) s.onError( new AdsException( "No ads" ) );
                }
            }

            InterstitialShowCompletable( final Interstitial interstitial ) {
                this.interstitial = interstitial;
            }
        }
    }

    // APPNEXT BANNERS =================================================================================================
    static final class BannerSource implements CompletableOnSubscribe
    {
        final Activity activity;
        final AppnextAdProvider.Placement placement;
        /**
         * ViewGroup that holds the banner; its existing children are removed on each subscription.
         */
        final ViewGroup container;

        @Override
        public final void subscribe( final CompletableEmitter it ) {
            // All view work below needs the UI thread, so callers must subscribe on it.
            UiThreadChecker.INSTANCE.ensureUiThread();
            final BannerView bannerView = new BannerView( ( Context ) activity );
            bannerView.setPlacementId( this.placement.getId() );
            bannerView.setBannerSize( BannerSize.BANNER );
            bannerView.setBannerListener( new BannerCallback( it ) );
            // Clearing first leaves exactly one banner in the container even when showBanner is
            // subscribed again.
            this.container.removeAllViews();
            this.container.addView( ( View ) bannerView );
            // Loading starts only after the view is attached and the listener set; the outcome
            // arrives in BannerCallback.
            bannerView.loadAd( new BannerAdRequest() );
        }

        BannerSource( final Activity activity, final AppnextAdProvider.Placement placement, final ViewGroup container ) {
            this.activity = activity;
            this.placement = placement;
            this.container = container;
        }

        /**
         * Turns banner listener events into the Completable's terminal event: completion on load,
         * AdsException on error.
         */
        public static final class BannerCallback extends BannerListener
        {
            final CompletableEmitter it;

            @Override
            public void onError( final AppnextError error ) {
                // A null error yields an AdsException with a null message.
                if ( !it.isDisposed() ) it.onError( new AdsException( error != null ? error.getErrorMessage() : null ) );
            }

            BannerCallback( final CompletableEmitter it ) {
                this.it = it;
            }

            @Override
            public void onAdLoaded( final String error ) {
                // The base listener's handler runs first, then the Completable completes once the
                // banner has loaded.
                super.onAdLoaded( error );
                if ( !it.isDisposed() ) it.onComplete();
            }
        }
    }

    // APPNEXT REWARDED VIDEO ==========================================================================================
    static final class RewardedVideoSource implements ObservableOnSubscribe<AdInstance.AdState>
    {
        final Activity activity;
        final AppnextAdProvider.Placement placement;

        @SuppressWarnings( "ConstantConditions" )
        @Override
        public final void subscribe( final ObservableEmitter<AdInstance.AdState> emitter ) {
            // Created from the activity on whatever thread subscribes, since this source sets no
            // scheduler of its own.
            final RewardedVideo video = new RewardedVideo( ( Context ) activity, placement.getId() );
            // The listeners map SDK events to states: Showing when opened, Success when the video
            // ends, Closed followed by completion when closed, and an AdsException on error.
            video.setOnAdOpenedCallback( new AdOpenedListener( emitter ) );
            video.setOnVideoEndedCallback( new VideoEndedListener( emitter ) );
            video.setOnAdClosedCallback( new AdClosedListener( emitter ) );
            video.setOnAdErrorCallback( new AdErrorListener( emitter ) );

            // Not loaded yet: report Loading and show the video once it has loaded
            if ( !video.isAdLoaded() ) {
                // For example, a video that still has to load emits Loading, then Showing, Success
                // and Closed before the stream completes.
                if ( !emitter.isDisposed() ) emitter.onNext( AdInstance.AdState.Loading );

                // The loaded listener is set only on this branch; it shows the video as soon as
                // loading finishes.
                video.setOnAdLoadedCallback( new RewardedLoadedListener( video ) );
                video.loadAd();
            } else {
                // An already loaded video is shown at once and no Loading state is emitted.
                video.showAd();
            }
        }

        RewardedVideoSource( final Activity activity, final AppnextAdProvider.Placement placement ) {
            this.activity = activity;
            this.placement = placement;
        }

        static final class AdOpenedListener implements OnAdOpened
        {
            final ObservableEmitter emitter;

            @Override
            public final void adOpened() {
                if ( !emitter.isDisposed() ) emitter.onNext( AdInstance.AdState.Showing );
            }

            AdOpenedListener( final ObservableEmitter emitter ) {
                this.emitter = emitter;
            }
        }

        static final class VideoEndedListener implements OnVideoEnded
        {
            final ObservableEmitter emitter;

            @Override
            public final void videoEnded() {
                if ( !emitter.isDisposed() ) emitter.onNext( AdInstance.AdState.Success );
            }

            VideoEndedListener( final ObservableEmitter emitter ) {
                this.emitter = emitter;
            }
        }

        static final class AdClosedListener implements OnAdClosed
        {
            final ObservableEmitter emitter;

            @Override
            public final void onAdClosed() {
                // Closed is the last value. Completing right after disposes the emitter, so the
                // isDisposed checks drop any later SDK callbacks.
                if ( !emitter.isDisposed() ) emitter.onNext( AdInstance.AdState.Closed );
                if ( !emitter.isDisposed() ) emitter.onComplete();
            }

            AdClosedListener( final ObservableEmitter emitter ) {
                this.emitter = emitter;
            }
        }

        static final class AdErrorListener implements OnAdError
        {
            final ObservableEmitter emitter;

            @Override
            public final void adError( final String error ) {
                // Ends the stream with the SDK's error text as the exception message.
                if ( !emitter.isDisposed() ) emitter.onError( new AdsException( error ) );
            }

            AdErrorListener( final ObservableEmitter emitter ) {
                this.emitter = emitter;
            }
        }

        static final class RewardedLoadedListener implements OnAdLoaded
        {
            final RewardedVideo video;

            @Override
            public final void adLoaded( final String placementId ) {
                // Shows the video as soon as the SDK reports the load; this listener holds no
                // emitter and checks none.
                video.showAd();
            }

            RewardedLoadedListener( final RewardedVideo video ) {
                this.video = video;
            }
        }
    }

    // CONST ===========================================================================================================
    public static final Companion Companion = new Companion( null );

    // Metadata of the lazily initialized nativesApi property
    static final KProperty[] delegatedProperties = {
            ( KProperty ) Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( AppnextAds.class ), "nativesApi", "getNativesApi()Lcom/appnext/appnextsdk/API/AppnextAPI;" ) )
    };

    /**
     * Holder with no members; its public constructor only forwards to the private one.
     */
    public static final class Companion
    {
        private Companion() {
        }

        public Companion( final DefaultConstructorMarker marker ) {
            this();
        }
    }

    // STATIC ACCESS ===================================================================================================
    public static final AppnextAPI apiOf( final AppnextAds process ) {
        // These static accessors let nested classes reach this instance's natives API and context.
        // apiOf forces the lazy API just as getNativesApi does.
        return process.getNativesApi();
    }

    public static final Context contextOf( final AppnextAds process ) {
        return process.context;
    }

    /**
     * Gives the static error consumer access to the class logger.
     */
    public static final Logger getLogger() {
        return LOG;
    }
}

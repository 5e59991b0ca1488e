/*
 * Fetches native ad cards unless the app is licensed and feeds them to an ads-aware list adapter,
 * which decides where ad rows appear. loadAds subscribes to the ad controller. On success the
 * callback copies the list, turns ad placement on and refreshes the adapter, while errors are
 * dropped. bindViewHolder and a click on an ad row both map the adapter position to a card through
 * the adapter's getAdIndex, so each acts only after ads have loaded.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.AdsAwareAdapter;
import fennevio.apps.undelete.ui.base.BaseViewHolder;

import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.ads.AdsController;
import fennevio.apps.undelete.util.ads.view.AdCard;

import io.reactivex.rxkotlin.SubscribersKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.ext.Views;

/**
 * Loads native ads and binds them to the list adapter's ad items.
 */
public final class NativeAdAdapter
        implements AdAdapterContract
{
   /**
    * All three collaborators are checked for null and kept for the lifetime of this object.
    */
   public NativeAdAdapter( final Fragment fragment, final AdsAwareAdapter<?, ?> adapter, final AdsController adPresenter )
   {
      Intrinsics.checkParameterIsNotNull( fragment, "fragment" );
      Intrinsics.checkParameterIsNotNull( adapter, "adapter" );
      Intrinsics.checkParameterIsNotNull( adPresenter, "adPresenter" );

      this.fragment = fragment;
      this.adapter = adapter;
      this.adPresenter = adPresenter;
   }

   private final Fragment fragment;
   private final AdsAwareAdapter<?, ?> adapter;
   private final AdsController adPresenter;

   /**
    * The Picasso instance comes from PicassoProvider and is created only on first access through
    * this Lazy.
    */
   private final Lazy picassoLazy = LazyKt.lazy( (Function0)PicassoProvider.INSTANCE );

   /**
    * Starts empty, so binding and clicks do nothing until the load callback replaces it with a
    * copied list.
    */
   private List<? extends AdCard> ads = CollectionsKt.emptyList();

   public final AdsAwareAdapter<?, ?> getAdapter()
   {
      return adapter;
   }

   public final List<AdCard> getAds()
   {
      return (List<AdCard>)ads;
   }

   public final void setAds( List<? extends AdCard> newAds )
   {
      Intrinsics.checkParameterIsNotNull( newAds, "<set-?>" );
      ads = newAds;
   }

   private final Lazy randomLazy = LazyKt.lazy( (Function0)RandomProvider.INSTANCE );

   @Override
   public void loadAds( Handler uiHandler )
   {
      Intrinsics.checkParameterIsNotNull( uiHandler, "uiHandler" );
      try
      {
         // Licensed users get no ads: the maximum ad count and the interval are set to zero and
         // nothing is requested.
         if( AppSettings.INSTANCE.isLicensed() )
         {
            adapter.setMaxAds( 0 );
            adapter.setAdInterval( 0 );
         } else
         {
            // Errors go to IgnoreErrorHandler and completion does nothing, so only a successful
            // emission changes state, through AdsLoadedCallback.
            SubscribersKt.subscribeBy( adPresenter.loadNativeAds(), IgnoreErrorHandler.INSTANCE, () -> Unit.INSTANCE, new AdsLoadedCallback() );
         }

      } catch( Exception e )
      {
         Logger.logError( NativeAdAdapter.this, "Error", e );
      }
   }

   /**
    * Left empty; cards are released only in AdViewHolder.onClick.
    */
   @Override
   public void release()
   {
   }

   @Override
   public BaseViewHolder createViewHolder( View view )
   {
      return this.newViewHolder( view );
   }

   @Override
   public void bindViewHolder( BaseViewHolder holder, int position )
   {
      Intrinsics.checkParameterIsNotNull( holder, "holder" );

      try
      {
         // Holders of any other type come out as null and are skipped, so this method can be
         // called for every row type.
         final NativeAdAdapter.AdViewHolder avh = holder instanceof NativeAdAdapter.AdViewHolder?( NativeAdAdapter.AdViewHolder )holder:null;

         if( avh != null && !this.ads.isEmpty() )
         {
            // The adapter position is mapped to its ad through getAdIndex, as on click; an
            // out-of-range value throws and is logged.
            final AdCard card = this.ads.get( adapter.getAdIndex( position ) );
            // show and loadImage run on each bind, so a row that is bound again calls them again
            // for the same card.
            card.show();
            avh.itemView.setOnClickListener( avh );
            card.loadImage( avh.getImageView() );
            avh.getNameView().setText( card.getName() );
            avh.getAdvancedView().setText( card.getId() );
         }

      } catch( Exception e )
      {
         Logger.logError( NativeAdAdapter.this, "Error", e );
      }
   }

   public AdViewHolder newViewHolder( View view )
   {
      Intrinsics.checkParameterIsNotNull( view, "view" );
      return new AdViewHolder( view );
   }

   static final KProperty[] kProperties = {
           Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( NativeAdAdapter.class ), "picasso", "getPicasso()Lcom/squareup/picasso/Picasso;" ) ),
           Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( NativeAdAdapter.class ), "random", "getRandom()Ljava/util/Random;" ) ) };

   public final class AdViewHolder
           extends BaseViewHolder
           implements View.OnClickListener
   {
      public AdViewHolder( View view )
      {
         super( view, true );
         // The three views are looked up once per holder by their ids in the ad row layout.
         this.imageView = Views.find( view, R.id.image );
         this.nameView = Views.find( view, R.id.name );
         this.advancedView = Views.find( view, R.id.advanced );
      }

      private final ImageView imageView;
      private final TextView nameView;
      private final TextView advancedView;

      public final ImageView getImageView()
      {
         return this.imageView;
      }

      public final TextView getNameView()
      {
         return this.nameView;
      }

      public final TextView getAdvancedView()
      {
         return this.advancedView;
      }
      @Override
      public void onClick( View view )
      {
         try
         {
            // A click before ads load does nothing; after that, the card at the mapped index is
            // released, and a position that maps outside the list throws and is logged.
            if( !NativeAdAdapter.this.getAds().isEmpty() )
            {
               // A click maps the adapter position through getAdIndex, as bindViewHolder does.
               AdCard card = NativeAdAdapter.this.getAds().get( NativeAdAdapter.this.getAdapter().getAdIndex( this.getAdapterPosition() ) );
               card.release();
            }

         } catch( Exception e )
         {
            Logger.logError( this, "Error", e );
         }
      }
   }

   /**
    * Receives the list of cards that the ad controller emits.
    */
   private class AdsLoadedCallback extends Lambda implements Function1 {
      AdsLoadedCallback() {
         super(1);
      }

      @Override
      public Object invoke(Object o) {
         onAdsLoaded((List<? extends AdCard>) o);
         return Unit.INSTANCE;
      }

      public final void onAdsLoaded(List<? extends AdCard> natives) {
         Intrinsics.checkParameterIsNotNull(natives, "natives");
         // The emitted list is copied into a new ArrayList, so later changes to the source list do
         // not affect what this adapter binds.
         NativeAdAdapter.this.setAds((List) (new ArrayList((Collection) natives)));
         // Placement values handed to the adapter: at most 100000 ads, an interval of 18 and an
         // offset of 20; a full refresh then rebuilds the rows with ads included.
         adapter.setMaxAds(100000);
         adapter.setAdInterval(18);
         adapter.setAdOffset(20);
         adapter.notifyDataSetChanged();
      }
   }
}

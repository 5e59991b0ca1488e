package fennevio.apps.undelete.ui.fragments.ads;

import android.os.Handler;
import android.view.View;

import fennevio.apps.undelete.ui.base.BaseViewHolder;

/**
 * Loads ads and binds them to view holders of a list adapter.
 */
public interface AdAdapterContract
{
   /**
    * Starts an ad load; NativeAdAdapter receives results by callback, not through uiHandler.
    */
   void loadAds( Handler uiHandler );

   void bindViewHolder( BaseViewHolder holder, int position );

   void release();

   BaseViewHolder createViewHolder( View view );
}

/*
 * An RxJava Function that turns a list of NativeAd into NativeAdItem cards. It keeps their order
 * and maps an empty list to an empty list.
 */
package fennevio.apps.undelete.util.ads.appodeal;

import com.appodeal.ads.NativeAd;

import fennevio.apps.undelete.util.ads.appodeal.AppodealAds.NativeAdItem;

import io.reactivex.functions.Function;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class NativeAdsMapper<T, R> implements Function {
    public static final NativeAdsMapper INSTANCE;

    @Override
    public Object apply(Object o) {
        return toAdItems((List) o);
    }

    public final List<NativeAdItem> toAdItems(final List<? extends NativeAd> it) {
        final Iterable iterable = it;
        // The list is presized to the input's size when it is a Collection, and to 10 otherwise.
        final Collection collection = new ArrayList<NativeAdItem>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        final Iterator iterator = iterable.iterator();

        while (iterator.hasNext())
            collection.add(new NativeAdItem((NativeAd) iterator.next()));

        return (List<NativeAdItem>) collection;
    }

    static {
        INSTANCE = new NativeAdsMapper();
    }
}

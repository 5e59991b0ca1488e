/*
 * Function0 that puts a decoded cover bitmap into an AudioPreviewFragment's cover view;
 * extractCover builds one and hands it to runOnUi.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoverArtSetter extends Lambda implements Function0 {
    final Bitmap bitmap;
    final AudioPreviewFragment fragment;
    final MediaMetadataRetriever retriever;

    @Override
    public Object invoke() {
        apply();
        return Unit.INSTANCE;
    }

    public final void apply() {
        // A null bitmap clears the view rather than failing.
        AudioPreviewFragment.accessCoverView(fragment).setImageBitmap(bitmap);
    }

    CoverArtSetter(Bitmap bitmap, AudioPreviewFragment fragment, MediaMetadataRetriever retriever) {
        super(0);
        this.bitmap = bitmap;
        this.fragment = fragment;
        this.retriever = retriever;
    }
}

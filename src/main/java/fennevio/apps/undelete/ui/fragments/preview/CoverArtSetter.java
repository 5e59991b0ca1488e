package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import g.e.b.m;
import g.s;

/**
 * extractCover posts this to the UI thread to show the decoded artwork. A null bitmap clears the
 * cover view.
 */
final class CoverArtSetter extends m implements g.e.a.a_2 {
    final Bitmap bitmap;
    final AudioPreviewFragment fragment;
    final MediaMetadataRetriever retriever;

    @Override
    public Object a() {
        apply();
        return s.a;
    }

    public final void apply() {
        AudioPreviewFragment.accessCoverView(fragment).setImageBitmap(bitmap);
    }

    CoverArtSetter(Bitmap bitmap, AudioPreviewFragment fragment, MediaMetadataRetriever retriever) {
        super(0);
        this.bitmap = bitmap;
        this.fragment = fragment;
        this.retriever = retriever;
    }
}

/*
 * Previews an audio file. loadPreview hands startPreview a setup lambda that gives the
 * PreviewLoader two callbacks: a load closure that builds the MediaPlayer and an on-show handler
 * that receives it. The load closure first tries to read embedded cover art through a
 * MediaMetadataRetriever and passes the decoded bitmap to runOnUi. It then opens a second media
 * data source and prepares a MediaPlayer on it. The on-show handler stores the player, attaches a
 * MediaController anchored to the cover view and starts playback through runOnUi. onDestroyView
 * and onDetach share the player and dataSource fields to stop, release and close them.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import fennevio.apps.undelete.storage.FileObject;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import java.io.Closeable;
import java.io.IOException;

import tiny.lib.kt.util.AsyncKt;
import tiny.lib.kt.ext.Logger;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(layout = "R.layout.preview_fragment_audio")
public final class AudioPreviewFragment extends PreviewFragment {

    /**
     * Supplies the cover ImageView; getCoverView reads it with delegatedProperties[0] as the
     * property key.
     */
    private final ReadOnlyProperty coverViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
    /**
     * Property metadata handed to the delegate; index 0 describes coverView and has to stay in
     * step with getCoverView.
     */
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AudioPreviewFragment.class), "coverView", "getCoverView()Landroid/widget/ImageView;"))};
    /**
     * Source the load closure opened for the player, kept so teardown can close it; null until a
     * load has run.
     */
    private MediaDataSource dataSource;
    /**
     * Set only by the on-show handler once a prepared player arrives; the teardown methods
     * null-check it.
     */
    private MediaPlayer player;

    /**
     * Static accessors let the nested lambda classes and CoverArtSetter reach private members of
     * this fragment.
     */
    public static final ImageView accessCoverView(AudioPreviewFragment fragment) {
        return fragment.getCoverView();
    }

    public static final void accessSetDataSource(AudioPreviewFragment fragment, MediaDataSource dataSource) {
        fragment.dataSource = dataSource;
    }

    public static final void accessSetPlayer(AudioPreviewFragment fragment, MediaPlayer player) {
        fragment.player = player;
    }

    /**
     * Passes through the checked exceptions extractCover declares; the load closure catches any
     * Exception from it and only logs it, so failed cover art does not stop playback.
     */
    public static final void accessExtractCover(AudioPreviewFragment fragment, FileObject file) throws RemoteException, IOException {
        fragment.extractCover(file);
    }

    private final ImageView getCoverView() {
        return (ImageView) coverViewDelegate.getValue(this, delegatedProperties[0]);
    }

    /**
     * Opens its own media data source, separate from the one the player uses later, and closes it
     * before returning. When the file has no embedded picture, getEmbeddedPicture gives null and
     * the cover view is left as it is.
     */
    private final void extractCover(FileObject file) throws RemoteException, IOException {
        try {
            MediaMetadataRetriever retriever_ = new MediaMetadataRetriever();
            // Cast to Closeable so closeFinally can close it however the inner block ends.
            Closeable closeable = (Closeable) file.openMediaDataSource();
            // Holds the inner block's failure so closeFinally can attach a close error to it
            // rather than replace it.
            Throwable error = (Throwable) null;
            try {
                retriever_.setDataSource((MediaDataSource) closeable);
                byte[] embeddedPicture = retriever_.getEmbeddedPicture();
                if (embeddedPicture != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                    // The bitmap reaches the view through a CoverArtSetter passed to runOnUi
                    // rather than being set here; undecodable bytes make decodeByteArray return
                    // null, which clears the view.
                    AsyncKt.runOnUi(this, new CoverArtSetter(bitmap, this, retriever_));
                }
                retriever_.release();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                retriever_.release();
                error = e;
                // Rethrown after the retriever is released so the failure reaches the caller once
                // finally has closed the source.
                throw error;
            } finally {
                // Closes the data source, attaching a close failure to the original error if any
                CloseableKt.closeFinally(closeable, error);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    protected void loadPreview(FileObject file) {
        // Throws at once if a null file comes in from a Java caller.
        Intrinsics.checkParameterIsNotNull(file, "file");
        // Setup lambda: it receives the PreviewLoader and registers the closure that produces a
        // MediaPlayer and the handler that receives it.
        final class PlayerLoadSetup extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                // Bridge for the erased Function1 signature: casts the argument and returns Unit.
                invoke((PreviewFragment.PreviewLoader) o);
                return Unit.INSTANCE;
            }

            public final void invoke(PreviewFragment.PreviewLoader<MediaPlayer> request) {
                Intrinsics.checkParameterIsNotNull(request, "$receiver");
                // With manual progress, the ready handler hides the indicator itself through
                // setLoading(false).
                request.setLoading(true);
                // Load closure: turns the FileObject into a prepared MediaPlayer, trying cover
                // extraction first.
                final class PlayerFactory extends Lambda<MediaPlayer> implements Function1<FileObject, MediaPlayer> {
                    @Override
                    public final MediaPlayer invoke(FileObject it) {
                        try {
                            Intrinsics.checkParameterIsNotNull(it, "it");
                            PreviewFragment.PreviewLoader owner = request;
                            try {
                                // Cover art comes before the player is built; an Exception here is
                                // logged against the loader and the closure carries on.
                                AudioPreviewFragment.accessExtractCover(AudioPreviewFragment.this, it);
                            } catch (Exception e) {
                                Logger.logError(owner, "Error", (Throwable) e);
                            }
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            // A fresh source, because extractCover closed its own. It is stored in
                            // dataSource before setDataSource, so teardown can close it even if
                            // preparing fails.
                            MediaDataSource source = it.openMediaDataSource();
                            AudioPreviewFragment.accessSetDataSource(AudioPreviewFragment.this, source);
                            mediaPlayer.setDataSource(source);
                            mediaPlayer.setLooping(false);
                            // prepare is synchronous, so the returned player is ready to start; an
                            // IOException here leaves through rethrow unwrapped.
                            mediaPlayer.prepare();
                            return mediaPlayer;
                        } catch (Throwable undeclared) {
                            throw rethrow(undeclared);
                        }
                    }

                    PlayerFactory() {
                        super(1);
                    }

                    // Throws a checked exception without declaring it
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                }
                request.setLoadClosure(new PlayerFactory());
                // On-show handler: takes the MediaPlayer the closure returned; a null player
                // leaves the preview untouched.
                final class PlayerReadyHandler extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object o) {
                        invoke((MediaPlayer) o);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(MediaPlayer mediaPlayer) {
                        if (mediaPlayer != null) {
                            // Stored first so teardown can stop and release it from this point on.
                            AudioPreviewFragment.accessSetPlayer(AudioPreviewFragment.this, mediaPlayer);
                            // Passing false leaves the controller without fast-forward and rewind
                            // buttons.
                            MediaController controller = new MediaController((Context) AudioPreviewFragment.this.getActivity(),
                                    false);
                            // Player calls go through the wrapper, which turns player failures
                            // into default values or no-ops.
                            controller.setMediaPlayer((MediaController.MediaPlayerControl) new MediaPlayerControlWrapper(mediaPlayer));
                            AudioPreviewFragment.this.getPreviewFrame().setVisibility(View.VISIBLE);
                            AudioPreviewFragment.this.setLoading(false);
                            controller.setAnchorView((View) AudioPreviewFragment.accessCoverView(AudioPreviewFragment.this));
                            // Starts playback and wires tap handling; run through runOnUi below
                            // rather than called directly.
                            final class PlaybackStarter extends Lambda implements Function0 {
                                @Override
                                public Object invoke() {
                                    start();
                                    return Unit.INSTANCE;
                                }

                                public final void start() {
                                    controller.setEnabled(true);
                                    mediaPlayer.start();
                                    // A timeout of 0 keeps the controller visible until it is
                                    // hidden explicitly.
                                    controller.show(0);
                                    // Tapping the cover or the preview frame re-shows the
                                    // controller, but only when it is hidden.
                                    AudioPreviewFragment.accessCoverView(AudioPreviewFragment.this)
                                            .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            if (!controller.isShowing()) {
                                                controller.show(0);
                                            }
                                        }
                                    });
                                    AudioPreviewFragment.this.getPreviewFrame()
                                            .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            if (!controller.isShowing()) {
                                                controller.show(0);
                                            }
                                        }
                                    });
                                }

                                PlaybackStarter() {
                                    super(0);
                                }
                            }
                            AsyncKt.runOnUi(AudioPreviewFragment.this, new PlaybackStarter());
                        }
                    }

                    PlayerReadyHandler() {
                        super(1);
                    }
                }
                request.setOnShow(new PlayerReadyHandler());
            }

            PlayerLoadSetup() {
                super(1);
            }
        }
        startPreview(file, new PlayerLoadSetup());
    }

    @Override
    public void onDetach() {
        try {
            MediaPlayer mediaPlayer = this.player;
            // stop is skipped when there is no player or it is not playing.
            if (mediaPlayer != null ? mediaPlayer.isPlaying() : false) {
                MediaPlayer mediaPlayer_ = this.player;
                if (mediaPlayer_ != null) {
                    mediaPlayer_.stop();
                }
            }
        } catch (Exception e) {
            Logger.logError(this, "Error", e);
        }
        try {
            MediaPlayer mediaPlayer_ = this.player;
            if (mediaPlayer_ != null) {
                mediaPlayer_.release();
            }
        } catch (Exception e_) {
            Logger.logError(this, "Error", e_);
        }
        try {
            MediaDataSource mediaDataSource = this.dataSource;
            if (mediaDataSource != null) {
                mediaDataSource.close();
            }
        } catch (Exception e_2) {
            Logger.logError(this, "Error", e_2);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null ? mediaPlayer.isPlaying() : false) {
                MediaPlayer mediaPlayer_ = this.player;
                if (mediaPlayer_ != null) {
                    mediaPlayer_.stop();
                }
            }
        } catch (Exception e) {
            Logger.logError(this, "Error", e);
        }
        try {
            MediaPlayer mediaPlayer_ = this.player;
            if (mediaPlayer_ != null) {
                mediaPlayer_.release();
            }
        } catch (Exception e_) {
            Logger.logError(this, "Error", e_);
        }
        try {
            MediaDataSource mediaDataSource = this.dataSource;
            if (mediaDataSource != null) {
                mediaDataSource.close();
            }
        } catch (Exception e_2) {
            Logger.logError(this, "Error", e_2);
        }
        super.onDestroyView();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

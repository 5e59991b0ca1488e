/*
 * Adapts a MediaPlayer to MediaController's control interface. Every player call is wrapped in a
 * catch of Throwable, so the controller gets a fallback value or nothing happens instead of an
 * exception.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.widget.MediaController;

public final class MediaPlayerControlWrapper implements MediaController.MediaPlayerControl {

    final MediaPlayer player;

    MediaPlayerControlWrapper(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Pause and seeking in both directions are reported as available unconditionally.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * When the player throws, for example after it has been released, the getters return 0 or
     * false.
     */
    @Override
    public int getAudioSessionId() {
        try {
            return this.player.getAudioSessionId();
        } catch (Throwable th) {
            return 0;
        }
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported; the value is fixed at 0.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        try {
            return this.player.getCurrentPosition();
        } catch (Throwable th) {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        try {
            return this.player.getDuration();
        } catch (Throwable th) {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            return this.player.isPlaying();
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public void pause() {
        // Control calls swallow failures, so a tap on a released player does nothing.
        try {
            this.player.pause();
        } catch (Throwable th) {
        }
    }

    @Override
    public void seekTo(int i) {
        try {
            this.player.seekTo(i);
        } catch (Throwable th) {
        }
    }

    @Override
    public void start() {
        try {
            this.player.start();
        } catch (Throwable th) {
        }
    }
}

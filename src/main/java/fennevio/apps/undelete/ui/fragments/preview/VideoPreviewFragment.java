/*
 * Plays a recovered video file inside the preview frame. The background load step opens a media
 * data source on the file and prepares a MediaPlayer, and it releases the player if any step
 * throws. The show step runs on the UI thread: it keeps the player, binds it to the video view's
 * surface, attaches a MediaController and starts playback. The player and the data source are held
 * in fields, so onDestroyView and onDetach can stop, release and close them.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.ui.widgets.ExVideoView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.util.AsyncKt;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(value = "R.layout.preview_fragment_video")
@SuppressWarnings("UNCHECKED_CAST")
public final class VideoPreviewFragment extends PreviewFragment {

	@Override
	protected void loadPreview(FileObject fileObject) {
		this.<MediaPlayer>startPreview(fileObject, update -> {
			update.setLoading(true);
			update.setLoadClosure(file -> {
				MediaPlayer player = new MediaPlayer();
				try {
					// Stored in the field before prepare, so the lifecycle methods can still close
					// it if a later step fails.
					dataSource = file.openMediaDataSource();
					player.setDataSource(dataSource);
					player.setLooping(false);
					// prepare blocks until the media is ready, which is why it sits in the
					// background load step.
					player.prepare();
					return player;
				} catch (Throwable thrown) {
					// The player is released here because a failed load returns it to no one who
					// could release it.
					player.release();
					throw rethrow(thrown);
				}
			});
			update.setOnShow(player -> {
				// With no player nothing is bound, and startPreview still ends the loading state
				// afterwards.
				if(player != null) {
					mediaPlayer = player;

					// The callback gives each surface holder the view provides to the player, so
					// frames render once the surface exists.
					getCoverView().setSurfaceCallback(holder -> {
						player.setDisplay(holder);
						return Unit.INSTANCE;
					});

					getCoverView().setup(player);

					final MediaController controller = new MediaController(getActivity(), false);
					// Each player call is wrapped so that a player in a bad or released state
					// yields default values instead of throwing into the controller.
					controller.setMediaPlayer(new MediaController.MediaPlayerControl() {
						@Override
						public void start() {
							try { player.start(); } catch (Exception ignore) {}
						}

						@Override
						public void pause() {
							try { player.pause(); } catch (Exception ignore) {}
						}

						@Override
						public int getDuration() {
							try { return player.getDuration(); } catch (Exception ignore) { return 0; }
						}

						@Override
						public int getCurrentPosition() {
							try { return player.getCurrentPosition(); } catch (Exception ignore) { return 0; }
						}

						@Override
						public void seekTo(int pos) {
							try { player.seekTo(pos); } catch (Exception ignore) {}
						}

						@Override
						public boolean isPlaying() {
							try { return player.isPlaying(); } catch (Exception ignore) { return false; }
						}

						@Override
						public int getAudioSessionId() {
							try { return player.getAudioSessionId(); } catch (Exception ignore) { return 0; }
						}
						
						@Override
						public int getBufferPercentage() {
							// No buffering progress is tracked, so zero is always reported.
							return 0;
						}

						@Override
						public boolean canSeekBackward() {
							return true;
						}

						@Override
						public boolean canSeekForward() {
							return true;
						}

						@Override
						public boolean canPause() {
							return true;
						}
					});

					// Hides any error text, then swaps the progress indicator for the frame before
					// the controller anchors to that frame.
					showError(0);

					setLoading(false);
					
					controller.setAnchorView(getPreviewFrame());
					AsyncKt.runOnUi(VideoPreviewFragment.this, new Function0() {
						public Object invoke() {
							this.startPlayback();
							return Unit.INSTANCE;
						}

						public final void startPlayback() {
							controller.setEnabled(true);
							player.start();
							// show(0) keeps the controller visible until it is hidden. Taps on the
							// video view or the frame show it again only when it is hidden.
							controller.show(0);
							getCoverView().setOnClickListener((View.OnClickListener) new View.OnClickListener() {
								@Override
								public final void onClick(View it) {
									if(!controller.isShowing()) {
										controller.show(0);
										return;
									}
								}
							});
							getPreviewFrame().setOnClickListener((View.OnClickListener) new View.OnClickListener() {
								@Override
								public final void onClick(View it) {
									if(!controller.isShowing()) {
										controller.show(0);
										return;
									}
								}
							});
						}
					});
				}
				return Unit.INSTANCE;
			});
			return Unit.INSTANCE;
		});
	}

	// Passes checked exceptions through the closure unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	/**
	 * Stops and releases whatever player and data source are still held. Because onDestroyView
	 * clears both fields, these checks find null once it has run.
	 */
	@Override
	public void onDetach() {
		try {
			if (this.mediaPlayer != null ? this.mediaPlayer.isPlaying() : false) {
				if (this.mediaPlayer != null) {
					this.mediaPlayer.stop();
				}
			}

			if (this.mediaPlayer != null) {
				this.mediaPlayer.release();
			}
			
			if (this.dataSource != null) {
				this.dataSource.close();
			}
		} catch (Exception error) {
			Logger.logError(this, "Error", error);
		}
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		try {
			// Only a playing player is stopped, but release happens in every case. Clearing the
			// fields keeps onDetach from releasing them again.
			if (this.mediaPlayer != null ? this.mediaPlayer.isPlaying() : false) {
				if (this.mediaPlayer != null) {
					this.mediaPlayer.stop();
				}
			}

			if (this.mediaPlayer != null) {
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}

			if (this.dataSource != null) {
				this.dataSource.close();
				this.dataSource = null;
			}
		} catch (Exception error) {
			Logger.logError(this, "Error", error);
		}

		super.onDestroyView();
	}

	/**
	 * Set by the show step and the load step respectively. Both are null before loading and after
	 * onDestroyView.
	 */
	private MediaPlayer mediaPlayer;
	private MediaDataSource dataSource;

	private final ReadOnlyProperty coverView = ViewBuildersKt.createView(this, null, 1, null);

	private final ExVideoView getCoverView() {
		return (ExVideoView)coverView.getValue(this, properties[0]);
	}

	/**
	 * Property reference for the coverView delegate, at index 0.
	 */
	static final KProperty[] properties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPreviewFragment.class), "coverView", "getCoverView()Lfahrbot/apps/undelete/ui/widgets/ExVideoView;"))};
}

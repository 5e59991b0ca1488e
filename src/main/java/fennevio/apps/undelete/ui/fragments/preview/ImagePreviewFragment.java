/*
 * Shows a recovered file as a bitmap scaled to the screen. loadPreview hands startPreview a setup
 * closure with three parts: it marks the loader as loading, it gives a background load step that
 * decodes the file, and it gives a show step that puts the decoded bitmap into the image view.
 * Indexable files are decoded directly. Other files are read through an operation opened from
 * their storage handler, and that operation is closed whether decoding succeeds or throws.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.util.FileUtils;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import java.io.Closeable;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(value = "R.layout.preview_fragment_image")
@SuppressWarnings("UNCHECKED_CAST")
public final class ImagePreviewFragment extends PreviewFragment {
	/**
	 * View delegate from the library's view builder, read through getImageView with the property
	 * reference in properties[0].
	 */
	private final ReadOnlyProperty imageView = ViewBuildersKt.createView(this, null, 1, null);

	private final ImageView getImageView() {
		return (ImageView)imageView.getValue(this, properties[0]);
	}

	private final int getScreenWidth() {
		DisplayMetrics displayMetrics;
		// Falls back to 600 pixels when resources or display metrics are unavailable, so the
		// decode still gets a target size.
		int width = 600;
		Resources res = getResources();
		if (res != null) {
			displayMetrics = res.getDisplayMetrics();
			if (displayMetrics != null) {
				width = displayMetrics.widthPixels;
			}
		}
		return width;
	}

	private final int getScreenHeight() {
		DisplayMetrics displayMetrics;
		int height = 600;
		Resources res = getResources();
		if (res != null) {
			displayMetrics = res.getDisplayMetrics();
			if (displayMetrics != null) {
				height = displayMetrics.heightPixels;
			}
		}
		return height;
	}


	@Override
	protected void loadPreview(FileObject fileObject) {
		this.<Bitmap>startPreview(fileObject, update -> {
			update.setLoading(true);
			update.setLoadClosure(file -> {
				try {
					Bitmap bitmap;
					// Indexable files are decoded from the file object alone, while the else
					// branch needs an explicitly opened input.
					if (file.isIndexable()) {
						bitmap = FileUtils.decodeAndResample(file, getScreenWidth(), getScreenHeight());
						// A missing bitmap is treated as a failed load
						if (bitmap == null) {
							Intrinsics.throwNpe();
						}
					} else {
						// The same object is cast to Closeable here and to SeekableInputStream
						// below, so newOperation must return something that implements both.
						Closeable io = (Closeable)file.newOperation(file.getStorageHandler());
						Throwable closeableException = null;
						try {
							bitmap = FileUtils.decodeAndResample(file, (SeekableInputStream)io, getScreenWidth(), getScreenHeight());
							if (bitmap == null) {
								Intrinsics.throwNpe();
							}
						} catch (Throwable ex) {
							closeableException = ex;
							// Recording the failure lets closeFinally add any close error to it as
							// suppressed, instead of hiding the decode error.
							throw closeableException;
						} finally {
							CloseableKt.closeFinally(io, closeableException);
						}
					}
					return bitmap;
				} catch (Throwable thrown) {
					// Exceptions leave the load step unchanged and reach the background catch in
					// startPreview, which shows the failure text.
					throw rethrow(thrown);
				}
			});
			update.setOnShow(bitmap -> {
				getImageView().setImageBitmap(bitmap);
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
	 * Property reference for the imageView delegate, which is the only entry at index 0.
	 */
	static final KProperty[] properties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImagePreviewFragment.class), "imageView", "getImageView()Landroid/widget/ImageView;"))};
}

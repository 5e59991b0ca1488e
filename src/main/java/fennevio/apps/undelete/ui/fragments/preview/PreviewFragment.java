/*
 * Base fragment for previewing a recovered file. It resolves which file to show, displays a
 * progress indicator, runs a subclass-supplied load step off the UI thread and then applies the
 * result on the UI thread. onViewCreated reads the file index and an optional parcelled file
 * object, taking saved state first and arguments second, and then calls the subclass's
 * loadPreview. loadPreview must call startPreview with a closure that fills a PreviewLoader. The
 * four view delegates back the visibility switching in setLoading and showError. A failure in
 * either the load or the show step replaces the preview with an error message and is logged.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.GenericFileObject;
import fennevio.apps.undelete.util.FileSystemScanner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.util.concurrent.Future;

import tiny.lib.kt.ext.Logger;
import tiny.lib.kt.util.AsyncContext;
import tiny.lib.kt.util.AsyncKt;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.ViewBuildersKt;

@ContentView(value = "R.layout.preview_fragment")
public abstract class PreviewFragment extends ExKtFragment {
	/**
	 * View delegates are read through getters that index viewProperties in declaration order: 0 is
	 * noPreviewText, 1 is textOverflow, 2 is previewProgress and 3 is previewFrame.
	 */
	private final ReadOnlyProperty noPreviewText = ViewBuildersKt.createView(this, null, 1, null);

	protected final TextView getNoPreviewText() {
		return (TextView)noPreviewText.getValue(this, viewProperties[0]);
	}

	private final ReadOnlyProperty textOverflow = ViewBuildersKt.createView(this, null, 1, null);

	protected final TextView getTextOverflow() {
		return (TextView)textOverflow.getValue(this, viewProperties[1]);
	}

	private final ReadOnlyProperty previewProgress = ViewBuildersKt.createView(this, null, 1, null);

	protected final ProgressBar getPreviewProgress() {
		return (ProgressBar)previewProgress.getValue(this, viewProperties[2]);
	}

	private final ReadOnlyProperty previewFrame = ViewBuildersKt.createView(this, null, 1, null);

	protected final ViewGroup getPreviewFrame() {
		return (ViewGroup)previewFrame.getValue(this, viewProperties[3]);
	}
	/**
	 * Filled by a subclass's setup closure before any loading starts. load runs on a background
	 * thread, and onShow receives its result on the UI thread.
	 */
	protected static final class PreviewLoader<R> {
		/**
		 * notNull delegate: reading load before setLoad or setLoadClosure has been called throws,
		 * so every setup closure must supply a load step.
		 */
		private final ReadWriteProperty load = Delegates.INSTANCE.notNull();

		/**
		 * When this is true at show time, the file's metadata is listed right after onShow runs.
		 */
		private boolean loading = false;

		public final boolean isLoading() {
			return loading;
		}
		public final void setLoading(boolean newValue) {
			loading = newValue;
		}

		/**
		 * Defaults to a callback that does nothing, so a loader without a show step still
		 * completes.
		 */
		private Function1<? super R, Unit> onShow = NoOpClosure.INSTANCE;

		public final Function1<R, Unit> getOnShow() {
			return (Function1<R, Unit>)onShow;
		}

		public final void setOnShow(Function1<? super R, Unit> newValue) {
			onShow = newValue;
		}

		public final void setLoadClosure(Function1<? super FileObject, ? extends R> newValue) {
			setLoad(newValue);
		}

		public final Function1<FileObject, R> getLoad() {
			return (Function1<FileObject, R>)load.getValue(this, properties[0]);
		}
		public final void setLoad(Function1<? super FileObject, ? extends R> newValue) {
			load.setValue(this, properties[0], newValue);
		}
		
		static final KProperty[] properties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewLoader.class), "load", "getLoad()Lkotlin/jvm/functions/Function1;"))};
	}

	// Switches between the progress indicator and the preview area
	protected final void setLoading(boolean loading) {
		// Loading hides the error and metadata text. Finishing shows the frame and the metadata
		// view even when that view holds no text.
		if (loading) {
			getPreviewProgress().setVisibility(View.VISIBLE);
			getPreviewFrame().setVisibility(View.GONE);
			getNoPreviewText().setVisibility(View.GONE);
			getTextOverflow().setVisibility(View.GONE);
		} else {
			getPreviewProgress().setVisibility(View.GONE);
			getPreviewFrame().setVisibility(View.VISIBLE);
			getNoPreviewText().setVisibility(View.GONE);
			getTextOverflow().setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Zero only hides the error text, and startPreview passes zero after a successful show. Any
	 * other id shows the text and hides both the progress indicator and the frame.
	 */
	protected final void showError(int resId) {
		if (resId == 0) {
			getNoPreviewText().setVisibility(View.GONE);
		} else {
			getNoPreviewText().setVisibility(View.VISIBLE);
			getNoPreviewText().setText(resId);
			getPreviewProgress().setVisibility(View.GONE);
			getPreviewFrame().setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int fileId;
		// Saved state wins over arguments, so a recreated fragment reuses its file; -1 marks a
		// missing index.
		if (savedInstanceState != null) {
			fileId = savedInstanceState.getInt(FileSystemScanner.indexName, -1);
		} else {
			fileId = -1;
		}
		Bundle arguments;
		if (fileId == -1) {
			arguments = getArguments();
			if (arguments != null) {
				fileId = arguments.getInt(FileSystemScanner.indexName, -1);
			} else {
				fileId = -1;
			}
		}
		// The index is required even when a parcelled file object is present, because this check
		// comes before that object is read.
		if (fileId == -1) {
			showError(R.string.no_preview_failed);
			return;
		}
		GenericFileObject genericFile;
		if (savedInstanceState != null) {
			genericFile = (GenericFileObject)savedInstanceState.getParcelable("generic_fo");
		} else {
			genericFile = null;
		}
		if (genericFile == null) {
			arguments = getArguments();
			if (arguments != null) {
				genericFile = (GenericFileObject)arguments.getParcelable("generic_fo");
			} else {
				genericFile = null;
			}
		}
		FileObject fileObject;
		// A parcelled file object, when present, is used instead of looking the index up in the
		// scanner.
		if (genericFile != null) {
			fileObject = (FileObject)genericFile;
		} else {
			fileObject = FileSystemScanner.getInstance().getFile(fileId);
		}
		FileObject fileObject1 = fileObject;
		if (fileObject1 == null) {
			showError(R.string.no_preview_failed);
			return;
		}
		loadPreview(fileObject1);
	}

	protected abstract void loadPreview(FileObject file);

	/**
	 * Order matters here: preview fills the loader on the calling thread before doAsync starts, so
	 * load is already set when the background step reads it. For example, ImagePreviewFragment
	 * passes a closure that sets loading, a decode step and a show step.
	 */
	protected final <T> void startPreview(final FileObject file, Function1<? super PreviewLoader<T>, Unit> preview) {
		final PreviewLoader<T> loader = new PreviewLoader<>();
		preview.invoke(loader);
		setLoading(true);
		AsyncKt.doAsync(this, null, new Function1() {
			
			public Object invoke(Object arg) {
				this.loadInBackground((AsyncContext)arg);
				return Unit.INSTANCE;
			}

			public final void loadInBackground(final AsyncContext receiver) {
				try {
					// Runs off the UI thread. The result is handed to uiThread, so only the show
					// step touches views.
					final T loaded = loader.getLoad().invoke(file);
					receiver.uiThread(new Function1() {
						
						public Object invoke(Object arg) {
							this.applyResult((PreviewFragment)arg);
							return Unit.INSTANCE;
						}

						public final void applyResult(PreviewFragment fragment) {
							try {
								loader.getOnShow().invoke(loaded);
								// showMetadata runs before setLoading(false), which then makes the
								// metadata view visible.
								if (loader.isLoading()) {
									fragment.showMetadata(file);
								}
								fragment.setLoading(false);
								fragment.showError(0);
							} catch (Exception error) {
								// After a show-step failure, the shared failure callback is
								// posted, and the returned future only selects the log message.
								Future result = receiver.uiThread(LoadFailedClosure.INSTANCE);
								if (result != null && result instanceof CharSequence) {
									Logger.logError(fragment, (CharSequence)result, error);
								} else {
									Logger.logError(fragment, "Error", error);
								}
							}

						}
					});
				} catch (Exception error) {
					// If the load step fails, no show step runs and the failure text is shown
					// instead.
					Future result = receiver.uiThread(PreviewFailedClosure.INSTANCE);
					if (result != null && result instanceof CharSequence) {
						Logger.logError(receiver, (CharSequence)result, error);
					} else {
						Logger.logError(receiver, "Error", error);
					}
				}
			}
		});
	}

	/**
	 * Clears the text, then appends one line per searchable tag, labelled with the string resource
	 * the metadata maps that tag to.
	 */
	public final void showMetadata(FileObject file) {
		getTextOverflow().setVisibility(View.GONE);
		getTextOverflow().setText((CharSequence)null);

		// Keeps a newline off the first line only. For example, searchable tags A and B give "A:
		// x", then a newline, then "B: y".
		boolean missedFirst = true;

		for (FileType.MetadataTag tag : file.getMetadata().keySet()) {
			// The view becomes visible once any tag exists, even a non-searchable one, so it can
			// end up visible but empty.
			if (getTextOverflow().getVisibility() != View.VISIBLE) {
				getTextOverflow().setVisibility(View.VISIBLE);
			}

			if (tag.isSearchable) {
				getTextOverflow().append((missedFirst ? "" : "\n") + getString(file.getMetadata().getInt(tag)) + ": " + file.getMetadata().getValue(tag));
				missedFirst = false;
			}
		}
	}

	/**
	 * The order of these property references must match the indices used by the four view getters.
	 */
	static final KProperty[] viewProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "noPreviewText", "getNoPreviewText()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "textOverflow", "getTextOverflow()Landroid/widget/TextView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "previewProgress", "getPreviewProgress()Landroid/widget/ProgressBar;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "previewFrame", "getPreviewFrame()Landroid/view/ViewGroup;"))};
}

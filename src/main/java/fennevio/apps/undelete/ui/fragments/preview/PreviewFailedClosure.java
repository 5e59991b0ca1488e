/*
 * Singleton callback that startPreview runs on the UI thread when the background load step throws.
 * It casts its argument to PreviewFragment and shows the no-preview-failed message.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class PreviewFailedClosure implements Function1 {
	public final void showFailure(PreviewFragment receiver) {
		receiver.showError(R.string.no_preview_failed);
	}

	public Object invoke(Object receiver) {
		this.showFailure((PreviewFragment)receiver);
		return Unit.INSTANCE;
	}

	public static final PreviewFailedClosure INSTANCE = new PreviewFailedClosure();

	PreviewFailedClosure() {
	}

}

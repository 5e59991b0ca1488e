/*
 * Singleton callback that ignores its argument and returns Unit. PreviewLoader uses it as the show
 * step until a subclass sets one.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class NoOpClosure implements Function1 {
	private final void ignore(Object o) {
	}
	
	public Object invoke(Object o) {
		this.ignore(o);
		return Unit.INSTANCE;
	}
	public static final NoOpClosure INSTANCE;
	NoOpClosure() {
	}

	static {
		NoOpClosure instance = new NoOpClosure();
		INSTANCE = instance;
	}
}

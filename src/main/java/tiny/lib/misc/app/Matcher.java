package tiny.lib.misc.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Matches an object T against a string.
 */
public interface Matcher<T> extends ItemAdapter<T> {

    /**
     * The modes that matches() accepts.
     */
    public enum MatchMode { ANY, WORD, EXACT }

    /**
     * Returns true if data matches
     */
    boolean matches(@NonNull final T data, @Nullable String match, @NonNull MatchMode mode);
}

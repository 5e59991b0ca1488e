/*
 * Marks a field to receive a special view chosen by Kind rather than by id. Runtime retention
 * keeps the annotation readable through reflection.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field set to one of the activity's special views. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSpecial {
    Kind value();

    enum Kind {
        /** The root view of the activity's content. */
        ContentView,
        /** The first ExActionBar in the content. */
        ExActionBar
    }
}

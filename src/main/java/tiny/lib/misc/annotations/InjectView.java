/*
 * Marks a field to be filled by a view found through its id name. Runtime retention lets the
 * annotation be read through reflection.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field set to the view whose id is named value (like "R.id.title"); with clickListener the
 * activity also becomes the view's click listener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    String value();

    boolean clickListener() default false;
}

/*
 * Names the layout of an activity or fragment. ExKtFragment inflates whatever
 * ViewInjector.contentLayoutId returns for the class, and uses its default view when that is 0.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout of an activity or fragment, named like "R.layout.main" (in value or in layout).
 * The name is resolved at run time; see ViewInjector.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
    String value() default "";

    String layout() default "";
}

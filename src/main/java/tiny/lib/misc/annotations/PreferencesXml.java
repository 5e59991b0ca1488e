/*
 * Gives the preferences XML as a resource id. ExKtPreferenceDialogFragment takes it ahead of
 * PreferenceResource, and an id of 0 shows no screen.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The preferences XML of a preference screen, by resource id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PreferencesXml {
    int value();
}

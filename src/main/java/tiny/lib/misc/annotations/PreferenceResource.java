/*
 * Names the preferences XML as a string. ExKtPreferenceDialogFragment resolves it with
 * AppContextHolder.resourceId and uses it only when PreferencesXml is absent.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The preferences XML of a preference screen, named like "R.xml.settings". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PreferenceResource {
    String value();
}

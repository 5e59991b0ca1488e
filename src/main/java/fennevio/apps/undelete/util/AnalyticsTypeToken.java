/*
 * Captures the full generic type FirebaseAnalytics so that Injekt lookups can be keyed on it.
 */
package fennevio.apps.undelete.util;

import com.google.firebase.analytics.FirebaseAnalytics;

import uy.kohesive.injekt.api.FullTypeReference;

public final class AnalyticsTypeToken extends FullTypeReference<FirebaseAnalytics>
{
	AnalyticsTypeToken()
	{}
}

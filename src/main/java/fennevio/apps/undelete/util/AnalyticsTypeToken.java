package fennevio.apps.undelete.util;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Carries the FirebaseAnalytics type argument for AnalyticsLazyInitializer.
 */
public final class AnalyticsTypeToken extends l.a.a.a.a_2<FirebaseAnalytics>
{
	AnalyticsTypeToken()
	{}
}

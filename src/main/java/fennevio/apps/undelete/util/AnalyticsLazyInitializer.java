package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer for AnalyticsLogger. Its result is cast to FirebaseAnalytics there, so it must
 * return one.
 */
public final class AnalyticsLazyInitializer extends Lambda implements Function0
{
	static public final AnalyticsLazyInitializer instance = new AnalyticsLazyInitializer();


	@Override
	final public Object invoke()
	{
		return l.a.a.a_2.a().a( ((l.a.a.a.h_2) (l.a.a.a.a_2) new AnalyticsTypeToken()).a() );
	}


	public AnalyticsLazyInitializer()
	{
		super( 0 );
	}
}

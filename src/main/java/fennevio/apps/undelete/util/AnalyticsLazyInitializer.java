/*
 * Supplies the FirebaseAnalytics object on demand: each invoke asks the Injekt registry for
 * whatever is registered under the full type captured by AnalyticsTypeToken.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import uy.kohesive.injekt.InjektKt;

public final class AnalyticsLazyInitializer extends Lambda implements Function0
{
	static public final AnalyticsLazyInitializer instance = new AnalyticsLazyInitializer();


	@Override
	final public Object invoke()
	{
		return InjektKt.getInjekt().getInstance( new AnalyticsTypeToken().getType() );
	}


	public AnalyticsLazyInitializer()
	{
		super( 0 );
	}
}

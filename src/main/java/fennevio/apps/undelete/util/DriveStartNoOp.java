/*
 * Default start callback for DriveCallbacks: invoke does nothing and returns Unit, the value
 * Function0 callers expect.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DriveStartNoOp extends Lambda implements Function0
{
	static public final DriveStartNoOp instance = new DriveStartNoOp();


	@Override
	final public Object invoke()
	{
		noop();
		return Unit.INSTANCE;
	}


	DriveStartNoOp()
	{
		super( 0 );
	}

	public final void noop()
	{}
}

/*
 * Uploads a stream to a path through a SyncClient, using a fresh callbacks object that a
 * caller-supplied block configures. The stream is obtained once, before the upload. It is closed
 * when the listener reports finish or error, or when upload itself throws; close failures are only
 * logged. Start and finish go to onStart and onComplete, while listener errors and thrown failures
 * are both reported through onProgress.
 */
package fennevio.apps.undelete.util;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.log.LogUtils;
import tiny.lib.sync.SyncClient;

public final class SyncStreamKt
{
	static public final void syncStream(final SyncClient $receiver, final String pathName, final Function1<? super SyncStreamCallbacks, Unit> block)
	{
		Intrinsics.checkParameterIsNotNull( $receiver, "$receiver" );
		Intrinsics.checkParameterIsNotNull( pathName, "path" );
		Intrinsics.checkParameterIsNotNull( block, "block" );
		final SyncStreamCallbacks callbacks = new SyncStreamCallbacks();
		// The block runs first so that the providers read below reflect its settings.
		block.invoke( callbacks );
		final InputStream input = callbacks.getInputStreamProvider().invoke();
		try
		{
			// The length provider is read only once, here, at the moment upload is called.
			$receiver.upload( input, callbacks.getLengthProvider().invoke(), pathName, new SyncClient.UploadListener() {
				@Override
				public void onUpdate(final String p1)
				{}

				@Override
				public void onFinished(final String p1)
				{
					// onComplete runs before the stream is closed, so a completion handler can
					// still read the stream.
					callbacks.getOnComplete().invoke();
					try
					{
						if ( input != null ) input.close();
					}
					catch ( final Exception e )
					{
						LogUtils.logException( "safeCall", e, new Object[0] );
					}
				}

				@Override
				public void onStarted(final String p1)
				{
					callbacks.getOnStart().invoke();
				}

				@Override
				public void onError(final String p1, final int p2)
				{
					// The listener's integer error argument goes to onProgress, so progress
					// handlers also receive error values.
					callbacks.getOnProgress().invoke( p2 );
					try
					{
						if ( input != null ) input.close();
					}
					catch ( final Exception e )
					{
						LogUtils.logException( "safeCall", e, new Object[0] );
					}
				}
			} );
		}
		catch ( final Exception e )
		{
			// A thrown upload reports the fixed value -13 through onProgress, the same channel
			// that listener errors use.
			callbacks.getOnProgress().invoke( -13 );
			if ( input != null )
			{
				try
				{
					input.close();
				}
				catch ( final Exception closeError )
				{
					LogUtils.logException( "safeCall", closeError, new Object[0] );
				}
			}
		}
	}
}

/*
 * Runs each file analysis on a shared cached thread pool and waits up to 30 seconds for its
 * result. Subclasses implement analyzeContent, and analyze wraps it in a task that logs any
 * Throwable and the thread CPU time spent, so a failed analysis comes back as false, not as an
 * exception. When the wait runs out, the task is cancelled with interruption and
 * ScanTimeoutException is thrown to the caller.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.SystemClock;

import fennevio.apps.undelete.storage.FileObject;

import tiny.lib.log.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TimeLimitedAnalyzer extends FileAnalyzer
{
	public static class ScanTimeoutException extends RuntimeException
	{

	}

	private final static ExecutorService executor = Executors.newCachedThreadPool();

	public TimeLimitedAnalyzer(Context context)
	{
		super(context);
	}

	protected abstract boolean analyzeContent(final FileObject fobj, byte[] currentBuffer, int firstSectorOffset) throws Exception;

	@Override
	public final boolean analyze(final FileObject fobj, final byte[] currentBuffer, final int firstSectorOffset) throws Exception
	{
		Future<Boolean> future = executor.submit(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Thread CPU time, so the logged duration leaves out time the worker spent blocked
				// or waiting.
				final long beginTime = SystemClock.currentThreadTimeMillis();
				boolean success = false;

				try
				{
					success = analyzeContent(fobj, currentBuffer, firstSectorOffset);
				} catch (Throwable ex)
				{
					LogUtils.error("LoopAwareAnalyzer", "call()", ex);
				}

				LogUtils.debug("LoopAwareAnalyzer", "scan took %s ms", SystemClock.currentThreadTimeMillis() - beginTime);
				return success;
			}
		});

		try
		{
			// Dont allow loop natively
			Boolean v = future.get(30, TimeUnit.SECONDS);
			return v != null && v.booleanValue();
		}

		catch (TimeoutException ex)
		{
			try { future.cancel(true); } catch (Exception ignore) {}
			throw new ScanTimeoutException();
		}
	}
}

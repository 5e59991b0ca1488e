/*
 * Keeps a process-wide registry of ICollector objects. On collect, it asks each collector to write
 * its logs under a base directory and to the shared writer, then merges the File arrays they
 * return into one array. A collector contributes only if addCollector ran before collect.
 */
package fennevio.apps.undelete.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.Keep;
import tiny.lib.misc.annotations.keep.KeepName;

/**
*
* Log collector responsible for compiling logs from all registered collectors.
*
*/
@Keep
public abstract class LogCollectorKt
{
	@Keep
	@KeepName
	public interface ICollector
	{
		@Keep
		@KeepName
		File[] collectLogs(final File baseDir, final BufferedWriter globalWriter);
	}

	@Keep
	@KeepName
	public abstract File[] collectLogs(final File baseDir, final BufferedWriter globalWriter);


	/**
	 * Because this is a HashSet, adding the same collector twice registers it once, and the order
	 * in which collect visits collectors is unspecified.
	 */
	static private final Set<ICollector> collectors = new HashSet<>();

	/**
	 *
	 * Collect app logs.
	 *
	 */
	@Keep
	@KeepName
    static public File[] collect(final File baseDir, final BufferedWriter globalWriter) throws IOException
    {
		final List<File> files = new ArrayList<>();
		// If a collector returns null, this line throws a NullPointerException and ends the whole
		// collection. An empty array adds nothing.
		for ( final ICollector collector : collectors ) files.addAll( Arrays.asList( collector.collectLogs(
				baseDir, globalWriter ) ) );

	    // Collectors returning 2 and 3 files yield a 5-element array; with no collectors, the
	    // result is an empty array.
	    return files.toArray( new File[files.size()] );
    }

	/**
	 *
	 * Add new collector.
	 *
	 */
	@Keep
	@KeepName
	static public void addCollector(final ICollector collector)
	{
		collectors.add( collector );
		LogUtils.logMessage( "L", "Adding collector %s", new Object[]{ collector } );
	}
}

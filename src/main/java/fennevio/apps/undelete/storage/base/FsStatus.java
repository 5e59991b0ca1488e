/*
 * Lists the outcomes an engine can report, from Success through Overwritten.
 */
package fennevio.apps.undelete.storage.base;

/**
 * Result of a file system step. The ordinals are the status codes the engines return, so the
 * order must not change.
 */
public enum FsStatus
{
	Success,
	Failed,
	BadSuperBlock,
	BadMetaData,
	BadJournal,
	Overwritten;

	/**
	 * A code outside the known range gives Failed.
	 */
	public static FsStatus fromOrdinal(final int ordinal)
	{
		final FsStatus[] values = values();
		// fromOrdinal(3) gives BadMetaData; -1 or 6 gives Failed.
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : Failed;
	}
}

/*
 * Declares what each storage engine offers: block geometry, raw block I/O, the deleted-file scan,
 * per-file block enumeration, health checks and mounting.
 */
package fennevio.apps.undelete.storage.base;

/**
 * A volume opened by one of the engines (ext, FAT, F2FS, generic). Blocks are numbered by the
 * engine; getBlockAllocation is above 0 for a block in use.
 */
public interface FileSystem
{
	long getBlockSize();

	long getBlocksCount();

	int getBlockAllocation(long block);

	boolean readBlock(long block, byte[] data);

	boolean writeBlock(long block, byte[] data);

	/**
	 * Reports each deleted file found through nodeListener, and progress through inodeListener.
	 */
	boolean scanJournalForDeletedFiles(NodeFoundListener nodeListener, InodeScanListener inodeListener);

	/**
	 * Reports the data blocks of a file found by the scan, each with its order in the file.
	 */
	long enumBlocks(int inode, long size, EnumBlockListener listener);

	boolean isHealthy();

	boolean isJournalValid();

	int mount(String device, String mountPoint, int uid, int gid, int mode);

	boolean isWriteable();

	/**
	 * Engines with nothing to flush need not override this, since it does nothing by default.
	 */
	default void flush()
	{
	}

	void close();
}

package fennevio.apps.undelete.storage.ext;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FsStatus;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

/**
 * Wraps a native file system handle; every call passes that handle to native code.
 */
public class ExtFileSystem extends ObjectHandle
		implements FileSystem
{
	public ExtFileSystem(long handle)
	{
		super(handle);
	}

	/**
	 * Returns null when the native open yields a zero handle.
	 */
	public static ExtFileSystem open(String path)
	{
		long handle = nativeOpen(path);

		if (handle != 0L)
		{
			return new ExtFileSystem(handle);
		} else
		{
			return null;
		}
	}

	@Override
	public void close()
	{
		nativeClose(handle);
	}

	@Override
	public long enumBlocks(int group, long block, EnumBlockListener listener)
	{
		return nativeEnumBlocks(handle, group, listener);
	}

	@Override
	public long getBlockSize()
	{
		return nativeGetBlockSize(handle);
	}

	@Override
	public long getBlocksCount()
	{
		return nativeGetBlocksCount(handle);
	}

	@Override
	public int getBlockAllocation(long block)
	{
		return nativeGetBlockAllocation(handle, block);
	}

	public FsStatus loadSuperBlock()
	{
		int v = nativeLoadSuperBlock(handle);
		// The native result is mapped to FsStatus by ordinal, so the enum order must match the
		// native codes.
		return FsStatus.fromOrdinal(v);
	}

	public FsStatus loadMetaData()
	{
		int v = nativeLoadMetaData(handle);
		return FsStatus.fromOrdinal(v);
	}

	public FsStatus readJournal()
	{
		int v = nativeReadJournal(handle);
		return FsStatus.fromOrdinal(v);
	}

	@Override
	public boolean scanJournalForDeletedFiles(NodeFoundListener nodeListener, InodeScanListener inodeListener)
	{
		return nativeScanJournalForDeletedFiles(handle, nodeListener, inodeListener);
	}

	/**
	 * The superblock must load before the metadata. The check stops at the first step that does
	 * not return Success.
	 */
	@Override
	public boolean isHealthy()
	{
		FsStatus status = loadSuperBlock();
		if (status != FsStatus.Success)
		{
			// Fast fail condition here
			return false;
		}

		status = loadMetaData();
		if (status != FsStatus.Success)
		{
			// Fast fail condition here
			return false;
		}

		return true;
	}

	@Override
	public boolean isJournalValid()
	{
		FsStatus status = readJournal();

		return status == FsStatus.Success;
	}

	@Override
	public int mount(String volume, String target, int partitionOffset, int deviceUID, int flags)
	{
		return nativeMount(handle, volume, target, partitionOffset, deviceUID, flags);
	}

	@Override
	public boolean isWriteable()
	{
		return nativeIsWriteable(handle);
	}

	/**
	 * Reads and writes are synchronized on this object, so block I/O through the shared handle
	 * never overlaps. A native status of 0 means success.
	 */
	@Override
	synchronized
	public boolean readBlock(long blockID, byte[] data)
	{
		long status = nativeReadBlock(handle, blockID, data);
		return status == 0;
	}

	@Override
	synchronized
	public boolean writeBlock(long blockID, byte[] data)
	{
		long status = nativeWriteBlock(handle, blockID, data);
		return status == 0;
	}

	@Override
	public void flush()
	{
		nativeFlush(handle);
	}

	private native static long nativeOpen(String path);

	private native long nativeClose(long handle);

	private native long nativeEnumBlocks(long handle, int group, EnumBlockListener listener);

	private native long nativeGetBlockSize(long handle);

	private native long nativeGetBlocksCount(long handle);

	private native int nativeGetBlockAllocation(long handle, long block);

	private native int nativeLoadSuperBlock(long handle);

	private native int nativeLoadMetaData(long handle);

	private native int nativeReadJournal(long handle);

	private native boolean nativeScanJournalForDeletedFiles(long handle, NodeFoundListener nodeListener, InodeScanListener inodeListener);

	private native boolean nativeIsWriteable(long handle);

	private native long nativeReadBlock(long handle, long block_offset, byte[] buffer);

	private native long nativeWriteBlock(long handle, long block_offset, byte[] buffer);

	private native int nativeMount(long handle, String target, String device_path, int real_partition_start, int block_size, int flags);

	private native long nativeFlush(long handle);
}

/*
 * Reads an ext2/3/4 volume in Java behind a numeric handle, so that deleted files can be listed
 * and their blocks read or written. open parses the superblock and group descriptors and attaches
 * the resulting Ext state to the handle, and each public method forwards to a private native-named
 * method that looks that state up. Bitmaps are read on first use and cached.
 * scanJournalForDeletedFiles fills Ext.found with inode copies that still map data, and enumBlocks
 * maps from those copies ahead of the live inode. Journal copies are only found once
 * isJournalValid has read the journal.
 */
package fennevio.apps.undelete.storage.ext;

import fennevio.apps.undelete.storage.ObjectHandle;
import fennevio.apps.undelete.storage.base.FileSystem;
import fennevio.apps.undelete.storage.base.FoundFiles;
import fennevio.apps.undelete.storage.base.FsStatus;
import fennevio.apps.undelete.storage.base.EnumBlockListener;
import fennevio.apps.undelete.storage.base.InodeScanListener;
import fennevio.apps.undelete.storage.base.NodeFoundListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ExtFileSystem extends ObjectHandle
		implements FileSystem
{
	public ExtFileSystem(long handle)
	{
		super(handle);
	}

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
	public long enumBlocks(int inode, long size, EnumBlockListener listener)
	{
		return nativeEnumBlocks(handle, inode, listener);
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
	 * Parses the superblock and group descriptors again after open already did, and this also
	 * resets the cached bitmaps.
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
	public int mount(String device, String mountPoint, int uid, int gid, int mode)
	{
		return nativeMount(handle, device, mountPoint, uid, gid, mode);
	}

	@Override
	public boolean isWriteable()
	{
		return nativeIsWriteable(handle);
	}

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


	// The native side, in Java: reads the ext2/3/4 volume itself (superblock, group descriptors,
	// inode tables, extents and block maps, the jbd2 journal, directory entries).

	private static final int EXT4_EXTENTS_FL = 0x80000;

	private static final int EXT4_INLINE_DATA_FL = 0x10000000;

	private static final long JBD2_MAGIC = 0xC03B3998L;

	/**
	 * State for one open volume: geometry from the superblock, per-group locations from the
	 * descriptors, lazily read bitmaps, the journal block map and the deleted inodes kept by the
	 * last scan.
	 */
	private static final class Ext extends Device
	{
		byte[] sb;
		int blockSize;
		long blocksCount;
		long firstDataBlock;
		long blocksPerGroup;
		long inodesCount;
		int inodesPerGroup;
		int inodeSize = 128;
		int descSize = 32;
		int firstInode = 11;
		int groups;
		long featureCompat;
		long featureIncompat;
		long[] blockBitmapAt;
		long[] inodeBitmapAt;
		long[] inodeTableAt;
		int[] groupFlags;
		/**
		 * One entry per group, null until blockInUse or inodeInUse first reads that group's bitmap
		 * block.
		 */
		byte[][] blockBitmaps;
		byte[][] inodeBitmaps;
		// journal block -> volume block
		long[] journal;
		int journalFirst;
		long journalIncompat;
		// deleted file inode -> the copy of its inode that still maps its data
		final Map<Integer, byte[]> found = new HashMap<>();

		Ext(File file) throws IOException
		{
			super(file);
		}

		byte[] block(long block) throws IOException
		{
			return read(block * blockSize, blockSize);
		}

		/**
		 * Inode numbers start at 1. With 8192 inodes per group and 256-byte inodes, inode 8193 is
		 * entry 0 of group 1, read from the start of that group's inode table.
		 */
		byte[] inode(long ino) throws IOException
		{
			final int g = (int) ((ino - 1) / inodesPerGroup);
			return read(inodeTableAt[g] * blockSize + ((ino - 1) % inodesPerGroup) * inodeSize, inodeSize);
		}

		/**
		 * Flag bit 1 (INODE_UNINIT) marks a group whose table was never used, so its inodes count
		 * as free without reading a bitmap.
		 */
		boolean inodeInUse(long ino) throws IOException
		{
			final int g = (int) ((ino - 1) / inodesPerGroup);
			if ((groupFlags[g] & 1) != 0) // INODE_UNINIT
				return false;
			if (inodeBitmaps[g] == null)
				inodeBitmaps[g] = block(inodeBitmapAt[g]);
			return testBit(inodeBitmaps[g], (ino - 1) % inodesPerGroup);
		}

		/**
		 * Blocks outside the data range count as used, so they never pass as free. Bits are
		 * relative to firstDataBlock: with firstDataBlock 1 and 8192 blocks per group, block 8193
		 * is bit 0 of group 1.
		 */
		boolean blockInUse(long block) throws IOException
		{
			if (block < firstDataBlock || block >= blocksCount)
				return true;
			final int g = (int) ((block - firstDataBlock) / blocksPerGroup);
			if ((groupFlags[g] & 2) != 0) // BLOCK_UNINIT
				return false;
			if (blockBitmaps[g] == null)
				blockBitmaps[g] = block(blockBitmapAt[g]);
			return testBit(blockBitmaps[g], (block - firstDataBlock) % blocksPerGroup);
		}

		/**
		 * Adds a (block in file, block on volume) pair for each data block an inode copy maps.
		 */
		void mapBlocks(byte[] inode, List<long[]> out) throws IOException
		{
			final long flags = u32(inode, 0x20);
			if ((flags & EXT4_INLINE_DATA_FL) != 0)
				return;
			if ((flags & EXT4_EXTENTS_FL) != 0)
			{
				mapExtents(inode, 0x28, 0x28 + 60, 0, out);
				return;
			}
			// Block-map inodes: slots 0 to 11 map file blocks 0 to 11 directly, and slots 12, 13
			// and 14 point at single, double and triple indirect blocks. With 4096-byte blocks
			// each indirect block holds 1024 pointers, so the single one covers file blocks 12 to
			// 1035 and the double one starts at 1036.
			for (int i = 0; i < 12; i++)
				addBlock(out, i, u32(inode, 0x28 + 4 * i));
			long fileBlock = 12, span = 1;
			for (int level = 1; level <= 3; level++)
			{
				span *= blockSize / 4;
				mapIndirect(u32(inode, 0x28 + 4 * (11 + level)), level, fileBlock, out);
				fileBlock += span;
			}
		}

		private void mapIndirect(long block, int level, long fileBlock, List<long[]> out) throws IOException
		{
			// Each pointer at this level covers (blockSize/4)^(level-1) file blocks; a zero or
			// out-of-range pointer drops its whole subtree.
			if (block == 0 || block >= blocksCount)
				return;
			final byte[] b = block(block);
			long span = 1;
			for (int i = 1; i < level; i++)
				span *= blockSize / 4;
			for (int i = 0; i < blockSize / 4; i++)
			{
				if (level == 1)
					addBlock(out, fileBlock + i, u32(b, 4 * i));
				else
					mapIndirect(u32(b, 4 * i), level - 1, fileBlock + i * span, out);
			}
		}

		private void mapExtents(byte[] node, int off, int end, int depth, List<long[]> out) throws IOException
		{
			// A node without the extent magic is ignored, and depth is capped at 5 so that a
			// looping tree cannot recurse forever.
			if (u16(node, off) != 0xF30A || depth > 5)
				return;
			final int entries = u16(node, off + 2);
			final boolean leaf = u16(node, off + 6) == 0;
			for (int i = 0; i < entries; i++)
			{
				final int e = off + 12 + 12 * i;
				// Stops at an entry that would cross the end of the node: 60 bytes for the root in
				// the inode, one block for child nodes.
				if (e + 12 > end)
					return;
				if (!leaf)
				{
					final long child = u32(node, e + 4) | ((long) u16(node, e + 8) << 32);
					if (child < blocksCount)
						mapExtents(block(child), 0, blockSize, depth + 1, out);
					continue;
				}
				int length = u16(node, e + 4);
				// Lengths above 32768 mark uninitialized extents, so 32770 maps 2 blocks.
				if (length > 32768) // an uninitialized extent
					length -= 32768;
				final long start = ((long) u16(node, e + 6) << 32) | u32(node, e + 8);
				for (int k = 0; k < length; k++)
					addBlock(out, u32(node, e) + k, start + k);
			}
		}

		private void addBlock(List<long[]> out, long fileBlock, long block)
		{
			if (block != 0 && block < blocksCount)
				out.add(new long[]{fileBlock, block});
		}

		/**
		 * The latest copy of each file inode found in the copies of inode-table blocks that the
		 * journal holds.
		 */
		Map<Integer, byte[]> journalInodes() throws IOException
		{
			final Map<Integer, byte[]> copies = new HashMap<>();
			final Map<Integer, Long> sequences = new HashMap<>();
			if (journal == null)
				return copies;
			final boolean csum3 = (journalIncompat & 0x10) != 0;
			final boolean csum2 = (journalIncompat & 0x8) != 0;
			final boolean is64 = (journalIncompat & 0x2) != 0;
			// Tag size is 16 or 12 bytes with checksum v3, depending on 64-bit. Otherwise it is 8,
			// plus 2 for checksum v2 and plus 4 for 64-bit, so a tag is 8 bytes with no feature
			// set and 14 with 64-bit and checksum v2.
			final int tagBytes = csum3 ? (is64 ? 16 : 12) : (12 + (csum2 ? 2 : 0) - (is64 ? 0 : 4));
			final int end = blockSize - ((csum2 || csum3) ? 4 : 0);
			int j = journalFirst;
			while (j < journal.length)
			{
				final byte[] d = block(journal[j]);
				if (be32(d, 0) != JBD2_MAGIC || be32(d, 4) != 1) // not a descriptor block
				{
					j++;
					continue;
				}
				final long sequence = be32(d, 8);
				// Data blocks follow the descriptor in tag order, so each tag takes the next
				// journal block and the walk resumes after the last one.
				int data = j + 1;
				for (int pos = 12; pos + tagBytes <= end && data < journal.length; pos += tagBytes)
				{
					// With checksum v3 the flags fill the whole word at +4; otherwise only its low
					// 16 bits hold them.
					final long flags = csum3 ? be32(d, pos + 4) : (be32(d, pos + 4) & 0xFFFF);
					final long target = be32(d, pos) | (is64 ? be32(d, pos + 8) << 32 : 0);
					addInodeCopies(target, journal[data++], (flags & 1) != 0, sequence, copies, sequences);
					if ((flags & 2) == 0) // a UUID follows
						pos += 16;
					if ((flags & 8) != 0) // the last tag
						break;
				}
				j = data;
			}
			return copies;
		}

		private void addInodeCopies(long target, long copyAt, boolean escaped, long sequence,
				Map<Integer, byte[]> copies, Map<Integer, Long> sequences) throws IOException
		{
			// Inode table length in blocks, rounded up. Only a target inside some group's table
			// yields inode copies, and the first matching group ends the loop.
			final long tableBlocks = ((long) inodesPerGroup * inodeSize + blockSize - 1) / blockSize;
			for (int g = 0; g < groups; g++)
			{
				if (target < inodeTableAt[g] || target >= inodeTableAt[g] + tableBlocks)
					continue;
				final byte[] b = block(copyAt);
				if (escaped)
				{
					// Puts the journal magic back in the first four bytes, which jbd2 clears in a
					// logged block that began with it.
					b[0] = (byte) 0xC0; b[1] = 0x3B; b[2] = 0x39; b[3] = (byte) 0x98;
				}
				final int perBlock = blockSize / inodeSize;
				for (int i = 0; i < perBlock; i++)
				{
					// With 16 inodes per block and 8192 per group, block 2 of group 1's table
					// holds inodes 8225 to 8240.
					final int ino = (int) ((long) g * inodesPerGroup + (target - inodeTableAt[g]) * perBlock + i + 1);
					final byte[] copy = Arrays.copyOfRange(b, i * inodeSize, (i + 1) * inodeSize);
					// Keeps only regular files that still had links and mapped data in the logged
					// copy.
					if (!isFile(copy) || u16(copy, 0x1A) == 0 || !hasData(copy))
						continue;
					final Long last = sequences.get(ino);
					// A copy from a later or equal transaction sequence replaces the one held, so
					// the newest logged state wins.
					if (last == null || last <= sequence)
					{
						copies.put(ino, copy);
						sequences.put(ino, sequence);
					}
				}
				return;
			}
		}

		/**
		 * Walks a directory and those below it. Each name that points at a deleted inode is kept,
		 * also the names of entries removed from a block: they stay in the gap that the entry
		 * before them took over.
		 */
		void readDirectory(long ino, String path, Map<Integer, String[]> names, Set<Long> seen) throws IOException
		{
			// seen keeps any inode from being walked twice, which also ends directory cycles.
			if (ino < 1 || ino > inodesCount || !seen.add(ino))
				return;
			final byte[] dir = inode(ino);
			if ((u16(dir, 0) & 0xF000) != 0x4000)
				return;
			final List<long[]> blocks = new ArrayList<>();
			mapBlocks(dir, blocks);
			for (long[] b : blocks)
			{
				final byte[] data = block(b[1]);
				for (int pos = 0; pos + 8 <= blockSize; )
				{
					final int recLen = u16(data, pos + 4);
					if (recLen < 8 || pos + recLen > blockSize)
						break;
					final int used = entryName(data, pos, pos + recLen, path, names);
					if (used > 0)
					{
						final String name = new String(data, pos + 8, u8(data, pos + 6), StandardCharsets.UTF_8);
						// Recursion follows live entries only. With the filetype feature the
						// entry's type byte must say directory; otherwise the child's own mode
						// check rejects non-directories.
						if (!name.equals(".") && !name.equals("..") && ((featureIncompat & 2) == 0 || u8(data, pos + 7) == 2))
							readDirectory(u32(data, pos), path + "/" + name, names, seen);
					}
					// Scans the slack after the live entry's used space, stepping 4 bytes when
					// nothing valid is found because entries are 4-byte aligned. For a 4096-byte
					// record whose entry uses 20 bytes, offsets 20 to 4088 are tried, and an
					// invalid live entry starts the scan 8 bytes in.
					for (int gap = pos + Math.max(used, 8); gap + 8 <= pos + recLen; )
					{
						final int hidden = entryName(data, gap, pos + recLen, path, names);
						gap += hidden > 0 ? hidden : 4;
					}
					pos += recLen;
				}
			}
		}

		/**
		 * Returns the space a valid entry at pos takes, or 0; keeps its name when it points at a
		 * deleted inode.
		 */
		private int entryName(byte[] data, int pos, int end, String path, Map<Integer, String[]> names)
		{
			final long ino = u32(data, pos);
			final int nameLen = u8(data, pos + 6);
			// The 8-byte header plus the name, rounded up to 4: a 5-byte name uses 16.
			final int used = (8 + nameLen + 3) & ~3;
			if (ino < 1 || ino > inodesCount || nameLen == 0 || pos + used > end || u16(data, pos + 4) < used)
				return 0;
			for (int i = 0; i < nameLen; i++)
				if (data[pos + 8 + i] == 0 || data[pos + 8 + i] == '/')
					return 0;
			// Only inodes kept by the scan get a name, and the first name seen for an inode stays.
			if (found.containsKey((int) ino) && !names.containsKey((int) ino))
			{
				final String name = new String(data, pos + 8, nameLen, StandardCharsets.UTF_8);
				names.put((int) ino, new String[]{name, path + "/" + name});
			}
			return used;
		}

		static boolean testBit(byte[] bitmap, long bit)
		{
			return ((bitmap[(int) (bit >> 3)] >> (bit & 7)) & 1) != 0;
		}

		static boolean isFile(byte[] inode)
		{
			return (u16(inode, 0) & 0xF000) == 0x8000;
		}

		static long size(byte[] inode)
		{
			return u32(inode, 4) | (u32(inode, 0x6C) << 32);
		}

		static boolean hasData(byte[] inode)
		{
			final long flags = u32(inode, 0x20);
			// Mapped data means a positive size and either an extent header with at least one
			// entry or any nonzero pointer among the 15 block slots.
			if (size(inode) <= 0 || (flags & EXT4_INLINE_DATA_FL) != 0)
				return false;
			if ((flags & EXT4_EXTENTS_FL) != 0)
				return u16(inode, 0x28) == 0xF30A && u16(inode, 0x2A) > 0;
			for (int i = 0; i < 15; i++)
				if (u32(inode, 0x28 + 4 * i) != 0)
					return true;
			return false;
		}
	}

	private static long nativeOpen(String path)
	{
		try
		{
			final Ext fs = new Ext(new File(path));
			fs.sb = fs.read(1024, 1024);
			final long logBlockSize = u32(fs.sb, 0x18);
			// A log block size up to 6 gives 1 KiB to 64 KiB blocks. The high 32 bits of the block
			// count are used only with the 64-bit feature.
			if (u16(fs.sb, 0x38) == 0xEF53 && logBlockSize <= 6)
			{
				fs.blockSize = 1024 << logBlockSize;
				fs.blocksCount = u32(fs.sb, 4) | ((u32(fs.sb, 0x60) & 0x80) != 0 ? u32(fs.sb, 0x150) << 32 : 0);
				final long handle = attach(fs);
				// like ext2fs_open, the superblock and the group descriptors must read
				if (nativeLoadSuperBlock(handle) == FsStatus.Success.ordinal()
						&& nativeLoadMetaData(handle) == FsStatus.Success.ordinal())
					return handle;
				// After a failed load the handle is detached and the device closed below, so open
				// returns null.
				detach(handle);
			}
			fs.close();
		} catch (IOException e)
		{
			// not readable: no handle
		}
		return 0;
	}

	private long nativeClose(long handle)
	{
		final Ext fs = detach(handle);
		if (fs != null)
			fs.close();
		return 0;
	}

	private long nativeEnumBlocks(long handle, int inodeNumber, EnumBlockListener listener)
	{
		final Ext fs = objectOf(handle);
		try
		{
			// Prefers the copy kept by the last scan, since passes 1 and 2 only keep copies that
			// map data. All blocks are mapped before the listener runs, so a read error reports
			// none and returns 0. The listener gets the volume block first, then the file block.
			final byte[] inode = fs.found.containsKey(inodeNumber) ? fs.found.get(inodeNumber) : fs.inode(inodeNumber);
			final List<long[]> blocks = new ArrayList<>();
			fs.mapBlocks(inode, blocks);
			for (long[] b : blocks)
				listener.onEnumBlock(b[1], b[0]);
			return blocks.size();
		} catch (IOException e)
		{
			return 0;
		}
	}

	private long nativeGetBlockSize(long handle)
	{
		return ((Ext) objectOf(handle)).blockSize;
	}

	private long nativeGetBlocksCount(long handle)
	{
		return ((Ext) objectOf(handle)).blocksCount;
	}

	private int nativeGetBlockAllocation(long handle, long block)
	{
		try
		{
			// 1 means in use, and a read error also answers 1 so the block is never taken as free.
			return ((Ext) objectOf(handle)).blockInUse(block) ? 1 : 0;
		} catch (IOException e)
		{
			return 1;
		}
	}

	private static int nativeLoadSuperBlock(long handle)
	{
		final Ext fs = objectOf(handle);
		final byte[] sb = fs.sb;
		fs.inodesCount = u32(sb, 0);
		fs.firstDataBlock = u32(sb, 0x14);
		fs.blocksPerGroup = u32(sb, 0x20);
		fs.inodesPerGroup = (int) u32(sb, 0x28);
		// Revision 1 and later store the first usable inode and the inode size.
		if (u32(sb, 0x4C) >= 1) // dynamic revision
		{
			fs.firstInode = (int) u32(sb, 0x54);
			fs.inodeSize = u16(sb, 0x58);
		}
		fs.featureCompat = u32(sb, 0x5C);
		fs.featureIncompat = u32(sb, 0x60);
		if ((fs.featureIncompat & 0x80) != 0) // 64bit
			fs.descSize = u16(sb, 0xFE);
		// Rejects geometry that would divide by zero or misplace inodes: the inode size must
		// divide the block size and descriptors must be at least 32 bytes.
		if (fs.blocksPerGroup == 0 || fs.inodesPerGroup <= 0 || fs.inodeSize < 128 || fs.blockSize % fs.inodeSize != 0
				|| fs.descSize < 32 || fs.firstDataBlock >= fs.blocksCount)
			return FsStatus.BadSuperBlock.ordinal();
		// The group count rounds up: 262144 blocks from block 0 at 32768 per group give 8 groups,
		// and 262145 give 9.
		fs.groups = (int) ((fs.blocksCount - fs.firstDataBlock + fs.blocksPerGroup - 1) / fs.blocksPerGroup);
		if ((long) fs.groups * fs.inodesPerGroup < fs.inodesCount)
			return FsStatus.BadSuperBlock.ordinal();
		return FsStatus.Success.ordinal();
	}

	private static int nativeLoadMetaData(long handle)
	{
		final Ext fs = objectOf(handle);
		final int n = fs.groups;
		try
		{
			// The descriptor table starts in the block after firstDataBlock: byte 4096 with 4 KiB
			// blocks, or byte 2048 with 1 KiB blocks where firstDataBlock is 1.
			final byte[] gdt = fs.read((fs.firstDataBlock + 1) * fs.blockSize, n * fs.descSize);
			fs.blockBitmapAt = new long[n];
			fs.inodeBitmapAt = new long[n];
			fs.inodeTableAt = new long[n];
			fs.groupFlags = new int[n];
			fs.blockBitmaps = new byte[n][];
			fs.inodeBitmaps = new byte[n][];
			final boolean wide = fs.descSize >= 64;
			for (int g = 0; g < n; g++)
			{
				final int d = g * fs.descSize;
				fs.blockBitmapAt[g] = u32(gdt, d) | (wide ? u32(gdt, d + 0x20) << 32 : 0);
				fs.inodeBitmapAt[g] = u32(gdt, d + 4) | (wide ? u32(gdt, d + 0x24) << 32 : 0);
				fs.inodeTableAt[g] = u32(gdt, d + 8) | (wide ? u32(gdt, d + 0x28) << 32 : 0);
				fs.groupFlags[g] = u16(gdt, d + 0x12);
				if (fs.blockBitmapAt[g] >= fs.blocksCount || fs.inodeBitmapAt[g] >= fs.blocksCount
						|| fs.inodeTableAt[g] >= fs.blocksCount)
					return FsStatus.BadMetaData.ordinal();
			}
			return FsStatus.Success.ordinal();
		} catch (IOException e)
		{
			return FsStatus.BadMetaData.ordinal();
		}
	}

	/**
	 * A volume without a journal has nothing to read and passes.
	 */
	private int nativeReadJournal(long handle)
	{
		final Ext fs = objectOf(handle);
		final long journalInode = u32(fs.sb, 0xE0);
		if ((fs.featureCompat & 4) == 0 || journalInode == 0)
			return FsStatus.Success.ordinal();
		try
		{
			final List<long[]> blocks = new ArrayList<>();
			fs.mapBlocks(fs.inode(journalInode), blocks);
			long length = 0;
			for (long[] b : blocks)
				length = Math.max(length, b[0] + 1);
			// Sized to the highest mapped file block plus one; unmapped journal blocks stay 0.
			final long[] journal = new long[(int) length];
			for (long[] b : blocks)
				journal[(int) b[0]] = b[1];
			if (length < 2)
				return FsStatus.BadJournal.ordinal();
			final byte[] jsb = fs.block(journal[0]);
			final long type = be32(jsb, 4);
			// Only journal superblock types 3 (v1) and 4 (v2) are accepted, and the journal block
			// size must match the volume's.
			if (be32(jsb, 0) != JBD2_MAGIC || (type != 3 && type != 4) || be32(jsb, 0xC) != fs.blockSize)
				return FsStatus.BadJournal.ordinal();
			fs.journalFirst = (int) be32(jsb, 0x14);
			fs.journalIncompat = type == 4 ? be32(jsb, 0x28) : 0;
			fs.journal = Arrays.copyOf(journal, (int) Math.min(length, be32(jsb, 0x10)));
			return FsStatus.Success.ordinal();
		} catch (IOException e)
		{
			return FsStatus.BadJournal.ordinal();
		}
	}

	/**
	 * Pass 1 reads the inode tables for deleted file inodes, pass 2 takes the journal's copies of
	 * those whose inode no longer maps data, then the directories give them names, and pass 3
	 * reports each with Success when its data blocks are all still free.
	 */
	private boolean nativeScanJournalForDeletedFiles(long handle, NodeFoundListener nodeListener, InodeScanListener inodeListener)
	{
		final Ext fs = objectOf(handle);
		try
		{
			fs.found.clear();
			final long total = (long) fs.groups * fs.inodesPerGroup;
			for (int g = 0; g < fs.groups; g++)
			{
				if ((fs.groupFlags[g] & 1) == 0)
				{
					// Reads a group's whole inode table in one call. Groups flagged INODE_UNINIT
					// are skipped but still counted in progress.
					final byte[] table = fs.read(fs.inodeTableAt[g] * fs.blockSize, fs.inodesPerGroup * fs.inodeSize);
					for (int i = 0; i < fs.inodesPerGroup; i++)
					{
						final long ino = (long) g * fs.inodesPerGroup + i + 1;
						// Skips reserved inodes below firstInode, numbers past inodesCount in the
						// last group, and inodes in use.
						if (ino < fs.firstInode || ino > fs.inodesCount || fs.inodeInUse(ino))
							continue;
						final byte[] inode = Arrays.copyOfRange(table, i * fs.inodeSize, (i + 1) * fs.inodeSize);
						if (Ext.isFile(inode) && u32(inode, 0x14) != 0) // deleted: dtime set
							fs.found.put((int) ino, inode);
					}
				}
				inodeListener.onProgress(total, (long) (g + 1) * fs.inodesPerGroup, InodeScanListener.EXT_INODE_PASS_1, (long) g * fs.inodesPerGroup + 1);
			}

			for (Map.Entry<Integer, byte[]> e : fs.journalInodes().entrySet())
			{
				final byte[] now = fs.found.get(e.getKey());
				// A journal copy replaces the table copy only when that copy maps no data, and
				// never for an inode that is now in use.
				if ((now == null || !Ext.hasData(now)) && !fs.inodeInUse(e.getKey()))
					fs.found.put(e.getKey(), e.getValue());
			}
			// Drops inodes whose kept copy maps no data, so only inodes with mapped data are
			// reported.
			for (Iterator<byte[]> it = fs.found.values().iterator(); it.hasNext(); )
				if (!Ext.hasData(it.next()))
					it.remove();

			final Map<Integer, String[]> names = new HashMap<>();
			fs.readDirectory(2, "", names, new HashSet<Long>());

			int done = 0;
			// Sorted by inode number, so reports come in ascending order. A file counts as
			// recoverable only when it maps at least one block and none of those blocks is in use
			// now.
			for (Map.Entry<Integer, byte[]> e : new TreeMap<>(fs.found).entrySet())
			{
				final List<long[]> blocks = new ArrayList<>();
				fs.mapBlocks(e.getValue(), blocks);
				boolean free = !blocks.isEmpty();
				for (long[] b : blocks)
					free &= !fs.blockInUse(b[1]);
				inodeListener.onProgress(fs.found.size(), ++done, InodeScanListener.EXT_INODE_EXAMINE, e.getKey());
				final String[] name = names.get(e.getKey());
				nodeListener.onNodeFound(e.getKey(), name != null ? name[0] : null, name != null ? name[1] : null,
						(free ? FsStatus.Success : FsStatus.Overwritten).ordinal(), blocks.size(), Ext.size(e.getValue()));
			}
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	private boolean nativeIsWriteable(long handle)
	{
		return ((Ext) objectOf(handle)).writable;
	}

	private long nativeReadBlock(long handle, long block_offset, byte[] buffer)
	{
		final Ext fs = objectOf(handle);
		if (block_offset < 0 || block_offset >= fs.blocksCount)
			return -1;
		try
		{
			// Reads at most one block, so a longer buffer keeps its tail untouched.
			fs.read(block_offset * fs.blockSize, buffer, 0, Math.min(buffer.length, fs.blockSize));
			return 0;
		} catch (IOException e)
		{
			return -1;
		}
	}

	private long nativeWriteBlock(long handle, long block_offset, byte[] buffer)
	{
		final Ext fs = objectOf(handle);
		if (!fs.writable || block_offset < 0 || block_offset >= fs.blocksCount)
			return -1;
		try
		{
			fs.write(block_offset * fs.blockSize, buffer, Math.min(buffer.length, fs.blockSize));
			return 0;
		} catch (IOException e)
		{
			return -1;
		}
	}
	private int nativeMount(long handle, String device, String mountPoint, int uid, int gid, int mode) {
		// Passes only this file system and the mount point to FoundFiles.mount and returns its
		// result.
		return FoundFiles.mount(this, mountPoint);
	}

	private long nativeFlush(long handle)
	{
		try
		{
			((Ext) objectOf(handle)).channel.force(true);
			return 0;
		} catch (IOException e)
		{
			return -1;
		}
	}
}

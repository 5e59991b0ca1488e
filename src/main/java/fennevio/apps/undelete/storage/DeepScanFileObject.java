/*
 * Models a carved file by position alone: a start block, a byte offset in it, and a length taken
 * from size2 or, before that is known, from dateModified. getIndexMapper maps the file's nth block
 * to startBlock + n. newOperation wraps that mapper in a block stream over a local FileSystem or a
 * FileSystemService, capped at the end of the volume. The position crosses a Parcel as a long and
 * an int, and buildPath names the file by block, offset and size.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.io.BlockInputStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.io.ServiceBlockStream;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;

import java.util.Locale;

/**
 * A file carved out of raw blocks: it starts at a block and an offset in it and runs on through
 * the blocks that follow. Its start block is kept as dateDeleted, which names restored files.
 */
public class DeepScanFileObject extends FileObject
{
    private long startBlock;

    private int offset;

    public DeepScanFileObject(final long startBlock, final int offsetInBlock)
    {
        // Kind 2; FastScanFileObject passes 1.
        super(2);
        setPosition(startBlock, offsetInBlock);
    }

    public DeepScanFileObject(final DeepScanFileObject o)
    {
        super(o);
        this.startBlock = o.startBlock;
        this.offset = o.offset;
    }

    /**
     * The scan reuses one object for every place it tries, so what the last place gave is cleared.
     */
    public void setPosition(final long block, final int seek)
    {
        this.startBlock = block;
        this.offset = seek;
        setDateDeleted(block);
        setType(FileType.RAW);
        setName(null);
        setSize(0);
        // Clearing dateModified drops the read limit an analyzer left for the last position.
        setDateModified(0);
        clearMetadata();
    }

    /**
     * Before the size is known, analyzers read up to the limit they put in dateModified.
     */
    private long getLength()
    {
        return getSize2() > 0 ? getSize2() : getDateModified();
    }

    @Override
    protected void writeExtras(final Parcel out, final int flags)
    {
        // Written as a long then an int, the order in which CREATOR reads them back.
        out.writeLong(startBlock);
        out.writeInt(offset);
    }

    /**
     * Reads the extras only: FileObject.CREATOR has read the kind and reads the common fields.
     */
    public static final Parcelable.Creator<DeepScanFileObject> CREATOR = new Parcelable.Creator<DeepScanFileObject>()
    {
        public DeepScanFileObject createFromParcel(final Parcel in)
        {
            return new DeepScanFileObject(in.readLong(), in.readInt());
        }

        public DeepScanFileObject[] newArray(final int size)
        {
            return new DeepScanFileObject[size];
        }
    };

    /**
     * The file on the mount: mountPoint/deep/block_offset_size[.suffix].
     */
    @Override
    public String buildPath(final String mountPoint, final String useSuffix, final long rebuildSize)
    {
        // For mountPoint /mnt, block 12, offset 512, size 4096 and suffix jpg this gives
        // /mnt/deep/12_512_4096.jpg. A null or empty suffix adds no dot.
        return String.format(Locale.US, "%s/deep/%d_%d_%d%s", mountPoint, startBlock, offset, rebuildSize,
            useSuffix == null || useSuffix.isEmpty() ? "" : "." + useSuffix);
    }

    @Override
    public BlockInputStream.BlockIndexMapper getIndexMapper()
    {
        return new BlockInputStream.BlockIndexMapper()
        {
            @Override
            public long mapIndex(final long virtualIndex)
            {
                // The blocks are contiguous: with startBlock 500, the file's block 3 is volume
                // block 503.
                return startBlock + virtualIndex;
            }
        };
    }

    /**
     * The stream ends at the end of the volume at the latest.
     */
    private long getLength(final long blocksCount, final int blockSize)
    {
        // Bytes from offset to the volume's end, capped by getLength(). Example: 1000 blocks of
        // 4096 bytes, startBlock 998 and offset 100 give 2 * 4096 - 100 = 8092, and the smaller of
        // that and getLength() wins.
        return Math.min(getLength(), (blocksCount - startBlock) * blockSize - offset);
    }

    @Override
    public SeekableInputStream newOperation(final FileSystem filesystem)
    {
        try
        {
            return new BlockInputStream(filesystem, getIndexMapper(),
                getLength(filesystem.getBlocksCount(), filesystem.getBlockSize()), offset);
        }
        catch (RemoteException e)
        {
            // When the block count or size can't be fetched, the length goes uncapped.
            return new BlockInputStream(filesystem, getIndexMapper(), getLength(), offset);
        }
    }

    @Override
    public SeekableInputStream newOperation(final FileSystemService service)
    {
        try
        {
            return new ServiceBlockStream(service, getIndexMapper(),
                getLength(service.getBlocksCount(), service.getBlockSize()), offset);
        }
        catch (RemoteException e)
        {
            return new ServiceBlockStream(service, getIndexMapper(), getLength(), offset);
        }
    }
}

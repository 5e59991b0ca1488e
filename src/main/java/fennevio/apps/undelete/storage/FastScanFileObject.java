/*
 * Models a file recovered from file-system metadata as an inode number, held in dateDeleted, and a
 * list of volume blocks in file order. getIndexMapper turns the file's nth block into the nth
 * entry of that list. newOperation reads size2 bytes from the first block through it, locally or
 * through a FileSystemService. Only the block list crosses a Parcel as extras, and buildPath names
 * the file by inode and size.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;

import fennevio.apps.undelete.storage.base.FsStatus;
import fennevio.apps.undelete.storage.io.BlockInputStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.io.ServiceBlockStream;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;

import java.util.Locale;

/**
 * A deleted file found through the file system's metadata. Its inode number is kept as
 * dateDeleted, and its data is the list of blocks the scan found.
 */
public class FastScanFileObject extends FileObject
{
    /**
     * What the scan found of the file's data; only Success files are read.
     */
    public FsStatus kind;

    public BlockList blocks;

    /**
     * The block numbers received so far while a long list comes in slices.
     */
    public int count;

    public FastScanFileObject()
    {
        // Kind 1; DeepScanFileObject passes 2.
        super(1);
    }

    public void setInodeNumber(final int inode)
    {
        setDateDeleted(inode);
    }

    /**
     * The file's blocks on the volume, in file order.
     */
    public static class BlockList
    {
        public final long[] values;

        public BlockList(final int n)
        {
            values = new long[n];
        }
    }

    @Override
    protected void writeExtras(final Parcel out, final int flags)
    {
        // A missing list goes across as a null array, which CREATOR reads back as no list.
        out.writeLongArray(blocks != null ? blocks.values : null);
    }

    /**
     * Reads the extras only: FileObject.CREATOR has read the kind and reads the common fields.
     */
    public static final Parcelable.Creator<FastScanFileObject> CREATOR = new Parcelable.Creator<FastScanFileObject>()
    {
        public FastScanFileObject createFromParcel(final Parcel in)
        {
            final FastScanFileObject obj = new FastScanFileObject();
            final long[] values = in.createLongArray();
            if (values != null)
            {
                // BlockList allocates its own array, so the parcel's values are copied into it.
                // count is set to the full length, since the whole list came in one piece.
                obj.blocks = new BlockList(values.length);
                System.arraycopy(values, 0, obj.blocks.values, 0, values.length);
                obj.count = values.length;
            }
            return obj;
        }

        public FastScanFileObject[] newArray(final int size)
        {
            return new FastScanFileObject[size];
        }
    };

    /**
     * The file on the mount: mountPoint/fast/inode_size[.suffix].
     */
    @Override
    public String buildPath(final String mountPoint, final String useSuffix, final long rebuildSize)
    {
        // For inode 1234 and size 20000 with no suffix this gives mountPoint/fast/1234_20000.
        return String.format(Locale.US, "%s/fast/%d_%d%s", mountPoint, getDateDeleted(), rebuildSize,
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
                // An index outside the list, or no list at all, gives -1: with blocks {700, 701,
                // 950}, index 2 is 950 and index 3 is -1.
                return blocks != null && virtualIndex >= 0 && virtualIndex < blocks.values.length
                    ? blocks.values[(int) virtualIndex] : -1;
            }
        };
    }

    @Override
    public SeekableInputStream newOperation(final FileSystem filesystem)
    {
        return new BlockInputStream(filesystem, getIndexMapper(), getSize2(), 0);
    }

    @Override
    public SeekableInputStream newOperation(final FileSystemService service)
    {
        return new ServiceBlockStream(service, getIndexMapper(), getSize2(), 0);
    }
}

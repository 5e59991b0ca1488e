/*
 * Represents a file found on an ordinary path, read directly through java.io.File from a start
 * position for its recorded size rather than through a scanned file system. It is kind 0, has no
 * mount-point path and no block index mapper, and is not indexable. It reports a shared
 * NullFileService as its storage handler. Its parcel record is kind, absolute path and position,
 * then FileObject's common fields; FileObject.CREATOR steps back over the kind and hands the whole
 * record to this class's CREATOR.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.io.BlockInputStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemServiceRt;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;
import fennevio.apps.undelete.storage.svc.aidl.SaveCallback;
import fennevio.apps.undelete.storage.svc.aidl.ScanCallback;

import java.io.File;

public class GenericFileObject extends FileObject
{
    /**
     * Final, so reset keeps the backing file while clearing the rest.
     */
    private final File file;
    /**
     * Start offset into the file, passed to OffsetFileReader and parcelled by writeExtras.
     */
    private long position = 0;
    
    // -------------------------------

    public GenericFileObject(final FileObject o, final File file)
    {
        super(o);
        this.file = file;
    }
    
    /**
     * Kind 0 is what routes parcel reading to this class's CREATOR.
     */
    public GenericFileObject(final File file)
    {
        super(0);
        this.file = file;
    }
    
    // -------------------------------

    @Override
    public FileSystemService getStorageHandler()
    {
        return NullFileService.instance;
    }
    
    public File getFile()
    {
        return file;
    }
    
    public long getPosition()
    {
        return position;
    }

    public void setPosition(long position)
    {
        this.position = position;
    }

    /**
     * No mount-relative path exists, so resolvePath returns null for this class.
     */
    @Override
    public String buildPath(final String mountPoint, final String suffix, final long fileSize)
    {
        return null;
    }

    /**
     * Both overloads ignore their argument and build a reader from the file, position and size.
     */
    @Override
    public SeekableInputStream newOperation(final FileSystemService service)
    {
        return new OffsetFileReader(file, getPosition(), getSize2());
    }
    
    @Override
    public SeekableInputStream newOperation(final FileSystem fs)
    {
        return new OffsetFileReader(file, getPosition(), getSize2());
    }

    /**
     * Path then position, the order readObject reads them back in.
     */
    @Override
    protected void writeExtras(Parcel out, int flags)
    {
        out.writeString(this.file.getAbsolutePath());
        out.writeLong(this.position);
    }

    @Override
    public String getFileName()
    {
        return super.getFileName();
    }
    
    /**
     * Returns no mapper, in line with isIndexable being false.
     */
    @Override
    public BlockInputStream.BlockIndexMapper getIndexMapper()
    {
        return null;
    }
    
    @Override
    public boolean isIndexable()
    {
        return false;
    }

    /**
     * Clears position, name, modified date, size, path and metadata, leaving file, type,
     * dateDeleted, inode, state and selection as they were.
     */
    public void reset()
    {
        setPosition(0);
        setName((String) null);
        setDateModified(0);
        setSize(0);
        setPath(null);
        clearMetadata();
    }

    public static final Parcelable.Creator<GenericFileObject> CREATOR = new Parcelable.Creator<GenericFileObject>()
    {
        public GenericFileObject createFromParcel(Parcel in)
        {
            return readObject(in);
        }

        public GenericFileObject[] newArray(int size)
        {
            return newObjectArray(size);
        }

        public GenericFileObject readObject(Parcel in)
        {
            // Read again because FileObject.CREATOR rewound over it before calling here.
            in.readInt(); // kind
            
            // Fields follow the writeToParcel order exactly: the extras (path, position) first,
            // then the common fields.
            final GenericFileObject obj = new GenericFileObject(new File(in.readString()));
            obj.setPosition(in.readLong());
            obj.setDateDeleted(in.readLong());
            obj.setType(FileType.fromInt(in.readInt()));
            obj.setName(in.readString());
            obj.setPath(in.readString());
            obj.setSize(in.readLong());
            obj.setDateModified(in.readLong());
            obj.setInode(in.readLong());
            obj.getMetadata().readFromParcel(in);
            obj.setState(in.readInt());
            obj.setSelected(in.readInt() != 0);
            // Fills displayName eagerly; the result is discarded.
            obj.getDisplayName();

            return obj;
        }

        public GenericFileObject[] newObjectArray(int size)
        {
            return new GenericFileObject[size];
        }
    };

    // ------------------------

    public static class NullFileService extends FileSystemServiceRt.FileSystemHolderStub
    {
        /**
         * Single shared instance returned by every GenericFileObject's getStorageHandler.
         */
        public static FileSystemService instance = new NullFileService();

        /**
         * Every method in this stub is a no-op or returns null, 0 or false, except getVolume.
         */
        @Override
        public String getMountPoint() throws RemoteException
        {
            return null;
        }

        @Override
        public int getBlockSize()
                throws RemoteException
        {
            return 0;
        }

        @Override
        public void abortFastScan()
                throws RemoteException
        {}

        @Override
        public StorageVolume getVolume()
                throws RemoteException
        {
            // getVolume is the one call that throws, since there is no volume to return.
            throw new RuntimeException("null!");
        }

        @Override
        public long getBlocksCount()
                throws RemoteException
        {
            return 0;
        }

        @Override
        public boolean isWriteable()
                throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isPaused()
                throws RemoteException
        {
            return false;
        }

        @Override
        public void abortDeepScan()
                throws RemoteException
        {}

        @Override
        public void performFastScan(ScanCallback listener)
                throws RemoteException
        {}

        @Override
        public void mount(String device, String mountPoint, int uid, int gid, int mode)
                throws RemoteException
        {}

        @Override
        public boolean isBlockAllocated(long id)
                throws RemoteException
        {
            return false;
        }

        /**
         * Reports failure and leaves the buffer untouched.
         */
        @Override
        public boolean readBlock(long offset, byte[] buffer)
                throws RemoteException
        {
            return false;
        }

        /**
         * Returns false without calling the callback.
         */
        @Override
        public boolean saveFile(FileObject fileObject, String destPath, SaveCallback callback)
                throws RemoteException
        {
            return false;
        }

        @Override
        public boolean canPossiblyWrite(String filePath)
                throws RemoteException
        {
            return false;
        }

        @Override
        public void flush()
                throws RemoteException
        {}

        @Override
        public boolean writeBlock(long offset, byte[] buffer)
                throws RemoteException
        {
            return false;
        }

        @Override
        public void pauseScan()
                throws RemoteException
        {}

        @Override
        public void resumeScan()
                throws RemoteException
        {}

        @Override
        public void close()
                throws RemoteException
        {}

        /**
         * Returns without invoking the listener, so no scan results are reported.
         */
        @Override
        public void performDeepScan(ScanCallback listener, int resultState, int[] fileIds)
                throws RemoteException
        {}
    }
}

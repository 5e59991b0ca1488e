/*
 * Models one recoverable file as a Parcelable record of name, path, size, dates, inode, type,
 * state, selection and a tag-keyed metadata map, with subclasses supplying location and reading.
 * writeToParcel writes the kind int first, then the subclass's writeExtras, then the common
 * fields. CREATOR reads the kind, lets the matching subclass creator take the extras, and reads
 * the common fields back in the same order, so both sides must change together. openStream and
 * openMediaDataSource resolve a path through the subclass's buildPath and the scanner's mount
 * point, reading the file directly when possible and otherwise through the file system service.
 */
package fennevio.apps.undelete.storage;

import android.media.MediaDataSource;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.io.BlockInputStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.svc.aidl.FileSystemService;
import fennevio.apps.undelete.storage.svc.aidl.MediaDataSourcesKt;
import fennevio.apps.undelete.storage.svc.aidl.ParcelStreams;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;

import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.natives.FileNativeUtils;

public abstract class FileObject implements Parcelable, BlockInputStream.BlockSource
{
    /**
     * Holds the last string built by getDisplayName, which rebuilds it on every call; setName
     * resets it to null and the copy constructor does not copy it.
     */
    private String displayName;
    /**
     * Final, so copying and parcel reading fill this map in place rather than replacing it.
     */
    private final MetadataMap metadata = new MetadataMap();
    /**
     * Stays RAW until setType or parcel reading sets a more specific type.
     */
    private FileType type = FileType.RAW;
    /**
     * Written first to the parcel and used by CREATOR to pick a subclass: 0 is generic, 1 is fast
     * scan, 2 is deep scan.
     */
    private int kind;
    private String name;
    private String path;
    private long size;
    private long dateDeleted;
    private long dateModified;
    private long inode;
    private boolean selected;
    private FileSystem location;
    private int state;
    
    /**
     * writeToParcel writes neither this nor location, so after parcel reading both are null unless
     * a subclass creator sets them; the copy constructor shares the same handler.
     */
    private FileSystemService storageHandler;

    // ---------------------------
    
    protected FileObject(int kind)
    {
        this.kind = kind;
    }

    /**
     * Copies every field except displayName, which the next getDisplayName call rebuilds; metadata
     * entries go into this object's own map, though the Pair objects inside are shared with o.
     */
    public FileObject(FileObject o)
    {
        this.kind = o.kind;
        this.metadata.putAll(o.metadata);
        this.name = o.name;
        this.type = o.type;
        this.path = o.path;
        this.size = o.size;
        this.dateDeleted = o.dateDeleted;
        this.dateModified = o.dateModified;
        this.storageHandler = o.storageHandler;
        this.location = o.location;
        this.state = o.state;
        this.inode = o.inode;
        this.selected = o.selected;
    }
    
    /**
     * A dot at index 0 does not count, so ".nomedia" stays whole; "clip.mp4" gives "clip",
     * "a.tar.gz" gives "a.tar", and a name with no dot comes back unchanged.
     */
    public static String stripExtension(final String filename)
    {
        final int idx = filename.lastIndexOf(".");
        if (idx > 0)
            return filename.substring(0, idx);
        return filename;
    }

    // ---------------------------
    
    @Override
    public int describeContents() { return 0; }

    /**
     * The order here is a format shared with CREATOR.readObject and GenericFileObject's
     * readObject: kind, subclass extras, then the common fields, so an added field must be written
     * and read at the same point.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(kind);
        writeExtras(out, flags);
        
        out.writeLong(dateDeleted);
        // Stored as the enum ordinal; FileType.fromInt turns an ordinal it does not know into RAW.
        out.writeInt(type.ordinal());
        out.writeString(name);
        out.writeString(path);
        out.writeLong(size);
        out.writeLong(dateModified);
        out.writeLong(inode);        
        metadata.writeToParcel(out);        
        out.writeInt(state);
        // The boolean goes out as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(selected ? 1 : 0);
    }

    /**
     * Subclasses write their own fields here, right after the kind; their creator must read
     * exactly these before the common fields that follow.
     */
    protected abstract void writeExtras(Parcel out, int flags);
    
    public static final Parcelable.Creator<FileObject> CREATOR = new Parcelable.Creator<FileObject>()
    {
        public FileObject createFromParcel(Parcel in)
        {
            return readObject(in);
        }

        public FileObject[] newArray(int size)
        {
            return newObjectArray(size);
        }

        // The kind int is read once here, so subclass creators for kinds 1 and 2 start at their
        // extras, and the common fields are read below after they return.
        public FileObject readObject(Parcel in)
        {
            final int objKind = in.readInt();

            FileObject obj = null;
            switch (objKind)
            {
                case 1:
                    obj = FastScanFileObject.CREATOR.createFromParcel(in);
                    break;

                case 2:
                    obj = DeepScanFileObject.CREATOR.createFromParcel(in);
                    break;

                // Generic objects take a separate path and return early, skipping the common-field
                // reads below.
                case 0:
                    // generic objects read the kind and the common fields themselves
                    in.setDataPosition(in.dataPosition() - 4);
                    return GenericFileObject.CREATOR.createFromParcel(in);

            }

            // Any kind other than 0, 1 or 2 leaves obj null, and null is returned without reading
            // the rest of the record.
            if (obj != null)
            {
                // Set from the parcel value, replacing whatever kind the subclass creator left.
                obj.kind = objKind;
                obj.setDateDeleted(in.readLong());
                obj.setType(FileType.fromInt(in.readInt()));
                obj.setName(in.readString());
                obj.setPath(in.readString());
                obj.setSize(in.readLong());
                obj.setDateModified(in.readLong());
                obj.inode = in.readLong();                
                obj.metadata.readFromParcel(in);                
                obj.state = in.readInt();
                obj.selected = in.readInt() != 0;           

                // Called only to fill displayName right after reading; the returned string is
                // discarded.
                obj.getDisplayName();
            }

            return obj;
        }

        public FileObject[] newObjectArray(int size)
        {
            return new FileObject[size];
        }
    };

    // ---------------------------
    
    public MetadataMap getMetadata()
    {
        return metadata;
    }

    /**
     * Rebuilds the name on every call: a deep scan object with type JPG and name "IMG_7" shows
     * "JPG: IMG_7", and other kinds show the name alone. With a null or empty name, the string
     * resource is formatted with the type, whose text is its constant name such as "RAW". If that
     * lookup throws for any reason, the null or empty name is returned.
     */
    public String getDisplayName()
    {
        if (StringUtils.isNotEmpty(name))
        {
            if (this instanceof DeepScanFileObject)
                displayName = String.format("%s: %s", type.getExtension().toUpperCase(), name);
            else
                displayName = name;
        }
        else
        {
            try
            {
                displayName = AppContextHolder.context.getString(R.string.default_file_name, type);
            }
            catch (final Throwable e)
            {
                displayName = name;
            }
        }

        return displayName;
    }

    public FileType getType()
    {
        return type;
    }

    public void setType(FileType newType)
    {
        type = newType;
    }

    /**
     * Returns the raw name, which may be null; getDisplayName and getFileName build the shown
     * forms from it.
     */
    public final String getName2()
    {
        return name;
    }

    /**
     * Resetting displayName keeps no earlier built form alongside the new name.
     */
    public final void setName(String newName)
    {
        this.name = newName;
        this.displayName = null;
    }

    public final void setPath(String newPath)
    {
        path = newPath;
    }

    public final long getSize2()
    {
        return size;
    }

    public final void setSize(long newSize)
    {
        size = newSize;
    }
    
    public final int getState()
    {
        return state;
    }
    
    public final void setState(final int state)
    {
        this.state = state;
    }

    public final long getDateDeleted()
    {
        return dateDeleted;
    }

    public final void setDateDeleted(long newDateDeleted)
    {
        dateDeleted = newDateDeleted;
    }

    public final long getDateModified()
    {
        return dateModified;
    }

    public final void setDateModified(long newDateTime)
    {
        dateModified = newDateTime;
    }
    
    public final boolean isSelected()
    {
        return selected;
    }
    
    public final void setSelected(final boolean value)
    {
        selected = value;
    }
    
    public FileSystemService getStorageHandler()
    {
        return storageHandler;
    }
    
    public void setStorageHandler(final FileSystemService handler)
    {
        this.storageHandler = handler;
    }
    
    public final long getInode()
    {
        return inode;
    }
    
    public final void setInode(final long i)
    {
        this.inode = i;
    }
    
    /**
     * Passes the scanner's mount point, no suffix and the current size to the subclass's
     * buildPath; GenericFileObject's buildPath returns null.
     */
    public String resolvePath(@Nullable final String useSuffix)
    {
        return buildPath(FileSystemScanner.getInstance().getFsMountPoint(), useSuffix, getSize2());
    }

    /**
     * Tries a plain FileInputStream first when the path exists and is readable. If that open still
     * fails, or the file cannot be read directly, the file system service opens the same absolute
     * path and its parcel descriptor is wrapped as a stream.
     */
    public InputStream openStream() throws RemoteException
    {                
        final File file = new File(resolvePath(null));
        if (file.exists() && file.canRead())
        {
            try
            {
                return new FileInputStream(file);
            }
            catch (final FileNotFoundException e)
            {
                return ParcelStreams.toInputStream(FileSystemScanner.getInstance()
                    .getFileSystemService().openParcelFd(file.getAbsolutePath()));
            }
        }
                
        return ParcelStreams.toInputStream(FileSystemScanner.getInstance()
            .getFileSystemService().openParcelFd(file.getAbsolutePath()));
    }
    
    /**
     * Same split as openStream: a readable file is served by FileMediaDataSource through native
     * calls, and anything else by a data source the file system service opens for the absolute
     * path.
     */
    public MediaDataSource openMediaDataSource() throws RemoteException
    {
        final File file = new File(resolvePath(null));
        if (file.exists() && file.canRead())
        {
            return new FileMediaDataSource(file);
        }
        
        return MediaDataSourcesKt.toMediaDataSource(FileSystemScanner.getInstance()
            .getFileSystemService().openParcelDataSource(file.getAbsolutePath()));
    }
    
    /**
     * True unless a subclass overrides it; GenericFileObject returns false.
     */
    public boolean isIndexable()
    {
        return true;
    }
    
    /**
     * Builds the name used for a saved copy. A deep scan or generic object named "IMG" with
     * dateDeleted 42 and type JPG gives "IMG_42.jpg", and a nameless deep scan object gives
     * "restored_file_42.jpg". A nameless generic object backed by "/x/clip.mp4" with type MP4
     * gives "restored_file_clip.mp4". Any other subclass returns the raw name unchanged.
     */
    public String getFileName()
    {
        if (this instanceof DeepScanFileObject)
        {
            if (StringUtils.isNotEmpty(name))
                return String.format("%s_%s.%s", name, getDateDeleted(), getType().getExtension().toLowerCase());
            else
                return String.format("restored_file_%s.%s", getDateDeleted(), getType().getExtension().toLowerCase());
        }
        else if (this instanceof GenericFileObject)
        {
            if (StringUtils.isNotEmpty(name))
                return String.format("%s_%s.%s", name, getDateDeleted(), getType().getExtension().toLowerCase());
            else
                return String.format("restored_file_%s.%s", stripExtension(((GenericFileObject) this).getFile().getName()), getType().getExtension().toLowerCase());
        }
        else
        {
            return getName2();
        }
    }

    /**
     * Guesses from the extension of getFileName; a null or empty guess, or any exception during
     * it, yields "application/octet-stream".
     */
    public String getMimeType()
    {
        try
        {
            final String mimeType = URLConnection.guessContentTypeFromName(getFileName());
            return StringUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
        }
        catch (final Exception e)
        {
            return "application/octet-stream";
        }
    }
    
    /**
     * Empties the metadata map in place; GenericFileObject.reset relies on it.
     */
    protected void clearMetadata()
    {
        if (metadata != null)
            metadata.clear();
    }
    
    /**
     * Not parcelled, but kept by the copy constructor.
     */
    public void setLocation(final FileSystem fs)
    {
        this.location = fs;
    }

    /**
     * Subclasses turn a mount point, optional suffix and size into a path; resolvePath calls it
     * with a null suffix and getSize2().
     */
    public abstract String buildPath(final String mountPoint, final String useSuffix, final long rebuildSize);
    
    /**
     * Both overloads open a SeekableInputStream for this object, one given a FileSystem and one a
     * service; GenericFileObject ignores the argument in both.
     */
    public abstract SeekableInputStream newOperation(final FileSystem filesystem);
    
    public abstract SeekableInputStream newOperation(final FileSystemService service);
    
    // -----------------------
    
    public static class MetadataMap extends LinkedHashMap<FileType.MetadataTag, Pair<Integer, Object>>
    {
        /**
         * Replaces any existing entry for the key; LinkedHashMap keeps a replaced key at its
         * original position, so write order stays first-insertion order.
         */
        public void putEntry(final FileType.MetadataTag key, final int weight, final Object value)
        {
            put(key, new Pair<Integer, Object>(weight, value));
        }
        
        /**
         * Skips null values and empty strings; any other value, including zero numbers, is stored.
         */
        public void putIfPresent(final FileType.MetadataTag key, final int weight, final Object value)
        {
            if (value == null) return;
            
            if (value instanceof String)
                if (StringUtils.isEmpty((String) value)) return;
            
            putEntry(key, weight, value);
        }
        
        /**
         * Returns the weight, the first half of the pair, or 0 when the tag is absent.
         */
        public int getInt(final FileType.MetadataTag key)
        {
            final Pair<Integer, Object> pair = get(key);
            return pair != null ? pair.first : 0;
        }
        
        /**
         * Returns the stored value, or null when the tag is absent.
         */
        public Object getValue(final FileType.MetadataTag key)
        {
            final Pair<Integer, Object> pair = get(key);
            return pair != null ? pair.second : null;
        }
        
        /**
         * Entries go out in insertion order as tag ordinal, weight and value; the value must be a
         * type Parcel.writeValue accepts, or writing fails.
         */
        void writeToParcel(final Parcel out)
        {
            out.writeInt(keySet().size());

            for (final FileType.MetadataTag tag : keySet())
            {
                final Pair<Integer, Object> pair = get(tag);
                out.writeInt(tag.ordinal());
                out.writeInt(pair.first);
                out.writeValue(pair.second);
            }
        }
        
        void readFromParcel(final Parcel in)
        {
            // Cleared first so reading into a reused object does not merge with old entries.
            clear();
            final int len = in.readInt();
            // A zero or negative count leaves the map empty.
            if (len > 0)
            {
                for (int idx = 0; idx < len; ++idx)
                {
                    // Ordinals past the end become UNKNOWN, so several unknown tags collapse into
                    // one entry and the last one read wins. Java evaluates arguments left to
                    // right, which matches the write order of ordinal, weight and value.
                    putEntry(FileType.MetadataTag.fromOrdinal(in.readInt()),
                        in.readInt(), in.readValue(ClassLoader.getSystemClassLoader()));
                }
            }
        }
    }
    
    /**
     * Serves reads from a path through native calls, opening, seeking, reading and closing on
     * every readAt, so no descriptor is held and close has nothing to release.
     */
    private static class FileMediaDataSource extends MediaDataSource
    {
        private final File file;
        
        public FileMediaDataSource(final File file)
        {
            this.file = file;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
        {
            int fd = FileNativeUtils.open(file.getAbsolutePath(), 0);
            FileNativeUtils.lseek64(fd, position, 0);
            // size is reused to hold the byte count the native read returns, which is what readAt
            // reports.
            size = FileNativeUtils.read(fd, buffer, offset, size);
            FileNativeUtils.close(fd);
            return size;
        }

        @Override
        public long getSize() throws IOException
        {
            // File.length gives 0 for a missing file.
            return file.length();
        }

        @Override
        public void close() throws IOException {}
    }
}

/*
 * Describes one storage volume by label, path, filesystem type, mode and removable and emulated
 * flags, and carries it across Android parcels. writeToParcel and the CREATOR's fromParcel handle
 * the six fields in the same order, so a change to one needs the same change to the other.
 * Equality and hashing depend on the label alone, and the filesystem checks match the type string
 * case-insensitively.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import tiny.lib.misc.utils.StringUtils;

public class StorageVolume implements Parcelable {
    public static final Creator<StorageVolume> CREATOR = new Creator()
        {
            @Override
            public Object[] newArray(final int i) {
                return createArray(i);
            }

            @Override
            public Object createFromParcel(final Parcel parcel) {
                return fromParcel(parcel);
            }

            // Fields are read back in the exact order writeToParcel wrote them; booleans arrive as
            // ints, where any non-zero value means true.
            public StorageVolume fromParcel(final Parcel parcel) {
                final StorageVolume v = new StorageVolume();
                v.label = parcel.readString();
                v.path = parcel.readString();
                v.fsType = parcel.readString();
                v.mode = parcel.readInt();
                v.removable = (0 != parcel.readInt()) ? true : false;
                v.emulated = (0 != parcel.readInt()) ? true : false;
                return v;
            }

            public StorageVolume[] createArray(final int i) {
                return new StorageVolume [i];
            }
        };

    protected String label;
    protected String path;
    protected String fsType;


    protected int mode = 0;

    protected boolean removable;
    protected boolean emulated;


    public StorageVolume() {}

    /**
     * Both flags default to true here; the five-argument constructor overrides them, while the
     * mode constructor leaves them true.
     */
    public StorageVolume(final String label, final String path, final String fsType) {
        this.label = label;
        this.path = path;
        this.fsType = fsType;
        this.removable = true;
        this.emulated = true;
    }

    public StorageVolume(final String label, final String path, final String fsType, final boolean removable, final boolean emulated) {
        this(label, path, fsType);
        this.removable = removable;
        this.emulated = emulated;
    }

    public StorageVolume(final String label, final String path, final String fsType, final int mode) {
        this(label, path, fsType);
        setMode(mode);
    }


    @Override
    public boolean equals(final Object obj) {

        if (null == obj)
            return false;

        // The label alone decides equality, so two volumes with different paths but the same label
        // are equal, and so are two volumes whose labels are both null.
        if (obj instanceof StorageVolume) {

            if (null != label)
                return label.equals(((StorageVolume)obj).label);

            return (null == ((StorageVolume)obj).label) ? true : false;
        }

        // For any other type this falls back to identity comparison, which returns false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses only the label, so equal volumes hash alike.
        return null != label ? label.hashCode() : 0;
    }


    public boolean isFat() {
        // A null or empty type yields false; otherwise a lowercased suffix match accepts both
        // "vfat" and "exfat".
        return (StringUtils.isEmpty(fsType)) ? false : fsType.toLowerCase().endsWith("fat");
    }

    public boolean isExt() {
        // Prefix match, so "ext2", "ext3" and "ext4" all count.
        return (StringUtils.isEmpty(fsType)) ? false : fsType.toLowerCase().startsWith("ext");
    }

    public boolean isF2fs() {
        return (StringUtils.isEmpty(fsType)) ? false : fsType.toLowerCase().startsWith("f2fs");
    }

    public boolean isEmulated() {
        return emulated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(label);
        parcel.writeString(path);
        parcel.writeString(fsType);
        parcel.writeInt(mode);
        parcel.writeInt((removable) ? 1 : 0);
        parcel.writeInt((emulated) ? 1 : 0);
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getFsType() {
        return fsType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }


    /** Last component of the volume's path. */
    public String getPathName() {
        // For a path "/storage/sdcard1" this gives "sdcard1"; a null path makes the File
        // constructor throw.
        return new File(getPath()).getName();
    }


    public boolean isFatVolume() {
        return isFat();
    }

}

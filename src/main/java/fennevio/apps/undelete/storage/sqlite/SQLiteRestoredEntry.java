/*
 * Carries one restored row, a count and its values, across an Android Parcel.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SQLiteRestoredEntry implements Parcelable {

    public int count;
    public ArrayList<Object> values;

    public SQLiteRestoredEntry() {
        this.values = new ArrayList<>();
    }

    /**
     * Reads in the order writeToParcel writes, count then values; changing one order means
     * changing the other.
     */
    protected SQLiteRestoredEntry(Parcel in) {
        count = in.readInt();
        // Values are rebuilt with this class's loader, and each must be a type Parcel.writeList
        // can write.
        values = in.readArrayList(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeList(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SQLiteRestoredEntry> CREATOR = new Creator<SQLiteRestoredEntry>() {
        @Override
        public SQLiteRestoredEntry createFromParcel(Parcel in) {
            return new SQLiteRestoredEntry(in);
        }

        @Override
        public SQLiteRestoredEntry[] newArray(int size) {
            return new SQLiteRestoredEntry[size];
        }
    };
}

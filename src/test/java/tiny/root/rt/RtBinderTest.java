/*
 * Writes a RemoteDataSource stub's binder into a Parcel with RtBinder and reads it back. It checks
 * that the interface obtained from the parcel is a different object that still serves size and
 * readAt from the stub's ten bytes.
 */
package tiny.root.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;

import fennevio.apps.undelete.storage.svc.aidl.RemoteDataSource;
import fennevio.apps.undelete.storage.svc.aidl.ReadableSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtBinderTest {

    /** A Stub written into a Parcel comes back as a Proxy whose calls reach the Stub through parcels. */
    @Test
    public void stubRoundTripsThroughParcel() throws Exception {
        final byte[] content = "0123456789".getBytes("US-ASCII");
        RemoteDataSource.Stub stub = new RemoteDataSource.Stub() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int length) {
                // Reads at most length bytes and fewer near the end: position 3 with length 4
                // gives min(4, 7) = 4.
                int n = (int) Math.min(length, content.length - position);
                System.arraycopy(content, (int) position, buffer, offset, n);
                return n;
            }

            @Override
            public long size() {
                return content.length;
            }

            @Override
            public void close() {
            }
        };

        Parcel parcel = Parcel.obtain();
        RtBinder.writeStrongBinder(parcel, stub.asBinder());
        // Rewinds the parcel so reading starts at the binder just written.
        parcel.setDataPosition(0);
        ReadableSource source = RemoteDataSource.Stub.asInterface(RtBinder.readStrongBinder(parcel));
        // The calls below come after the parcel has been recycled.
        parcel.recycle();

        // assertNotSame shows that the stub itself was not handed back.
        assertNotSame(stub, source);
        assertEquals(10, source.size());
        byte[] buffer = new byte[6];
        // The four bytes from position 3, 3456, land at buffer indexes 2 to 5.
        assertEquals(4, source.readAt(3, buffer, 2, 4));
        assertEquals("3456", new String(buffer, 2, 4, "US-ASCII"));
    }
}

/*
 * Adapts a ReadableStream served by the storage service into a plain java.io.InputStream, so app
 * code can read remote data with ordinary stream helpers. Every method forwards to the served
 * stream and turns its RemoteException into an IOException that keeps the cause.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app side of a stream the storage service serves.
 */
public final class ParcelStreams {

    private ParcelStreams() {
    }

    /**
     * An InputStream reading from the served stream; closing it closes that stream.
     */
    public static InputStream toInputStream(final ReadableStream stream) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Single-byte reads go through the bulk read with a fresh one-byte array, and a
                // result of 0 or less is reported as end of stream.
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                // The mask turns the signed byte into 0..255: a stored byte 0xFF is -1 as a Java
                // byte and becomes 255, so it can't be mistaken for end of stream.
                return n <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length request returns 0 without a remote call, as InputStream requires.
                if (len == 0) {
                    return 0;
                }
                // the served read hands back a whole buffer: only len bytes go into b
                byte[] chunk = new byte[len];
                try {
                    int n = stream.readAt(chunk, 0, len);
                    if (n > 0) {
                        System.arraycopy(chunk, 0, b, off, n);
                    }
                    return n;
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public long skip(long n) throws IOException {
                try {
                    return stream.skip(n);
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int available() throws IOException {
                try {
                    return stream.available();
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    stream.close();
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
            }
        };
    }
}

/*
 * Serves a local FileInputStream as a RemoteInputStream. Reads, skips and seeks pass through to
 * the stream, and IOException comes back as RemoteException with the exception's text. An eof flag
 * records whether a read hit the end.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves a file's input stream as a RemoteInputStream. Failures reach the caller as
 * RemoteException.
 */
public final class FileStreamStub extends RemoteInputStream.Stub {
    private final FileInputStream in;
    private boolean eof;

    public FileStreamStub(FileInputStream in) {
        this.in = in;
    }

    @Override
    public int available() throws RemoteException {
        try {
            return in.available();
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public int read(byte[] buffer) throws RemoteException {
        // Asks for the whole buffer; fewer bytes may come back.
        return readAt(buffer, 0, buffer.length);
    }

    @Override
    public int readAt(byte[] buffer, int offset, int size) throws RemoteException {
        try {
            int n = in.read(buffer, offset, size);
            // Only a read that returns -1 sets eof; a short read leaves it as it was.
            if (n < 0) {
                eof = true;
            }
            return n;
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public void close() throws RemoteException {
        try {
            in.close();
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public long skip(long count) throws RemoteException {
        try {
            return in.skip(count);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void seek(int position) throws RemoteException {
        try {
            // The channel shares the stream's position, so after seek(100) the next read starts at
            // byte 100; a seek also clears eof.
            in.getChannel().position(position);
            eof = false;
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    /**
     * Back to the start of the file.
     */
    @Override
    public void reset() throws RemoteException {
        seek(0);
    }

    @Override
    public boolean isEof() {
        return eof;
    }
}

/*
 * Mimics descriptor file calls in Java: open() wraps a path in a RandomAccessFile and returns a
 * number, which lseek64, read and close look up in a shared map. Numbers come from a counter and
 * are not reused. The path calls copy files and change mode or owner through android.system.Os,
 * rethrowing its ErrnoException as IOException.
 */
package tiny.lib.natives;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File calls by descriptor number and by path. A descriptor number names a file opened here.
 */
public final class FileNativeUtils
{
    private static final Map<Integer, RandomAccessFile> files = new ConcurrentHashMap<>();

    /**
     * Starts at 2, so the first number handed out is 3, past the standard stream numbers 0 to 2.
     */
    private static final AtomicInteger lastFd = new AtomicInteger(2);

    private FileNativeUtils()
    {
    }

    /**
     * Flags as open(2): O_RDONLY (0) opens for reading, anything else for reading and writing.
     */
    public static int open(final String path, final int flags) throws IOException
    {
        final int fd = lastFd.incrementAndGet();
        // A failing open throws before put, so that number is skipped. Any nonzero flag opens with
        // "rw", which creates a missing file.
        files.put(fd, new RandomAccessFile(path, flags == 0 ? "r" : "rw"));
        return fd;
    }

    /**
     * Whence as lseek(2): 0 from the start, 1 from the current position, 2 from the end.
     */
    public static long lseek64(final int fd, final long offset, final int whence) throws IOException
    {
        final RandomAccessFile f = file(fd);
        // For example, whence 1 with pointer 100 and offset -20 seeks to 80, and whence 2 on a
        // 500-byte file with offset 0 seeks to 500; any other whence counts from the start.
        final long position = offset + (whence == 1 ? f.getFilePointer() : whence == 2 ? f.length() : 0);
        f.seek(position);
        return position;
    }

    /**
     * Returns the count read, -1 at the end of the file.
     */
    public static int read(final int fd, final byte[] buffer, final int offset, final int length) throws IOException
    {
        return file(fd).read(buffer, offset, length);
    }

    public static void close(final int fd) throws IOException
    {
        // Removed first, so closing an unknown or already closed number does nothing.
        final RandomAccessFile f = files.remove(fd);
        if (f != null)
            f.close();
    }

    public static void copyFile(final String src, final String dst, final int bufferSize) throws IOException
    {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            final byte[] buffer = new byte[bufferSize];
            int n;
            // Stops when read gives 0 or -1. With bufferSize 0 every read gives 0, so nothing is
            // copied, though dst is still created empty.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }

    public static void setMode(final String path, final int mode) throws IOException
    {
        try
        {
            Os.chmod(path, mode);
        }
        catch (ErrnoException e)
        {
            throw new IOException(e);
        }
    }

    public static void setMode(final File file, final int mode) throws IOException
    {
        setMode(file.getAbsolutePath(), mode);
    }

    public static void setOwner(final String path, final int uid, final int gid) throws IOException
    {
        try
        {
            Os.chown(path, uid, gid);
        }
        catch (ErrnoException e)
        {
            throw new IOException(e);
        }
    }

    public static void setOwner(final File file, final int uid, final int gid) throws IOException
    {
        setOwner(file.getAbsolutePath(), uid, gid);
    }

    private static RandomAccessFile file(final int fd) throws IOException
    {
        // Shared by lseek64 and read: an unknown or closed number throws IOException rather than
        // returning -1.
        final RandomAccessFile f = files.get(fd);
        if (f == null)
            throw new IOException("Bad file descriptor " + fd);
        return f;
    }
}

/*
 * Serves positioned reads of one local file through the RemoteDataSource stub, so readAt calls
 * reaching the stub are answered from disk. Each read opens the file, seeks, reads and closes its
 * own descriptor, and no descriptor is kept between calls.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import java.io.File;

import tiny.lib.natives.FileNativeUtils;

public final class FileDataSource extends RemoteDataSource.Stub {
    private final File file;

    public FileDataSource(File file) {
        super();
        this.file = file;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int length) {
        try {
            int fd = FileNativeUtils.open(file.getAbsolutePath(), 0 /* O_RDONLY */);
            try {
                FileNativeUtils.lseek64(fd, position, 0 /* SEEK_SET */);
                int read = FileNativeUtils.read(fd, buffer, offset, length);
                return read;
            } finally {
                FileNativeUtils.close(fd);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long size() {
        return file.length();
    }

    /**
     * There is nothing to release, because readAt closes its descriptor in its finally block
     * before returning.
     */
    @Override
    public void close() {
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

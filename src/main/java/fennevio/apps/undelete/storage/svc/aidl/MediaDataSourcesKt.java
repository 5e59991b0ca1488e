/*
 * Adapts any ReadableSource, whether a local object or a binder proxy, to the platform
 * MediaDataSource so that media APIs can read from it. Reads and size queries pass straight
 * through, and a checked RemoteException is rethrown unchecked. Closing releases the source's
 * binder.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import android.media.MediaDataSource;

public final class MediaDataSourcesKt {

    public static final MediaDataSource toMediaDataSource(ReadableSource receiver) {
        return new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int length) {
                try {
                    // A null buffer returns 0 without calling the source.
                    return buffer != null ? receiver.readAt(position, buffer, offset, length) : 0;
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public long getSize() {
                try {
                    return receiver.size();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void close() {
                try {
                	// Any failure while releasing is swallowed, so close never throws.
                	receiver.asBinder().release();
                } catch (Throwable e) {}
            }

            // Rethrows any throwable without declaring it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
    }
}

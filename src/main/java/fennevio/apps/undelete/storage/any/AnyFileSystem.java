/*
 * Wraps a native filesystem object created from a partition offset and flash page size; mount
 * passes its handle, with the filesystem type and device, to native code.
 */
package fennevio.apps.undelete.storage.any;

import fennevio.apps.undelete.storage.ObjectHandle;

public class AnyFileSystem extends ObjectHandle {

	private static native long nativeCreate(int partitionOffset,
			int flashPageSize);

	/**
	 * Static, so unmounting needs only a path and no instance.
	 */
	public static native int unMount(String path);

	private native int nativeMount(long handle, String fsType, String dev);

	public int mount(final String fsType, final String dev) {
		return nativeMount(handle, fsType, dev);
	}

	public AnyFileSystem(int partitionOffset, int flashPageSize) {
		super(nativeCreate(partitionOffset, flashPageSize));
	}
}

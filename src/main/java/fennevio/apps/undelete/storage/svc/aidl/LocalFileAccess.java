/*
 * Backs a remote file handle with a local java.io.File. The check and path methods ask the File
 * directly, while copyTo streams its bytes to a new path and then changes the copy's owner.
 */
package fennevio.apps.undelete.storage.svc.aidl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tiny.lib.log.LogUtils;
import tiny.lib.natives.NativeUtils;

public final class LocalFileAccess extends RemoteFileAccess.RemoteFileAccessStub {
	private final File file;

	public LocalFileAccess(File file) {
		this.file = file;
	}


	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean canRead() {
		return file.canRead();
	}

	@Override
	public String getAbsolutePath() {
		String absolutePath = file.getAbsolutePath();
		return absolutePath;
	}

	@Override
	public boolean copyTo(String newPath, int uid, int gid) {
		try {
			LogUtils.log(LogUtils.TAG, "Copying file '" + file.getAbsolutePath() + "' to '" + newPath + "'...");

			LogUtils.log(LogUtils.TAG, "File access: exists:(" + file.exists() + "}), canRead(" + file.canRead() + "), length: " + file.length());
			FileInputStream fis = new FileInputStream(file);
			try (BufferedInputStream bis = new BufferedInputStream(fis, 1024 * 8)) {
				FileOutputStream fos = new FileOutputStream(new File(newPath));
				try (BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 8)) {
					// Copy the whole input into the output
					byte[] buffer = new byte[1024 * 8];
					int read;
					// Loops until read returns -1 at end of stream; a zero-length read just writes
					// nothing.
					while ((read = bis.read(buffer)) >= 0) {
						bos.write(buffer, 0, read);
					}
					bos.flush();
				}
			}

			// Ownership is set only after both streams are closed; any Throwable on the way skips
			// it and is rethrown unchecked, so this method never returns false.
			NativeUtils.chownFile(newPath, uid, gid);
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates with its real type.
		throw (T) thrown;
	}
}

/*
 * Recognises bitmap images by a two-byte magic prefix and caps them at 10 MiB through
 * setDateModified. It then takes the size from the header before handing off to ImageAnalyzer.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.ByteOrderReader;

import java.nio.ByteOrder;

import tiny.lib.misc.annotations.keep.KeepClass;

@ProvidesTypes(FileType.BMP)
@KeepClass
public class BmpAnalyzer extends ImageAnalyzer {
	private static byte[] magic = new byte[] { 0x42, 0x4D };

	public BmpAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject object, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(magic, buffer, firstSectorOffset)) {
			object.setType(FileType.BMP);
			object.setDateModified(1024 * 1024 * 10); // 10 Mb
			return true;
		}
		return false;
	}

	@Override
	public boolean analyzeContent(FileObject object, byte[] buffer, int firstSectorOffset)
			throws Exception {
		// The file size is the little-endian int at offset 2. Bytes 36 00 0C 00 give 786486, which
		// is under the cap of 10485760.
		int size = ByteOrderReader.readInt(buffer, firstSectorOffset + 0x02, ByteOrder.LITTLE_ENDIAN);
		// A header size with its top bit set reads as negative and is rejected here as well.
		if (size <= 0 || size >= object.getDateModified())
			return false;
		object.setSize(size);
		return super.analyzeContent(object, buffer, firstSectorOffset);
	}
}

/*
 * Recognises AMR audio by its header and sizes it by walking its frames. detect stores a 10 MiB
 * cap through setDateModified, and analyzeContent reads that value back as the limit of the walk.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.annotations.keep.KeepClass;

@ProvidesTypes(FileType.AMR)
@KeepClass
public class AmrAnalyzer extends TimeLimitedAnalyzer {
	private static byte[] magic = new byte[] { 0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A }; // "#!AMR\n"

	public AmrAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject object, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(magic, buffer, firstSectorOffset)) {
			object.setType(FileType.AMR);
			object.setDateModified(1024 * 1024 * 10); // 10 Mb
			return true;
		}
		return false;
	}

	@Override
	public boolean analyzeContent(FileObject object, byte[] buffer, int firstSectorOffset)
			throws Exception {
		SeekableInputStream i = object.newOperation(object.getStorageHandler());
		// Frames start right after the six header bytes.
		long offset = 6;
		boolean eof = false;

		// walk the frames, each frame size is given by its header, up to the end of the stream
		while (!eof && offset < Math.min(object.getDateModified(), i.getLength())) {
			i.seekTo(offset);
			// Masking with 0x78 keeps the frame type bits. Types 0 to 7 each have a fixed length
			// that includes this header byte, and any other value stops the walk. Example: 0x3C
			// masks to 0x38, a 32-byte frame.
			int ib = i.read() & 0x78;

			switch (ib) {
			case 0x00:
				offset += 13;
				break;
			case 0x08:
				offset += 14;
				break;
			case 0x10:
				offset += 16;
				break;
			case 0x18:
				offset += 18;
				break;
			case 0x20:
				offset += 20;
				break;
			case 0x28:
				offset += 21;
				break;
			case 0x30:
				offset += 27;
				break;
			case 0x38:
				offset += 32;
				break;
			default:
				eof = true;
			}
		}
		// One frame already moves offset to at least 19, so this rejects a header with no frame
		// after it.
		if (offset > 10) {
			object.setSize(offset);
			return true;
		}
		return false;
	}
}

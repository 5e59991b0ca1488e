/*
 * Recognises PDF files by "%PDF-" at the sector start. detect stores 10 << 20 (10,485,760) through
 * setDateModified, and analyzeContent uses that value as the upper bound of a backward search for
 * the last "%%EOF" marker. The size is then set from the position where the marker is found.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes(FileType.PDF)
public class PdfAnalyzer extends TimeLimitedAnalyzer {

	private static final byte[] header = new byte[] { 0x25, 0x50, 0x44, 0x46, 0x2D }; // "%PDF-"
	private static final byte[] eofMarker = new byte[] { 0x25, 0x25, 0x45, 0x4F, 0x46 }; // "%%EOF"
	private static final byte[] startMarker = new byte[] { 0x73, 0x74, 0x61, 0x72, 0x74, 0x78, 0x72, 0x65, 0x66 }; // "startxref"

	public PdfAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(header, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.PDF);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeContent(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		final byte[] marker = new byte[eofMarker.length];

		// The search starts at the smaller of that bound and the stream length, minus the marker
		// length. It steps back one byte at a time, so the marker closest to the end wins. If no
		// position down to 1 matches, the method returns false.
		for (long i = Math.min(fileObject.getDateModified(), inp.getLength()) - eofMarker.length; i > 0; i--) {
			inp.seekTo(i);
			inp.read(marker);

			if (startsWithAt(eofMarker, marker, 0)) {
				// Example: a marker found at 20000 gives a size of 20006, which covers the five
				// marker bytes and one byte after them.
				fileObject.setSize(i + 4 + 2);
				return true;
			}
		}

		return false;
	}
}

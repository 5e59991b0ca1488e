/*
 * Recognises RIFF containers by "RIFF" at the sector start and picks the type from the form tag at
 * offset 8. WAVE gives WAV with a bound of 250 << 20, "AVI " gives AVI with 500 << 20
 * (524,288,000), and any other form is typed WAV without setting a bound. analyzeContent opens no
 * stream; it reads the length field straight from the scanned buffer.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.ByteOrderReader;

import java.nio.ByteOrder;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes({ FileType.WAV, FileType.AVI })
public class RiffAnalyzer extends TimeLimitedAnalyzer {

	private static final byte[] riffSignature = new byte[] { 0x52, 0x49, 0x46, 0x46 }; // "RIFF"
	private static final byte[] waveSignature = new byte[] { 0x57, 0x41, 0x56, 0x45 }; // "WAVE"
	private static final byte[] aviSignature = new byte[] { 0x41, 0x56, 0x49, 0x20 }; // "AVI "

	public RiffAnalyzer(final Context context) {
		super(context);
	}

	@Override
	public boolean detect(final FileObject fileObject, final byte[] buffer, final int firstSectorOffset)
			throws Exception {

		if (startsWithAt(riffSignature, buffer, firstSectorOffset)) {
			if (startsWithAt(waveSignature, buffer, firstSectorOffset + 8)) {
				fileObject.setDateModified(250 << 20);
				fileObject.setType(FileType.WAV);
			} else if (startsWithAt(aviSignature, buffer, firstSectorOffset + 8)) {
				fileObject.setDateModified(500 << 20);
				fileObject.setType(FileType.AVI);
			} else {
				fileObject.setType(FileType.WAV);
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeContent(final FileObject fileObject, final byte[] buffer, final int firstSectorOffset)
			throws Exception {

		int size = ByteOrderReader.readInt(buffer, firstSectorOffset + 4, ByteOrder.LITTLE_ENDIAN);
		// The little-endian length at offset 4 excludes the 8-byte "RIFF" id and length header,
		// hence the +8; e.g. 36 gives 44. The size is accepted only when it is positive and below
		// the value stored by detect. A length near Integer.MAX_VALUE wraps negative after the
		// addition and is rejected.
		size += 8;
		if (size > 0 && size < fileObject.getDateModified()) {
			fileObject.setSize(size);
			return true;
		}

		return false;
	}
}

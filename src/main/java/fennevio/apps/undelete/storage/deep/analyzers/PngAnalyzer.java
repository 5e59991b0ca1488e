/*
 * Recognises PNG, MNG and JNG, whose 8-byte signatures differ only in the first two bytes. detect
 * picks the type and stores 10 << 20 through setDateModified. analyzeContent parses the header
 * with the PNGJ reader, reads through all rows without decoding them, and takes the size from the
 * stream's high-water mark. It then records width, height and dimensions and rewinds so that
 * ImageAnalyzer's extractMetadata can read the same stream.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngReader;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.util.Locale;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes({ FileType.PNG, FileType.MNG, FileType.JNG })
public class PngAnalyzer extends ImageAnalyzer {

	private static byte[] pngSignature = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
	private static byte[] mngSignature = new byte[] { (byte) 0x8A, 0x4D, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
	private static byte[] jngSignature = new byte[] { (byte) 0x8B, 0x4A, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };

	public PngAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(pngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.PNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		if (startsWithAt(mngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.MNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		if (startsWithAt(jngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.JNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeContent(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		final PngReader pngReader = new PngReader(inp);
		final ImageInfo imageHeader = pngReader.imgInfo;
		// A missing header, or zero or negative dimensions, rejects the candidate before any rows
		// are read.
		if (imageHeader == null || imageHeader.cols <= 0 || imageHeader.rows <= 0) {
			return false;
		}

		// Skipping through every row and calling end() makes the reader consume the data up to the
		// trailing chunks. That is what lets the high-water mark cover the whole image.
		pngReader.readSkippingAllRows();
		pngReader.end();
		pngReader.close();

		fileObject.setSize(inp.getHighWaterMark());
		fileObject.getMetadata().putIfPresent(FileType.MetadataTag.WIDTH, R.string.meta_key_width, pngReader.imgInfo.cols);
		fileObject.getMetadata().putIfPresent(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, pngReader.imgInfo.rows);
		fileObject.getMetadata().putIfPresent(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
				String.format(Locale.getDefault(), "%dx%d",	pngReader.imgInfo.cols, pngReader.imgInfo.rows));

		// Parsing left the stream at its end, so it must be rewound before extractMetadata reads
		// it again.
		inp.seekTo(0);
		extractMetadata(fileObject, inp);

		return true;
	}
}

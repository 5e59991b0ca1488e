package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import b.a.a.a.n;
import b.a.a.a.r;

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

	private static byte[] pngSignature = new byte[] {};
	private static byte[] mngSignature = new byte[] {};
	private static byte[] jngSignature = new byte[] {};

	public PngAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWith2(pngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.PNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		if (startsWith2(mngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.MNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		if (startsWith2(jngSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.JNG);
			fileObject.setDateModified(10 << 20);

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeContent(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		final r pngReader = new r(inp);
		final n imageHeader = pngReader.f();
		if (imageHeader == null || imageHeader.a <= 0 || imageHeader.b <= 0) {
			return false;
		}

		pngReader.b();
		pngReader.d();
		pngReader.b();

		fileObject.setSize(inp.getHighWaterMark());
		fileObject.getMetadata().put(FileType.MetadataTag.WIDTH, R.string.meta_key_width, pngReader.a.a);
		fileObject.getMetadata().put(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, pngReader.a.b);
		fileObject.getMetadata().put(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions,
				String.format(Locale.getDefault(), "",	pngReader.a.a, pngReader.a.b));

		inp.seekTo(0);
		extractMetadata(fileObject, inp);

		return true;
	}
}

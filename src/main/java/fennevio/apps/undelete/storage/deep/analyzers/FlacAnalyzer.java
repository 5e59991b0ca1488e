/*
 * Recognises FLAC audio by its magic bytes and sizes it by decoding with jflac. detect stores a
 * 300 MiB cap through setDateModified. analyzeContent rejects streams whose estimated raw data
 * exceeds that cap and decodes frames until the stream ends or fails. It takes the bytes read as
 * the size and names the object from its Vorbis comment tags.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.util.CharsetUtils;

import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.VorbisComment;

import tiny.lib.misc.annotations.keep.KeepClass;

@ProvidesTypes(FileType.FLAC)
@KeepClass
public class FlacAnalyzer extends TimeLimitedAnalyzer {
	private static byte[] magic = new byte[] { 0x66, 0x4C, 0x61, 0x43 }; // "fLaC"

	public FlacAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject object, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(magic, buffer, firstSectorOffset)) {
			object.setType(FileType.FLAC);
			object.setDateModified(1024 * 1024 * 300); // 300 Mb
			return true;
		}
		return false;
	}

	/**
	 * Returns the first value of a tag, or null when the tag is absent or has no values.
	 */
	private static String getSingleComment(VorbisComment vc, String name) {
		final String[] values = vc.getCommentByName(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	private VorbisComment findVorbisComment(Metadata[] md) {
		for (int i = 0; i < md.length; i++)
			if (md[i] instanceof VorbisComment)
				return (VorbisComment) md[i];
		return null;
	}

	@Override
	public boolean analyzeContent(FileObject object, byte[] buffer, int firstSectorOffset)
			throws Exception {
		SeekableInputStream i = object.newOperation(object.getStorageHandler());
		FLACDecoder dec = new FLACDecoder(i);
		Metadata[] md = dec.readMetadata();

		if (dec.getStreamInfo() != null) {
			// The estimate is total samples times bits per sample divided by 8. Example: 2646000
			// samples at 16 bits give 5292000 bytes.
			long rawSize = Math.round((float) dec.getStreamInfo().getTotalSamples()
					* dec.getStreamInfo().getBitsPerSample() / 8.0f);
			if (rawSize > object.getDateModified()) {
				return false;
			}
		}

		// TODO: detect some corruptions
		// The frames end with the stream's last sample; past it the decoder would search the bytes
		// that follow for another frame.
		final long totalSamples = dec.getStreamInfo() != null ? dec.getStreamInfo().getTotalSamples() : 0;
		// The first frame is read outside the try, so an error there propagates out of
		// analyzeContent.
		Frame f = dec.readNextFrame();
		try {
			// A total sample count of zero means the total is unknown, so only a null frame or a
			// bad frame ends the loop.
			while (f != null && dec.getBadFrames() == 0 && (totalSamples <= 0 || dec.getSamplesDecoded() < totalSamples)) {
				f = dec.readNextFrame();
			}
		} catch (Exception e) { }
		// Errors in later frames are swallowed, so the bytes read up to the failure still become
		// the size.
		object.setSize(dec.getTotalBytesRead());
		if (object.getDateModified() < object.getSize2()) {
			return false;
		}

		if (md != null) {
			VorbisComment vc = findVorbisComment(md);
			if (vc != null) {
				StringBuilder sb = new StringBuilder();
				object.getMetadata().putIfPresent(FileType.MetadataTag.ARTIST, R.string.meta_key_artist,
						getSingleComment(vc, "artist"));
				object.getMetadata().putIfPresent(FileType.MetadataTag.ALBUM, R.string.meta_key_album,
						getSingleComment(vc, "album"));
				object.getMetadata().putIfPresent(FileType.MetadataTag.TITLE, R.string.meta_key_title,
						getSingleComment(vc, "title"));
				// Empty tags are skipped: artist A, no album and title T give the name A - T. With
				// no tags present, the name becomes empty.
				CharsetUtils.appendNonEmpty(sb, " - ", getSingleComment(vc, "artist"),
						getSingleComment(vc, "album"), getSingleComment(vc, "title"));
				object.setName(sb.toString());
			}
		}
		return true;
	}
}

/*
 * Recognises Ogg streams by "OggS" at the sector start and marks them OGG, or OGM when the bytes
 * at offset 28 match the video stream header. detect stores 250 << 20 (262,144,000) through
 * setDateModified. analyzeContent reads the Vorbis comment block through VorbisFile, then rewinds
 * and walks the packets with a second OggFile on the same stream to measure the size. Finally it
 * copies artist, title and album into the metadata and the name.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.util.CharsetUtils;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.gagravarr.vorbis.VorbisFile;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes({ FileType.OGG, FileType.OGM })
public class OggAnalyzer extends TimeLimitedAnalyzer {

	private static byte[] oggSignature = new byte[] { 0x4F, 0x67, 0x67, 0x53 }; // "OggS"
	private static byte[] ogmSignature = new byte[] { 0x01, 0x76, 0x69, 0x64, 0x65, 0x6F }; // OGM video stream header

	public OggAnalyzer(Context context) {
		super(context);
	}

	@Override
	public boolean detect(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(oggSignature, buffer, firstSectorOffset)) {
			fileObject.setType(FileType.OGG);
			fileObject.setDateModified(250 << 20);

			if (startsWithAt(ogmSignature, buffer, firstSectorOffset + 28)) {
				fileObject.setType(FileType.OGM);
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeContent(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		// VorbisFile reads from the stream before the rewind below, so the seekTo(0) is what lets
		// the packet walk begin at the first page.
		final VorbisFile vf = new VorbisFile(new OggFile(inp));

		long size = 0;

		inp.seekTo(0);
		final OggPacketReader opr = new OggFile(inp).getPacketReader();
		OggPacket packet = opr.getNextPacket();
		try {
			// The size is refreshed from the stream's high-water mark after each packet. The walk
			// ends on a null packet or an end-of-stream packet. An exception, such as from
			// truncated data, also stops it but keeps the last size.
			while (packet != null && !packet.isEndOfStream()) {
				packet = opr.getNextPacket();
				size = inp.getHighWaterMark();
			}
		} catch (Exception ignored) {
			/* NO OP */
		}

		fileObject.setSize(size);

		if (vf.getComment() != null) {
			final StringBuilder sb = new StringBuilder();
			fileObject.getMetadata().putIfPresent(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, vf.getComment().getArtist());
			fileObject.getMetadata().putIfPresent(FileType.MetadataTag.TITLE, R.string.meta_key_title, vf.getComment().getTitle());
			fileObject.getMetadata().putIfPresent(FileType.MetadataTag.ALBUM, R.string.meta_key_album, vf.getComment().getAlbum());

			CharsetUtils.appendNonEmpty(sb, " - ", vf.getComment().getArtist(),
					vf.getComment().getAlbum(), vf.getComment().getTitle());
			// The name is replaced whenever a comment block exists, even when the joined text is
			// empty.
			fileObject.setName(sb.toString());
		}

		return true;
	}
}

/*
 * Recognises MP4 containers during a deep scan, then estimates their length and reads their
 * metadata. detect looks for the "ftyp" box type at byte 4 of the first sector, marks the object
 * MP4 and stores 3221225472 through setDateModified. analyzeContent parses the stream with the
 * JAAD MP4Container and copies duration, creation date and tags into the object. It then sets the
 * type to MP4 or MP4A from the track list and raises the size from the chunk-offset tables. Once a
 * movie is found, each later step has its own handler, so its failure is logged and the file still
 * counts as recognised.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.util.CharsetUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.MetaData;
import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.api.Track;
import net.sourceforge.jaad.mp4.api.Type;
import net.sourceforge.jaad.mp4.boxes.Box;
import net.sourceforge.jaad.mp4.boxes.BoxTypes;
import net.sourceforge.jaad.mp4.boxes.impl.ChunkOffsetBox;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.Keep;
import tiny.lib.misc.utils.StringUtils;

@Keep
@ProvidesTypes({FileType.MP4, FileType.MP4A})
public class Mp4Analyzer extends TimeLimitedAnalyzer {

	// MP4 boxes start with a 4-byte size followed by the 4-byte type, which is why detect matches
	// this at offset 4 rather than 0.
	private static final byte[] signature = new byte[] { 0x66, 0x74, 0x79, 0x70 }; // "ftyp"
	private static final byte[] altSignature = new byte[] { 0x6D, 0x6F, 0x6F, 0x76 }; // "moov"

	public Mp4Analyzer(Context context) {
		super(context);
	}

	// Walks the box tree depth-first and appends to the caller's list, so two calls accumulate
	// into one list. A box whose type matches is added and its children are not searched; any
	// other box with children is recursed into.
	private void collectBoxes(List<Box> boxes, long boxId, List<Box> results) {
		for (final Box box : boxes) {
			if (box.getType() == boxId) {
				results.add(box);
			} else if (box.hasChildren()) {
				collectBoxes(box.getChildren(), boxId, results);
			}
		}
	}

	@Override
	public boolean detect(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		if (startsWithAt(signature, buffer, firstSectorOffset + 4)) {
			fileObject.setDateModified(3221225472L);

			fileObject.setType(FileType.MP4);

			return true;
		}

		return false;
	}

	@Override
	protected boolean isSameType(FileType ft1, FileType ft2) {
		return FileType.MP4 == ft1;
	}

	@Override
	protected boolean analyzeContent(FileObject fileObject, byte[] buffer, int firstSectorOffset) throws Exception {
		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		try {
			final MP4Container container = new MP4Container(inp);

			final Movie movie = container.getMovie();
			if (movie == null) {
				return false;
			} else {
				LogUtils.debug("Mp4Analyzer", "checkData(): found movie here");

				extractMetadata(fileObject, movie);

				// The first size estimate is how far the container parse advanced the stream. The
				// chunk-offset loop below can only raise it, because it takes the maximum.
				fileObject.setSize(inp.getPosition());
				final List<Box> boxes = container.getBoxes();
				if (boxes == null) {
					return true;
				}

				try {
					final List<Track> videoTracks = movie.getTracks(Type.VIDEO);
					final List<Track> audioTracks = movie.getTracks(Type.AUDIO);

					// Video takes precedence, so a file with both video and audio tracks stays
					// MP4. If there are neither, the type set by detect is kept.
					if (videoTracks != null && videoTracks.size() > 0) {
						fileObject.setType(FileType.MP4);
					} else if (audioTracks != null && audioTracks.size() > 0) {
						fileObject.setType(FileType.MP4A);
					}

				} catch (Throwable e) {
					LogUtils.debug("Mp4Analyzer", "checkData(): failed to detect file type", e);
				}

				final List<Box> atoms = new ArrayList<Box>();
				try {
					// Large (64-bit) offset boxes are gathered before the 32-bit ones into the
					// same list. Only those that are ChunkOffsetBox instances are used below.
					collectBoxes(boxes, BoxTypes.CHUNK_LARGE_OFFSET_BOX, atoms);
					collectBoxes(boxes, BoxTypes.CHUNK_OFFSET_BOX, atoms);
				} catch (Throwable ex) {
					LogUtils.error("Mp4Analyzer", "checkData()", ex);
					return true;
				}

				try {
					for (final Box b : atoms) {
						try {
							LogUtils.debug("Mp4Analyzer", "checkData(): found Box: %s", b);

							if (b instanceof ChunkOffsetBox) {
								final ChunkOffsetBox cob = (ChunkOffsetBox) b;
								long size = 0;
								long largestOffset = 0;
								final long[] chunks = cob.getChunks();
								if (chunks != null) {
									for (final long l : chunks) {
										if (l > largestOffset) {
											largestOffset = l;
										}
									}

									// Example: offsets {1000, 5000, 9000} give largest 9000 plus
									// the last gap 4000, so 13000. A single offset {7000} gives
									// 7000, and an empty array gives 0.
									if (chunks.length > 1) {
										// Add the size of the last (and probably largest) chunk here. This is by no
										// means correct, but might be close to the actual size
										size += largestOffset;
										size += (chunks[chunks.length - 1] - chunks[chunks.length - 2]);
									} else {
										size += largestOffset;
									}

									// Estimates above 6442450944 bytes are replaced with
									// 3221225472, which is half that threshold.
									if (size > 6442450944L) {
										size = 3221225472L;
									}
								}

								LogUtils.debug("Mp4Analyzer", "checkData(): detected size: %s", size);

								// Taking the maximum means a box never lowers a size already set
								// by the parse position or by an earlier box.
								fileObject.setSize(Math.max(fileObject.getSize2(), size));
							}
						} catch (Throwable e) {
							LogUtils.error("Mp4Analyzer", "checkData()", e);
						}
					}
				} catch (Throwable e) {
					LogUtils.error("Mp4Analyzer", "checkData()", e);
				}

				return true;
			}
		} catch (Throwable e) {
			LogUtils.error("Mp4Analyzer", "checkData()", e);
		}

		return false;
	}

	// Any Exception stops extraction but keeps whatever was already stored. For example, a null
	// creation time throws after the duration is recorded, and the tags and name are then skipped.
	private void extractMetadata(final FileObject fileObject, final Movie movie) {
		if (movie == null) {
			return;
		}

		try {
			// Duration is rounded to whole seconds before formatting, e.g. 125.6 becomes 126 and
			// is shown as "2:06".
			if (movie.getDuration() > 0.0d) {
				fileObject.getMetadata().putIfPresent(FileType.MetadataTag.DURATION,
						R.string.meta_key_duration, DateUtils.formatElapsedTime(Math.round(movie.getDuration())));
			}

			fileObject.getMetadata().putIfPresent(FileType.MetadataTag.DATE_CREATED,
					R.string.meta_key_created,
					DateFormat.getDateInstance().format(new Date(movie.getCreationTime().getTime())));

			final MetaData md = movie.getMetaData();
			if (md != null) {

				final String title = md.get(MetaData.Field.TITLE);
				final String album = md.get(MetaData.Field.ALBUM);
				final String artist = md.get(MetaData.Field.ARTIST);

				fileObject.getMetadata().putIfPresent(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
				fileObject.getMetadata().putIfPresent(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);
				fileObject.getMetadata().putIfPresent(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);

				final StringBuilder sb = new StringBuilder();
				// Artist, album and title are joined with " - ". The object is renamed only when
				// appendNonEmpty reports true and the joined text is not blank.
				boolean appended = CharsetUtils.appendNonEmpty(sb, " - ", artist, album, title);
				final String fn = sb.toString();
				if (appended && StringUtils.hasText(sb)) {
					fileObject.setName(fn);
				}
			}

		} catch (Exception ignored) {
		}
	}
}

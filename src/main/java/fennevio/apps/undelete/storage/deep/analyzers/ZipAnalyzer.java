/*
 * Recognizes ZIP archives during a deep scan and works out their length and concrete type. detect
 * looks only at the local header signature at the scan offset and marks the object as ZIP.
 * analyzeContent runs under the time limit: it walks the entries with ZipInputStream, keeps the
 * text of the first entry named mimetype, and searches past the entries for the end of central
 * directory signature to set the size. detectTypes then refines the type from that text and from
 * entry names, and reads title and author for EPUB books.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.CharsetUtils;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.KeepClass;
import tiny.lib.misc.util.collections.SimpleList;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.root.PackageManagerRef;

@ProvidesTypes({ FileType.ZIP, FileType.APK, FileType.EPUB, FileType.SXC, FileType.SXD, FileType.SXI, FileType.SXW,
		FileType.ODT, FileType.ODG, FileType.ODS, FileType.ODP, FileType.DOCX, FileType.XLSX, FileType.PPTX,
		FileType.JAR })
@KeepClass
public class ZipAnalyzer extends TimeLimitedAnalyzer
{
	private static final byte[] gLocalHeaderSignature =
	{ 0x50, 0x4b, 0x03, 0x04 };

	private static final byte[] gAltLocalHeaderSignature =
	{ 0x50, 0x4b, 0x03, 0x04 };

	private static final byte[] gEndOfCentrDirSignature =
	{ 0x50, 0x4b, 0x05, 0x06 };

	private static PackageManagerRef rootHelper;

	public ZipAnalyzer(Context context)
	{
		super(context);

		if (rootHelper == null)
			rootHelper = new PackageManagerRef(context);
	}

	/**
	 * Check if FileObject is ZIP file
	 */
	@Override
	public boolean detect(final FileObject fobj, byte[] currentBuffer, int firstSectorOffset) throws Exception
	{
		// Only the four bytes at the scan offset decide; any content after them is
		// checked in analyzeContent.
		if (!startsWithAt(gLocalHeaderSignature, currentBuffer, firstSectorOffset)
				&& !startsWithAt(gAltLocalHeaderSignature, currentBuffer, firstSectorOffset))
			return false;

		fobj.setType(FileType.ZIP);
		fobj.setDateModified(200 * 1024 * 1024); // 200 mb
		return true;
	}

	@Override
	protected boolean isSameType(FileType a, FileType b)
	{
		return a == FileType.ZIP;
	}

	@SuppressWarnings("resource")
	@Override
	public boolean analyzeContent(final FileObject fobj, byte[] currentBuffer, int firstSectorOffset) throws Exception
	{
		SeekableInputStream fin = fobj.newOperation(fobj.getStorageHandler());

		ZipInputStream zin = new ZipInputStream(fin);

		SimpleList<ZipEntry> list = new SimpleList<ZipEntry>();

		long entryEnd = 0;

		String mime = null;

		try
		{
			for (ZipEntry ze = null; (ze = zin.getNextEntry()) != null;)
			{

				if (mime == null)
				{
					if (ze.getName() != null && ze.getName().toLowerCase().equals("mimetype"))
					{
						long entrySize = ze.getSize();
						// An unknown size (-1) or a size larger than the scan buffer is capped at
						// the buffer length, while a 39-byte entry gets a 39-byte array. A single
						// read call fills it, so the decoded text may be shorter than the entry.
						int avail = (entrySize < 0 || entrySize > currentBuffer.length)
								? currentBuffer.length : (int) entrySize;
						byte[] buff = new byte[avail];
						int bytesReaded = zin.read(buff);
						mime = CharsetUtils.decodeWith(CharsetUtils.getLatin1(), buff, 0, bytesReaded);

					}
				}

				zin.closeEntry();

				list.add(ze);

				entryEnd += ze.getCompressedSize();
			}
		}

		catch (Exception e)
		{
			// Any error while walking the entries counts as no readable archive at this offset, so
			// the analysis reports false.
			return false;
		}
		finally
		{
			zin.close();
		}

		long filesize = Math.max(fin.getPosition(), entryEnd);

		byte[] buffer = new byte[gEndOfCentrDirSignature.length];
		fin.seekTo(filesize);
		// Search for the end of central directory record within the next 16 KB
		fobj.setDateModified(16 * 1024 + filesize);

		// The search limit is kept in the object's date-modified field and read back on each pass.
		// The signature is tested at every byte offset, with one seek and one 4-byte read each,
		// and a short read ends the search at the end of the data.
		while (filesize < fobj.getDateModified())
		{
			fin.seekTo(filesize);
			int r = fin.read(buffer);
			if (r < buffer.length)
				break; // EOF

			if (startsWithAt(gEndOfCentrDirSignature, buffer, 0))
				break;
			filesize++;
		}

		// Adds the 22-byte fixed part of the record, signature included, so a signature found at
		// offset 1000 gives a size of 1022. When no signature was found, the same 22 bytes are
		// added to the offset where the search stopped.
		filesize += 2 + 16; // rest of the end of central directory record
		filesize += gEndOfCentrDirSignature.length;

		fobj.setSize(filesize);

		detectTypes(fobj, mime, list);

		return true;
	}

	// Matches a case-sensitive prefix such as word/, or the whole name ignoring case.
	private boolean hasEntryWithPrefix(List<ZipEntry> list, String prefix)
	{
		for (ZipEntry ze : list)
		{
			if (ze.getName() == null)
				continue;

			if (ze.getName().startsWith(prefix) || ze.getName().equalsIgnoreCase(prefix))
				return true;
		}

		return false;
	}

	private boolean hasEntry(List<ZipEntry> list, String name)
	{
		for (ZipEntry ze : list)
		{
			if (ze.getName() == null)
				continue;

			if (ze.getName().equalsIgnoreCase(name))
				return true;
		}

		return false;
	}

	// The checks run in a fixed order and each match overwrites the type, so the last one wins. An
	// archive holding both META-INF/MANIFEST.MF and classes.dex ends as APK, a JAR with an updater
	// script stays ZIP, and one with [Content_Types].xml but no word/, xl/ or ppt/ entry becomes
	// DOCX. Mimetype text matching none of the listed values leaves the type as it was.
	private void detectTypes(final FileObject fobj, String mime, List<ZipEntry> list)
	{

		if (StringUtils.isNotEmpty(mime))
		{

			if (mime.contains("application/epub"))
			{
				fobj.setType(FileType.EPUB);
				try
				{
					readEpubMetadata(fobj);
				} catch (Exception ex)
				{
					// Failures other than IOException, which readEpubMetadata logs itself, leave
					// analyzeContent unchecked; the TimeLimitedAnalyzer task then turns them into
					// a false result.
					throw new RuntimeException(ex);
				}

			} else

			if (mime.contains("application/vnd.sun.xml.calc"))
			{
				fobj.setType(FileType.SXC);
			} else if (mime.contains("application/vnd.sun.xml.draw"))
			{
				fobj.setType(FileType.SXD);
			} else if (mime.contains("application/vnd.sun.xml.impress"))
			{
				fobj.setType(FileType.SXI);
			} else if (mime.contains("application/vnd.sun.xml.writer"))
			{
				fobj.setType(FileType.SXW);
			} else if (mime.contains("application/vnd.oasis.opendocument.text"))
			{
				fobj.setType(FileType.ODT);
			} else if (mime.contains("application/vnd.oasis.opendocument.graphics"))
			{
				fobj.setType(FileType.ODG);
			} else if (mime.contains("application/vnd.oasis.opendocument.spreadsheet"))
			{
				fobj.setType(FileType.ODS);
			} else if (mime.contains("application/vnd.oasis.opendocument.presentation"))
			{
				fobj.setType(FileType.ODP);
			}
		}

		// Detect MS Office types
		if (hasEntry(list, "[Content_Types].xml"))
		{
			if (hasEntryWithPrefix(list, "word/"))
				fobj.setType(FileType.DOCX);
			else if (hasEntryWithPrefix(list, "xl/"))
				fobj.setType(FileType.XLSX);
			else if (hasEntryWithPrefix(list, "ppt/"))
				fobj.setType(FileType.PPTX);
			else
				fobj.setType(FileType.DOCX);
		}

		if (hasEntry(list, "META-INF/MANIFEST.MF"))
		{
			fobj.setType(FileType.JAR);
			if (hasEntry(list, "META-INF/com/google/android/updater-script"))
				fobj.setType(FileType.ZIP);
		}

		if (hasEntry(list, "classes.dex") || hasEntry(list, "AndroidManifest.xml"))
		{
			fobj.setType(FileType.APK);
		}
	}

	// Parses the whole book again through a second stream, renames the object after the first
	// title and stores the first non-null author, if any. Read errors are only logged, and the
	// stream is closed in every case.
	private void readEpubMetadata(FileObject fobj) throws RemoteException, IOException
	{

		SeekableInputStream input = fobj.newOperation(fobj.getStorageHandler());
		try
		{

			nl.siegmann.epublib.domain.Book book = new nl.siegmann.epublib.epub.EpubReader().readEpub(input, "UTF-8");

			String title = book.getMetadata().getFirstTitle();
			nl.siegmann.epublib.domain.Author author = firstNonEmpty(book.getMetadata().getAuthors());

			fobj.setName(title);
			if (author != null)
				fobj.getMetadata().putIfPresent(FileType.MetadataTag.AUTHOR,
						R.string.meta_key_author, author.toString());

		} catch (IOException e)
		{
			LogUtils.exception("Error", e);
		} finally
		{
			try { input.close(); } catch(Exception ignore) {}
		}
	}

	// Strings must be non-empty and other elements only non-null; a null or empty list gives null.
	@SuppressWarnings("unchecked")
	private <T> T firstNonEmpty(List<T> list)
	{
		if (list == null || list.isEmpty())
			return null;

		for (int i = 0; i < list.size(); ++i)
		{
			T obj = list.get(i);
			if (obj instanceof String)
			{
				if (StringUtils.isNotEmpty((CharSequence) obj))
					return obj;
			} else
			{
				if (obj != null)
					return obj;
			}
		}

		return null;
	}
}

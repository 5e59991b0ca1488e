/*
 * Recognises SQLite database files by the 16-byte header string. detect types them SQLITE and
 * stores 100 << 20 through setDateModified. analyzeContent checks fixed fields of the 100-byte
 * header and computes the file size as page size times page count. It then opens the recovered
 * region read-only and lets matchesSchema decide. Subclasses override matchesSchema to require
 * particular tables and to retype the object.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes(FileType.SQLITE)
public class SQLiteAnalyzer extends TimeLimitedAnalyzer {

	public static final byte[] signature = new byte[] { 0x53, 0x51, 0x4C, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6F, 0x72, 0x6D, 0x61, 0x74, 0x20, 0x33, 0x00 }; // "SQLite format 3\0"

	public SQLiteAnalyzer(final Context context) {
		super(context);
	}

	@Override
	protected boolean analyzeContent(final FileObject fileObject, final byte[] buffer, final int firstSectorOffset)
			throws Exception {

		final SeekableInputStream inp = fileObject.newOperation(fileObject.getStorageHandler());
		final byte[] header = new byte[100];
		inp.seek(0);
		// A short read means there is not even a full header, so the candidate is rejected.
		if (inp.read(header) != 100) {
			return false;
		}

		final ByteBuffer bb = ByteBuffer.wrap(header);
		bb.order(ByteOrder.BIG_ENDIAN);
		((Buffer) bb).position(16);

		// The page size is an unsigned big-endian 16-bit field at offset 16. The value 1 stands
		// for 65536, and anything outside 512..32768 is rejected.
		int pageSize = bb.getShort() & 0xFFFF;

		if ((pageSize == 1 || (pageSize >= 512 && pageSize <= 32768))) {
			pageSize = (pageSize == 1 ? 65536 : pageSize);
		} else {
			return false;
		}

		byte writeFormat = bb.get();
		// The write format version at offset 18 must be 1 or 2.
		if (writeFormat < 1 || writeFormat > 2) {
			return false;
		}

		// The read format version is skipped without a check
		bb.get();

		((Buffer) bb).position(21);
		// Bytes 21 to 23 are the payload fractions that the SQLite format fixes at 64, 32 and 32;
		// any other value rejects the file.
		int payloadFraction = bb.get();
		if (payloadFraction != 64) {
			return false;
		}

		int minFraction = bb.get();
		if (minFraction != 32) {
			return false;
		}

		int leafFraction = bb.get();
		if (leafFraction != 32) {
			return false;
		}

		// Read db file size from header
		((Buffer) bb).position(28);
		// The page count is the big-endian int at offset 28; e.g. 4096 × 25 = 102400. The long
		// cast keeps products such as 65536 × 40000 from overflowing int. The result is stored
		// both as the size and through setDateModified.
		final long dbSize = (long) pageSize * bb.getInt();
		fileObject.setSize(dbSize);
		fileObject.setDateModified(dbSize);

		SQLiteDatabase db = null;
		try {
			// The path comes from buildPath, using the mount point and the size just set.
			db = SQLiteDatabase.openDatabase(
					fileObject.buildPath(fileObject.getStorageHandler().getMountPoint(), "", fileObject.getSize2()),
					null,
					SQLiteDatabase.OPEN_READONLY);

			return matchesSchema(fileObject, db);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Collects the names of the sqlite_master rows whose type is 'table', in query order. The
	 * cursor is closed in finally even if a read throws.
	 */
	protected List<String> listTables(final SQLiteDatabase db) {
		final List<String> result = new ArrayList<String>();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				final String table = cursor.getString(0);
				LogUtils.debug("SQLITE", "Db table: %s", table);
				result.add(table);

				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	@SuppressWarnings("UnusedParameters")
	protected boolean matchesSchema(FileObject fileObject, SQLiteDatabase db) {
		final List<String> tables = listTables(db);

		// Not a valid database if there are no tables in it
		if (tables.isEmpty()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean detect(final FileObject fileObject, final byte[] buffer, final int firstSectorOffset)
			throws Exception {

		if (!startsWithAt(signature, buffer, firstSectorOffset)) {
			return false;
		}

		fileObject.setType(FileType.SQLITE);
		fileObject.setDateModified(100 << 20);

		return true;
	}
}

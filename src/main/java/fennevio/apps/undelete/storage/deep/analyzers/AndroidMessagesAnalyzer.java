/*
 * Classifies a SQLite database as the messaging type when every one of the eight table names below
 * is present in the result of listTables.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotations.keep.KeepClass;

@ProvidesTypes(FileType.MESSAGES_DB)
@KeepClass
public class AndroidMessagesAnalyzer extends SQLiteAnalyzer {
	public AndroidMessagesAnalyzer(Context context) {
		super(context);
	}

	@Override
	protected boolean matchesSchema(FileObject object, SQLiteDatabase db) {
		// Only table presence is tested, not columns, so a database with these tables plus others
		// also matches; the first absent name returns false without touching the object.
		List<String> tables = listTables(db);

		// TODO: better schema detection?
		if (!tables.contains("sms"))
			return false;

		if (!tables.contains("pdu"))
			return false;

		if (!tables.contains("attachments"))
			return false;

		if (!tables.contains("part"))
			return false;

		if (!tables.contains("raw"))
			return false;

		if (!tables.contains("threads"))
			return false;

		if (!tables.contains("words"))
			return false;

		if (!tables.contains("pending_msgs"))
			return false;

		object.setType(FileType.MESSAGES_DB);
		return true;
	}
}

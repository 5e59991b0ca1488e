/*
 * Classifies a SQLite database as the call logs type by table names alone: all eight names checked
 * must appear in the list from listTables.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotations.keep.KeepClass;

@ProvidesTypes(FileType.CALL_LOGS_DB)
@KeepClass
public class AndroidCallLogsAnalyzer extends SQLiteAnalyzer {
	public AndroidCallLogsAnalyzer(Context context) {
		super(context);
	}

	@Override
	protected boolean matchesSchema(FileObject object, SQLiteDatabase db) {
		// Each check returns false at the first missing table, before setType runs, so a mismatch
		// leaves the object's type unchanged; extra tables are ignored.
		List<String> tables = listTables(db);

		// TODO: better schema detection?
		if (!tables.contains("calls"))
			return false;

		if (!tables.contains("contacts"))
			return false;

		if (!tables.contains("data"))
			return false;

		if (!tables.contains("directories"))
			return false;

		if (!tables.contains("groups"))
			return false;

		if (!tables.contains("mimetypes"))
			return false;

		if (!tables.contains("raw_contacts"))
			return false;

		if (!tables.contains("accounts"))
			return false;

		object.setType(FileType.CALL_LOGS_DB);
		return true;
	}
}

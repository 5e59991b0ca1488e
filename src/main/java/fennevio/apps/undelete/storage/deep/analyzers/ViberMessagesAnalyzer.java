/*
 * Narrows the SQLite analyzer to one messaging-database layout. Header validation and size come
 * from SQLiteAnalyzer, and matchesSchema here requires every listed table name, compared exactly.
 * Extra tables are allowed. Only when all are present is the object retyped to VIBER_MESSAGES_DB;
 * otherwise it returns false and keeps the SQLITE type from the inherited detect.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotations.keep.Keep;

@Keep
@ProvidesTypes(FileType.VIBER_MESSAGES_DB)
public class ViberMessagesAnalyzer extends SQLiteAnalyzer {

	public ViberMessagesAnalyzer(final Context context) {
		super(context);
	}

	@Override
	protected boolean matchesSchema(final FileObject fileObject, final SQLiteDatabase db) {
		final List<String> tables = listTables(db);
		if (!tables.contains("messages")) {
			return false;
		}

		if (!tables.contains("stickers")) {
			return false;
		}

		if (!tables.contains("participants")) {
			return false;
		}

		if (!tables.contains("messages_calls")) {
			return false;
		}

		if (!tables.contains("conversations")) {
			return false;
		}

		if (!tables.contains("messages")) {
			return false;
		}

		if (!tables.contains("backgrounds")) {
			return false;
		}

		if (!tables.contains("purchase")) {
			return false;
		}

		fileObject.setType(FileType.VIBER_MESSAGES_DB);
		return true;
	}
}

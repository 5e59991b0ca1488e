/*
 * Narrows the SQLite analyzer to another messaging-database layout. After SQLiteAnalyzer's header
 * checks and size, matchesSchema requires each of eight exact table names, and extra tables are
 * allowed. Only then is the object retyped to WHATSAPP_MESSAGES. A missing table returns false and
 * leaves the SQLITE type set by the inherited detect.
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
@ProvidesTypes(FileType.WHATSAPP_MESSAGES)
public class WhatsAppMessagesAnalyzer extends SQLiteAnalyzer {

	public WhatsAppMessagesAnalyzer(final Context context) {
		super(context);
	}

	@Override
	protected boolean matchesSchema(final FileObject fileObject, final SQLiteDatabase db) {
		final List<String> tables = listTables(db);
		if (!tables.contains("chat_list")) {
			return false;
		}

		if (!tables.contains("group_participants")) {
			return false;
		}

		if (!tables.contains("media_refs")) {
			return false;
		}

		if (!tables.contains("messages")) {
			return false;
		}

		if (!tables.contains("messages_ffs")) {
			return false;
		}

		if (!tables.contains("messages_ffs_content")) {
			return false;
		}

		if (!tables.contains("props")) {
			return false;
		}

		if (!tables.contains("receipts")) {
			return false;
		}

		fileObject.setType(FileType.WHATSAPP_MESSAGES);

		return true;
	}
}

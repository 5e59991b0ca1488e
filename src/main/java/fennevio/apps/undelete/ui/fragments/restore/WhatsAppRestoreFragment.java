/*
 * Adapts the message-restore screen to WhatsApp. It queries the WhatsApp messages table and opens
 * WhatsAppTable from a file path or through QueryService. Each row's data, remote jid, timestamp
 * and from-me flag go into a RestoredMessage keyed by WhatsAppTable column names. Messages are
 * grouped by the part of the remote jid before '@', while the sender shown is the full jid. Both
 * parsers keep every row, and exporting logs an analytics event before the base export.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.tables.MessageTable;
import fennevio.apps.undelete.storage.sqlite.tables.WhatsAppTable;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor;
import fennevio.apps.undelete.util.AnalyticsLogger;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.TuplesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;
import tiny.lib.phone.contacts.NumberUtils;

public final class WhatsAppRestoreFragment extends MessageRestoreFragment
{
	private final FileType[] fileTypes = { FileType.WHATSAPP_MESSAGES };
	private final String typeLabel = WhatsAppTable.Names.getDatabaseName();

	@NonNull
	@Override
	protected FileType[] getFileTypes()
	{
		return fileTypes;
	}

	@Nullable
	@Override
	protected Cursor queryCursor(@NonNull SQLiteDatabase db)
	{
		// Reads all columns; the parsers pick what they need by name.
		final String query = "SELECT * FROM " + WhatsAppTable.Names.getTableName();

		return db.rawQuery(query, null);
	}

	@NonNull
	@Override
	protected DatabaseCursor queryCursor(@NonNull QueryService mQueryService) throws RemoteException
	{
		final String query = "SELECT * FROM " + WhatsAppTable.Names.getTableName();

		// Empty argument array because the query has no placeholders.
		return mQueryService.rawQuery(query, new String[0]);
	}

	@NonNull
	@Override
	protected List<ValueSource> listCellsFrom(@NonNull DatabaseCursor cursor) throws RemoteException
	{
		// The data column serves as body, remote jid as address, timestamp as date and from-me as
		// type. Only these four values and the _id are stored per message.
		int bodyIndex = cursor.getColumnIndex(WhatsAppTable.Names.getDataColumn());
		int addrIndex = cursor.getColumnIndex(WhatsAppTable.Names.getRemoteJidColumn());
		int dateIndex = cursor.getColumnIndex(WhatsAppTable.Names.getTimestampColumn());
		int typeIndex = cursor.getColumnIndex(WhatsAppTable.Names.getFromMeColumn());
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		// An empty cursor gives an empty list. Each row keeps from-me as Integer and timestamp as
		// Long, matching the checks in getCellBox and getCellTimestamp.
		if (cursor.moveToFirst())
			do
				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(WhatsAppTable.Names.getDataColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(WhatsAppTable.Names.getFromMeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(WhatsAppTable.Names.getRemoteJidColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(WhatsAppTable.Names.getTimestampColumn(), cursor.getLong(dateIndex))
						))
				);
			while (cursor.moveToNext());

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " existing messages", null);

		return res;
	}

	@Override
	protected List<ValueSource> parseCells(@NonNull Cursor cursor)
	{
		int bodyIndex = cursor.getColumnIndex(WhatsAppTable.Names.getDataColumn());
		int addrIndex = cursor.getColumnIndex(WhatsAppTable.Names.getRemoteJidColumn());
		int dateIndex = cursor.getColumnIndex(WhatsAppTable.Names.getTimestampColumn());
		int typeIndex = cursor.getColumnIndex(WhatsAppTable.Names.getFromMeColumn());
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		// Same mapping over the local cursor. No toList copy is taken here, so the ArrayList
		// itself is returned.
		if (cursor.moveToFirst())
			do
				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(WhatsAppTable.Names.getDataColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(WhatsAppTable.Names.getFromMeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(WhatsAppTable.Names.getRemoteJidColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(WhatsAppTable.Names.getTimestampColumn(), cursor.getLong(dateIndex))
						))
				);
			while (cursor.moveToNext());

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " messages", null);

		return res;
	}

	@Override
	protected MessageTable openStorageDb(@NonNull File file)
	{
		return new WhatsAppTable(file.getAbsolutePath());
	}

	@Nullable
	@Override
	protected MessageTable openDbFor(@NonNull QueryService mQueryService) throws RemoteException
	{
		return new WhatsAppTable(mQueryService);
	}

	@Override
	protected String getDatabaseName()
	{
		return typeLabel;
	}

	@NonNull
	@Override
	protected String formatGroupKey(@NonNull String key)
	{
		// Normalises the group key with NumberUtils.formatPhoneNumberToRaw.
		return NumberUtils.formatPhoneNumberToRaw(key);
	}

	@NonNull
	@Override
	protected String getCellKey(@NonNull ValueSource cell)
	{
		Object value = cell.getValue(WhatsAppTable.Names.getRemoteJidColumn());
		String res = value instanceof String ? (String) value : null;
		if (res == null)
			res = "";

		// group by the part before the first '@' (the number of a jid such as 123@s.whatsapp.net)
		if (res.contains("@"))
		{
			// A limit of 0 in Kotlin's Regex.split means no limit, and only the first piece is
			// used. If the jid starts with '@' the first piece is empty, so the whole jid stays
			// the key: "@g.us" remains "@g.us".
			List<String> parts = new Regex("@").split(res, 0);
			if (parts.size() > 0 && CollectionsKt.first(parts).length() > 0)
				res = CollectionsKt.first(parts);
		}

		return res;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Scanning begins once the base has built the view, with the saved state passed through.
		startScanFor(savedInstanceState);
	}

	@Override
	protected long getCellTimestamp(@NonNull ValueSource item)
	{
		Object value = item.getValue(WhatsAppTable.Names.getTimestampColumn());
		Number n = value instanceof Number ? (Number) value : null;

		// Any Number converts to long; a missing timestamp gives 0.
		return n != null ? n.longValue() : 0;
	}

	@Nullable
	@Override
	protected CharSequence getCellSubject(@NonNull ValueSource item)
	{
		Object data = item.getValue(WhatsAppTable.Names.getDataColumn());
		String message = data instanceof String ? (String) data : null;
		// When data is missing or not a string, the media caption value is tried instead. If that
		// is also absent, the subject is an empty string.
		if (message == null)
		{
			Object caption = item.getValue(WhatsAppTable.Names.getMediaCaptionColumn());
			message = caption instanceof String ? (String) caption : null;
		}

		return message == null ? "" : message;
	}

	@Override
	protected BoxType getCellBox(@NonNull ValueSource item)
	{
		Object value = item.getValue(WhatsAppTable.Names.getFromMeColumn());
		// A missing or non-Integer from-me value counts as 0.
		int n = value instanceof Integer ? (Integer) value : 0;

		// 0 maps to Inbox and any non-zero flag to OutBox.
		return n == 0 ? BoxType.Inbox : BoxType.OutBox;
	}

	@NonNull
	@Override
	protected String getCellSender(@NonNull ValueSource item)
	{
		Object value = item.getValue(WhatsAppTable.Names.getRemoteJidColumn());
		String jid = value instanceof String ? (String) value : null;
		// Shows the full jid, including the part after '@' that getCellKey strips; "<unknown>"
		// when absent.
		return jid == null ? "<unknown>" : jid;
	}

	@Override
	protected void exportSelected()
	{
		// The analytics event is logged before the base export runs.
		AnalyticsLogger.instance.logAppDataRestore("WhatsApp");
		super.exportSelected();
	}
}

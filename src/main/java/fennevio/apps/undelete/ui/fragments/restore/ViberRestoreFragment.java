/*
 * Adapts the message-restore screen to Viber. It queries the Viber messages table and opens
 * ViberTable from a file path or through QueryService. Each row becomes a RestoredMessage holding
 * body, type, address, date and description under ViberTable column names. Both parsers, for a
 * local Cursor and for a remote DatabaseCursor, keep every row. The getCell* accessors read those
 * keys back with fallbacks, and exporting records an analytics event before the base export.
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
import fennevio.apps.undelete.storage.sqlite.tables.ViberTable;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor;
import fennevio.apps.undelete.util.AnalyticsLogger;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;
import tiny.lib.phone.contacts.NumberUtils;

public final class ViberRestoreFragment extends MessageRestoreFragment
{
	private final FileType[] fileTypes = { FileType.VIBER_MESSAGES_DB };
	/**
	 * The label comes from the Viber table-name getter and is what getDatabaseName returns.
	 */
	private final String typeLabel = ViberTable.Names.getViberTableName();

	@NonNull
	@Override
	protected FileType[] getFileTypes()
	{
		return fileTypes;
	}

	@Nullable
	@Override
	protected MessageTable openDbFor(@NonNull QueryService mQueryService) throws RemoteException
	{
		return new ViberTable(mQueryService);
	}

	@Override
	protected MessageTable openStorageDb(@NonNull File file)
	{
		return new ViberTable(file.getAbsolutePath());
	}

	@Override
	protected String getDatabaseName()
	{
		return typeLabel;
	}

	/**
	 * Adds nothing to the base menu; no subtitle is set here.
	 */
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
	protected List<ValueSource> parseCells(@NonNull Cursor cursor)
	{
		// Column positions are resolved once before the loop. The description column adds a fifth
		// value that getCellSubject appends to the body.
		int bodyIndex = cursor.getColumnIndex(ViberTable.Names.getBodyColumn());
		int addrIndex = cursor.getColumnIndex(ViberTable.Names.getAddressColumn());
		int dateIndex = cursor.getColumnIndex(ViberTable.Names.getDateColumn());
		int typeIndex = cursor.getColumnIndex(ViberTable.Names.getTypeColumn());
		int descIndex = cursor.getColumnIndex(ViberTable.Names.getDescriptionColumn());
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		// An empty cursor yields an empty list. Type is stored as Integer and date as Long, which
		// the instanceof checks in getCellBox and getCellTimestamp depend on.
		if (cursor.moveToFirst())
			do
				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(ViberTable.Names.getBodyColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(ViberTable.Names.getTypeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(ViberTable.Names.getAddressColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(ViberTable.Names.getDateColumn(), cursor.getLong(dateIndex)),
								TuplesKt.to(ViberTable.Names.getDescriptionColumn(), cursor.getString(descIndex))
						))
				);
			while (cursor.moveToNext());

		// Replaces res with a fresh copy before logging and returning it.
		res = CollectionsKt.toList(res);

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " existing messages", null);

		return res;
	}

	@NonNull
	@Override
	protected List<ValueSource> listCellsFrom(@NonNull DatabaseCursor cursor) throws RemoteException
	{
		// Same row mapping as parseCells, but over the remote cursor. No tryAddCell filter is
		// applied, so every returned row is kept.
		int bodyIndex = cursor.getColumnIndex(ViberTable.Names.getBodyColumn());
		int addrIndex = cursor.getColumnIndex(ViberTable.Names.getAddressColumn());
		int dateIndex = cursor.getColumnIndex(ViberTable.Names.getDateColumn());
		int typeIndex = cursor.getColumnIndex(ViberTable.Names.getTypeColumn());
		int descIndex = cursor.getColumnIndex(ViberTable.Names.getDescriptionColumn());
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		if (cursor.moveToFirst())
			do

				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(ViberTable.Names.getBodyColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(ViberTable.Names.getTypeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(ViberTable.Names.getAddressColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(ViberTable.Names.getDateColumn(), cursor.getLong(dateIndex)),
								TuplesKt.to(ViberTable.Names.getDescriptionColumn(), cursor.getString(descIndex))
						))
				);
			while (cursor.moveToNext());

		res = CollectionsKt.toList(res);

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " messages", null);

		return res;
	}

	@NonNull
	@Override
	protected String getCellKey(@NonNull ValueSource cell)
	{
		Object value = cell.getValue(ViberTable.Names.getAddressColumn());
		String address = value instanceof String ? (String) value : null;
		// A missing or non-string address gives the empty key, grouping all such messages
		// together.
		return address == null ? "" : address;
	}

	@NonNull
	@Override
	protected String formatGroupKey(@NonNull String key)
	{
		return NumberUtils.formatPhoneNumberToRaw(key);
	}

	@Nullable
	@Override
	protected Cursor queryCursor(@NonNull SQLiteDatabase db)
	{
		// Selects from the messages table name, which differs from the label returned by
		// getDatabaseName.
		final String query = "SELECT * FROM " + ViberTable.Names.getMessagesTableName();
		return db.rawQuery(query, null);
	}

	@NonNull
	@Override
	protected DatabaseCursor queryCursor(@NonNull QueryService mQueryService) throws RemoteException
	{
		final String query = "SELECT * FROM " + ViberTable.Names.getMessagesTableName();
		// Empty argument array because the query has no placeholders.
		return mQueryService.rawQuery(query, new String[0]);
	}

	@Override
	protected long getCellTimestamp(@NonNull ValueSource item)
	{
		Object value = item.getValue(ViberTable.Names.getDateColumn());
		Number n = value instanceof Number ? (Number) value : null;

		// Any Number converts to long; a missing date gives 0.
		return n != null ? n.longValue() : 0;
	}

	@Nullable
	@Override
	protected CharSequence getCellSubject(@NonNull ValueSource item)
	{
		Object body = item.getValue(ViberTable.Names.getBodyColumn());
		String message = body instanceof String ? (String) body : null;
		Object description = item.getValue(ViberTable.Names.getDescriptionColumn());
		String attachment = description instanceof String ? (String) description : null;

		// Joins text and attachment description with a newline when both exist: "hi" and
		// "photo.jpg" give "hi\nphoto.jpg". With only one, that one is shown; with neither, the
		// result is an empty string, not a placeholder.
		return message != null && attachment != null
				? message + '\n' + attachment
				: message != null
				? message
				: attachment != null
				? attachment
				: "";
	}

	@NonNull
	@Override
	protected String getCellSender(@NonNull ValueSource item)
	{
		Object value = item.getValue(ViberTable.Names.getAddressColumn());
		String address = value instanceof String ? (String) value : null;
		// Shows the raw address, or "<unknown>" when absent.
		return address == null ? "<unknown>" : address;
	}

	@Override
	protected BoxType getCellBox(@NonNull ValueSource item)
	{
		Object value = item.getValue(ViberTable.Names.getTypeColumn());
		// A missing or non-Integer type counts as 0.
		int n = value instanceof Integer ? (Integer) value : 0;

		// Type 0 means inbox and any other value outbox, so 1 maps to OutBox; this is the reverse
		// of the SMS screen, where 1 is inbox.
		return n == 0 ? BoxType.Inbox : BoxType.OutBox;
	}

	@Override
	protected void exportSelected()
	{
		// The analytics event is logged before the base export runs.
		AnalyticsLogger.instance.logAppDataRestore("Viber");
		super.exportSelected();
	}
}

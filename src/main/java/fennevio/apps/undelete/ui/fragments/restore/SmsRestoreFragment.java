/*
 * Adapts the message-restore screen to SMS. It supplies the file type and table name, and opens
 * SmsTable either from a file path or through QueryService. Each row of the SMS table becomes a
 * RestoredMessage keyed by SmsTable column names. Rows come from a local SQLiteDatabase cursor in
 * parseCells or from a remote DatabaseCursor in listCellsFrom, and only the remote path filters
 * them through tryAddCell. The getCell* accessors read the same keys back with placeholders or
 * defaults, so the keys written by both parsers must match the ones read here.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.tables.MessageTable;
import fennevio.apps.undelete.storage.sqlite.tables.SmsTable;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;
import tiny.lib.phone.contacts.NumberUtils;

public final class SmsRestoreFragment extends MessageRestoreFragment
{
	private final FileType[] fileTypes = { FileType.MESSAGES_DB };
	private final String typeLabel = SmsTable.Names.getDatabaseName();

	@NonNull
	@Override
	protected FileType[] getFileTypes()
	{
		return fileTypes;
	}

	@Override
	protected String getDatabaseName()
	{
		return typeLabel;
	}

	/**
	 * The same table can be reached two ways: a database file opened by its absolute path, or
	 * through the QueryService binder.
	 */
	@Override
	protected MessageTable openStorageDb(@NonNull File file)
	{
		return new SmsTable(file.getAbsolutePath());
	}

	@Nullable
	@Override
	protected MessageTable openDbFor(@NonNull QueryService mQueryService) throws RemoteException
	{
		return new SmsTable(mQueryService);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The action bar is assigned inside the condition, so a null activity short-circuits
		// before the action bar is fetched, and the subtitle is set only when both exist.
		JobActivity jobActivity = getJobActivity();
		ActionBar ab;
		if (jobActivity != null && (ab = jobActivity.getSupportActionBar()) != null)
			ab.setSubtitle(getAppName(null));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The scan starts only after super has set the view up, and receives the saved state.
		startScanFor(savedInstanceState);
	}

	@NonNull
	@Override
	protected Cursor queryCursor(@NonNull SQLiteDatabase db)
	{
		// Reads every column of every row; the parsers pick columns by name, so extra columns do
		// no harm.
		final String query = "SELECT * FROM " + SmsTable.Names.getTableName();

		return db.rawQuery(query, null);
	}

	@NonNull
	@Override
	protected DatabaseCursor queryCursor(@NonNull QueryService mQueryService) throws RemoteException
	{
		final String query = "SELECT * FROM " + SmsTable.Names.getTableName();

		// Passes an empty argument array rather than null, since the query has no placeholders.
		return mQueryService.rawQuery(query, new String[0]);
	}

	@NonNull
	@Override
	protected String getCellKey(@NonNull ValueSource cell)
	{
		// A missing or non-string address yields the empty key, so all such messages fall into one
		// shared group.
		Object value = cell.getValue(SmsTable.Names.getAddressColumn());
		String address = value instanceof String ? (String) value : null;
		return address == null ? "" : address;
	}

	@NonNull
	@Override
	protected String formatGroupKey(@NonNull String key)
	{
		return NumberUtils.formatPhoneNumberToRaw(key);
	}

	@Override
	protected List<ValueSource> parseCells(@NonNull Cursor cursor)
	{
		// Columns are looked up by literal names here, while listCellsFrom uses the SmsTable.Names
		// getters. In both, the map keys come from the getters, which is what the getCell* readers
		// use.
		int bodyIndex = cursor.getColumnIndex("body");
		int addrIndex = cursor.getColumnIndex("address");
		int dateIndex = cursor.getColumnIndex("date");
		int typeIndex = cursor.getColumnIndex("type");
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		// An empty cursor makes moveToFirst return false and gives an empty list. Otherwise each
		// row becomes one RestoredMessage with its _id, type stored as Integer and date as Long.
		if (cursor.moveToFirst())
			do
				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(SmsTable.Names.getBodyColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(SmsTable.Names.getTypeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(SmsTable.Names.getAddressColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(SmsTable.Names.getDateColumn(), cursor.getLong(dateIndex))
						))
				);
			while (cursor.moveToNext());

		// toList returns a fresh copy of the collected rows.
		res = CollectionsKt.toList(res);

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " existing messages", null);

		return res;
	}

	@NonNull
	@Override
	protected List<ValueSource> listCellsFrom(@NonNull DatabaseCursor cursor) throws RemoteException
	{
		int bodyIndex = cursor.getColumnIndex(SmsTable.Names.getBodyColumn());
		int addrIndex = cursor.getColumnIndex(SmsTable.Names.getAddressColumn());
		int dateIndex = cursor.getColumnIndex(SmsTable.Names.getDateColumn());
		int typeIndex = cursor.getColumnIndex(SmsTable.Names.getTypeColumn());
		int idIndex = cursor.getColumnIndex("_id");

		List<ValueSource> res = new ArrayList<>();

		if (cursor.moveToFirst())
			do
				res.add(new RestoredMessage(cursor.getLong(idIndex),
						MapsKt.mapOf(TuplesKt.to(SmsTable.Names.getBodyColumn(), cursor.getString(bodyIndex)),
								TuplesKt.to(SmsTable.Names.getTypeColumn(), cursor.getInt(typeIndex)),
								TuplesKt.to(SmsTable.Names.getAddressColumn(), cursor.getString(addrIndex)),
								TuplesKt.to(SmsTable.Names.getDateColumn(), cursor.getLong(dateIndex))
						))
				);
			while (cursor.moveToNext());

		// Keeps only cells for which tryAddCell returns true, iterating over a copy of res; the
		// count logged below is the filtered one.
		List<ValueSource> filtered = new ArrayList<>();
		for (ValueSource cell : CollectionsKt.toList(res))
			if (tryAddCell(cell))
				filtered.add(cell);
		res = filtered;

		if (LogUtils.enabled)
			Logger.logDebug(this, "Found " + res.size() + " messages", null);

		return res;
	}

	@Override
	protected void onActionItemClicked(@NonNull ActionMode actionMode, @NonNull MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			// The save item opens an export-choice dialog instead of exporting at once, and
			// exportSelected runs from the dialog's selection callback. The lambda returns
			// Unit.INSTANCE because the callback is a Kotlin function returning Unit.
			case R.id.menu_item_save_menu:
				SmsExportSelectFragment selectFragment = new SmsExportSelectFragment();
				selectFragment.setOnSelectedCallback(() -> {
					exportSelected();
					return Unit.INSTANCE;
				});
				FragmentActivity activity = getActivity();
				selectFragment.show(activity.getSupportFragmentManager(), SmsExportSelectFragment.Companion.getTag());
				break;
			// Every other action item keeps the base behaviour.
			default:
				super.onActionItemClicked(actionMode, menuItem);
		}
	}

	@Nullable
	@Override
	protected CharSequence getCellSubject(@NonNull ValueSource item)
	{
		Object value = item.getValue(SmsTable.Names.getBodyColumn());
		String body = value instanceof String ? (String) value : null;
		// A missing or non-string body shows as "<no data>" rather than blank.
		return body == null ? "<no data>" : body;
	}

	@Override
	protected long getCellTimestamp(@NonNull ValueSource item)
	{
		Object value = item.getValue(SmsTable.Names.getDateColumn());
		Number n = value instanceof Number ? (Number) value : null;

		// Accepts any Number, so a date held as Integer or Long converts alike; anything else
		// gives 0.
		return n != null ? n.longValue() : 0;
	}

	@NonNull
	@Override
	protected String getCellSender(@NonNull ValueSource item)
	{
		Object value = item.getValue(SmsTable.Names.getAddressColumn());
		String address = value instanceof String ? (String) value : null;
		return address == null ? "<unknown>" : address;
	}

	@Override
	protected BoxType getCellBox(@NonNull ValueSource item)
	{
		// Only a value equal to Integer 1 counts as inbox. The parsers store type with getInt, so
		// type 2 or a missing value maps to OutBox, and a Long 1 would also fail equals and map to
		// OutBox.
		return Integer.valueOf(1).equals(item.getValue(SmsTable.Names.getTypeColumn())) ? BoxType.Inbox : BoxType.OutBox;
	}
}

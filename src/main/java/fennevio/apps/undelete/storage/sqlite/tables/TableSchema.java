package fennevio.apps.undelete.storage.sqlite.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.ColumnType;
import fennevio.apps.undelete.storage.svc.aidl.QueryService;
import fennevio.apps.undelete.storage.svc.aidl.DatabaseCursor;
import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public final class TableSchema {

  public static final TableSchema.Companion Companion = new TableSchema.Companion((DefaultConstructorMarker) null);

  /**
   * Lookup by exact declared type text, so LONG also maps to Integer, while any other spelling
   * such as VARCHAR(20) or lowercase integer misses and becomes ColumnType.Any in loadColumns.
   */
  private static final Map<String, ColumnType> typeMap = MapsKt.mapOf(
          TuplesKt.to("INTEGER", ColumnType.Integer),
          TuplesKt.to("TEXT", ColumnType.String),
          TuplesKt.to("BLOB", ColumnType.Blob),
          TuplesKt.to("REAL", ColumnType.Float),
          TuplesKt.to("LONG", ColumnType.Integer),
          TuplesKt.to("NULL", ColumnType.Null));

  @NotNull
  private final ArrayList<fennevio.apps.undelete.storage.sqlite.tables.ColumnDef> columns;
  private int rowCount;
  /**
   * Integer set by callers; nothing in this class reads or writes it apart from its accessors.
   */
  private int version;

  @NotNull
  public final ArrayList<ColumnDef> getColumns() { return columns; }
  public final int getRowCount() { return rowCount; }
  public final void setVersion(int v) { this.version = v; }
  public final int getVersion() { return version; }

  /**
   * Appends to columns without clearing it first, so each constructor calls it once; it moves the
   * cursor to the first row itself.
   */
  protected final void loadColumns(@NotNull Cursor pragmaCursor) {
    Intrinsics.checkParameterIsNotNull(pragmaCursor, "pragmaCursor");
    rowCount = pragmaCursor.getCount();

      final int nameIdx = pragmaCursor.getColumnIndexOrThrow("name");
      final int typeIdx = pragmaCursor.getColumnIndexOrThrow("type");
      final int cidIdx = pragmaCursor.getColumnIndexOrThrow("cid");
      final int noNulIdx = pragmaCursor.getColumnIndexOrThrow("notnull");
      final int dfltValIdx = pragmaCursor.getColumnIndexOrThrow("dflt_value");

      if (LogUtils.enabled) {
        Logger.logDebug(this, "pragma count: " + rowCount, (Throwable) null);
      }

    ArrayList list = new ArrayList();
    if (pragmaCursor.moveToFirst()) {
      do {
        final String name = pragmaCursor.getString(nameIdx);
        ColumnType type = (ColumnType) TableSchema.typeMap.get(pragmaCursor.getString(typeIdx));
        final int cidx = pragmaCursor.getInt(cidIdx);
        final boolean nullable = pragmaCursor.getInt(noNulIdx) == 0;
        final boolean haveDefault = !pragmaCursor.isNull(dfltValIdx);

        // Type text not found in typeMap falls back to Any instead of failing the load.
        if (type == null)
          type = ColumnType.Any;

        list.add(new ColumnDef(cidx, type, name, nullable, haveDefault));
      } while (pragmaCursor.moveToNext());
    }

    // ordered by column index
    Iterable collection = (Iterable) CollectionsKt.sortedWith(SequencesKt.asIterable(CollectionsKt.asSequence((Iterable) list)), (Comparator) new Comparator() {
      @Override
      public final int compare(Object a, Object b) {
        // Ascending by cid, so rows with cids 2, 0 and 1 come out as 0, 1, 2; sortedWith is
        // stable, so equal indexes keep their row order.
        return ComparisonsKt.compareValues((Comparable) Integer.valueOf(((ColumnDef) a).getIndex()), (Comparable) Integer.valueOf(((ColumnDef) b).getIndex()));
      }
    });

    Iterator iterator = collection.iterator();

    while (iterator.hasNext()) {
      Object element = iterator.next();
      ColumnDef col = (ColumnDef) element;
      if (LogUtils.enabled) {
        Logger.logDebug(this, "Adding definition: " + col, (Throwable) null);
      }
      // Added in index order, so a column's list position equals its cid when the cids run from 0
      // without gaps.
      this.columns.add(col);
    }

  }

  protected final void loadColumns(@NotNull DatabaseCursor pragmaCursor) throws RemoteException {
    Intrinsics.checkParameterIsNotNull(pragmaCursor, "pragmaCursor");
    rowCount = pragmaCursor.getCount();

      final int nameIdx = pragmaCursor.getColumnIndex("name");
      final int typeIdx = pragmaCursor.getColumnIndex("type");
      final int cidIdx = pragmaCursor.getColumnIndex("cid");
      final int noNulIdx = pragmaCursor.getColumnIndex("notnull");
      final int dfltValIdx = pragmaCursor.getColumnIndex("dflt_value");

    ArrayList list = new ArrayList();
    if (pragmaCursor.moveToFirst()) {
      do {
        final String name = pragmaCursor.getString(nameIdx);
        ColumnType type = (ColumnType) TableSchema.typeMap.get(pragmaCursor.getString(typeIdx));
        final int cidx = pragmaCursor.getInt(cidIdx);
        final boolean nullable = pragmaCursor.getInt(noNulIdx) == 0;
        final boolean haveDefault = !pragmaCursor.isNull(dfltValIdx);

        if (type == null)
          type = ColumnType.Any;

        list.add(new ColumnDef(cidx, type, name, nullable, haveDefault));
      } while (pragmaCursor.moveToNext());
    }

    // ordered by column index
    Iterable collection = (Iterable) CollectionsKt.sortedWith(SequencesKt.asIterable(CollectionsKt.asSequence((Iterable) list)), (Comparator) new Comparator() {
      @Override
      public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues((Comparable) Integer.valueOf(((ColumnDef) a).getIndex()), (Comparable) Integer.valueOf(((ColumnDef) b).getIndex()));
      }
    });

    Iterator iterator = collection.iterator();

    while (iterator.hasNext()) {
      Object element = iterator.next();
      ColumnDef col = (ColumnDef) element;
      if (LogUtils.enabled) {
        Logger.logDebug(this, "Adding definition: " + col, (Throwable) null);
      }
      this.columns.add(col);
    }
  }

  /**
   * A null cursor from the service leaves the schema with no columns and rowCount 0.
   */
  public TableSchema(@NotNull QueryService db, @NotNull String tableName) throws RemoteException {
    Intrinsics.checkParameterIsNotNull(db, "db");
    Intrinsics.checkParameterIsNotNull(tableName, "tableName");
    this.columns = new ArrayList();

      final DatabaseCursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", new String[]{});

      if (cursor != null) {
        // the cursor is always released; after a failure quietly, then the failure is rethrown
        boolean closed = false;
        try {
          this.loadColumns(cursor);
          Unit unit = Unit.INSTANCE;
        } catch (Exception e) {
          closed = true;
          try {
            cursor.close();
          } catch (Exception ignored) {
          }
          throw e;
        } finally {
          if (!closed) {
            cursor.close();
          }
        }
      }
    }


  public TableSchema(@NotNull String db, @NotNull String tableName) {
    Intrinsics.checkParameterIsNotNull(db, "db");
    Intrinsics.checkParameterIsNotNull(tableName, "tableName");
    this.columns = new ArrayList();

    // Value 1 is SQLiteDatabase.OPEN_READONLY, so the schema is read without write access to the
    // file.
    final int flags = 1;

    Closeable database = (Closeable) SQLiteDatabase.openDatabase(db, null, flags);
      Throwable databaseError = (Throwable) null;

      try {
        final SQLiteDatabase sqlite = (SQLiteDatabase) database;
        Cursor cursor = sqlite.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
          final Closeable cursorCloseable = (Closeable) cursor;
          Throwable cursorError = (Throwable) null;

          try {
            this.loadColumns((Cursor) cursorCloseable);
            Unit unit = Unit.INSTANCE;
          } catch (Throwable loadError) {
            cursorError = loadError;
            throw loadError;
          } finally {
            // closeFinally closes the cursor and, when a load error is pending, attaches any close
            // failure to it as suppressed, so the original error surfaces.
            CloseableKt.closeFinally(cursorCloseable, cursorError);
          }
        }

      } catch (Throwable openError) {
        databaseError = openError;
        throw openError;
      } finally {
        // Runs after the cursor block, so the database closes last, under the same suppression
        // rule.
        CloseableKt.closeFinally(database, databaseError);
      }
    }

  /**
   * Empty holder with no members, reached only through the static Companion field.
   */
  public static final class Companion {


    private Companion() {}

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

}

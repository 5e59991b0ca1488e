/*
 * Tests DeletedRecordScanner on real SQLite files in which some rows were deleted with their bytes
 * left in place. makeDb writes seven rows and deletes three. scan opens the file as a
 * RandomAccessStream and returns the recovered cells. values gathers one column from them for
 * comparison. The tests cover the four table patterns and a file with no SQLite content. Two more
 * tests patch the freeblock chain of the sms root page (found through smsRootPage) to check that a
 * broken chain and a looping chain are handled.
 */
package fennevio.apps.undelete.storage.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.io.RandomAccessStream;
import fennevio.apps.undelete.storage.sqlite.tables.CallLogTable;
import fennevio.apps.undelete.storage.sqlite.tables.MessageTable;
import fennevio.apps.undelete.storage.sqlite.tables.SmsTable;
import fennevio.apps.undelete.storage.sqlite.tables.ViberTable;
import fennevio.apps.undelete.storage.sqlite.tables.WhatsAppTable;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeletedRecordScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seven rows; 2, 4 and 7 are deleted with their bytes left in the file: 2 and 4 become
     * freeblocks, 7 (the last one written, at the start of the cell content) unallocated space.
     */
    private File makeDb(String name, String schema, String insert) throws Exception {
        // Only the file name comes from name; the table itself is defined by the schema.
        File file = new File(tmp.getRoot(), name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(schema);
        for (int i = 1; i <= 7; i++) {
            // Each insert binds three values in placeholder order: number, text, time. Row 2, for
            // example, gets "+49151002", "deleted 2" and 1700000000002.
            db.execSQL(insert, new Object[] {"+4915100" + i, (i == 2 || i == 4 || i == 7 ? "deleted " : "live ") + i, 1700000000000L + i});
        }
        db.beginTransaction();
        Cursor c = db.rawQuery("PRAGMA secure_delete = 0", null);
        c.moveToFirst();
        c.close();
        // The table name is the third space-separated word of the schema, e.g. sms from "CREATE
        // TABLE sms (...", so schemas must keep that spacing.
        db.execSQL("DELETE FROM " + schema.split(" ")[2] + " WHERE _id IN (2, 4, 7)");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return file;
    }

    private List<Cell> scan(File file, RecordPattern pattern) throws Exception {
        // try-with-resources closes the stream after the scan has returned its list.
        try (RandomAccessStream in = new RandomAccessStream(new RandomAccessFile(file, "r"))) {
            // The callback does nothing and returns Unit, as a Kotlin function type expects.
            return DeletedRecordScanner.INSTANCE.scanDeletedRecords(in, pattern, callbacks -> Unit.INSTANCE);
        }
    }

    private static Set<Object> values(List<Cell> cells, String column) {
        // A set, so the checks do not depend on the order or duplicates of the cells.
        Set<Object> out = new HashSet<>();
        for (Cell c : cells) {
            out.add(c.getValue(column));
        }
        return out;
    }

    /** For each app's table the deleted rows come back with their values and the live rows do not. */
    @Test
    public void findsDeletedRowsOfEachTable() throws Exception {
        // Each row holds the database file name, the schema, an insert with three placeholders,
        // and then the columns that should read back those three values, in the same order.
        String[][] tables = {
            {SmsTable.getDatabaseName(), "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
                "INSERT INTO sms (thread_id, address, body, date, type) VALUES (1, ?, ?, ?, 1)", "address", "body", "date"},
            {CallLogTable.getCallLogDbName(), "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER, new INTEGER,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER)",
                "INSERT INTO calls (number, name, date, duration, type) VALUES (?, ?, ?, 42, 2)", "number", "name", "date"},
            {WhatsAppTable.getDatabaseName(), "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " key_remote_jid TEXT NOT NULL, key_from_me INTEGER, key_id TEXT NOT NULL, status INTEGER,"
                + " needs_push INTEGER, data TEXT, timestamp INTEGER, media_url TEXT, media_mime_type TEXT,"
                + " media_size INTEGER, media_name TEXT, media_caption TEXT, latitude REAL, longitude REAL,"
                + " received_timestamp INTEGER, raw_data BLOB, starred INTEGER)",
                "INSERT INTO messages (key_remote_jid, key_from_me, key_id, data, timestamp) VALUES (?, 0, 'k', ?, ?)",
                "key_remote_jid", "data", "timestamp"},
            {ViberTable.getViberTableName(), "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT, person INTEGER, date LONG, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER DEFAULT 0, body TEXT, description TEXT, conversation_id INTEGER)",
                "INSERT INTO messages (address, body, date, type) VALUES (?, ?, ?, 1)", "address", "body", "date"},
        };
        // Index-aligned with tables: pattern t is built from the path of database t.
        List<Function<String, MessageTable>> patterns = Arrays.asList(SmsTable::new, CallLogTable::new, WhatsAppTable::new, ViberTable::new);
        for (int t = 0; t < tables.length; t++) {
            String[] table = tables[t];
            File file = makeDb(table[0], table[1], table[2]);
            List<Cell> cells = scan(file, patterns.get(t).apply(file.getPath()));

            // The database name is the assertion message, so a failure names the table. Exactly
            // rows 2, 4 and 7 must appear, and no live row.
            assertEquals(table[0], new HashSet<>(Arrays.asList("+49151002", "+49151004", "+49151007")), values(cells, table[3]));
            assertEquals(table[0], new HashSet<>(Arrays.asList("deleted 2", "deleted 4", "deleted 7")), values(cells, table[4]));
            assertEquals(table[0], new HashSet<>(Arrays.asList(1700000000002L, 1700000000004L, 1700000000007L)), values(cells, table[5]));
        }
    }

    /** A file that is not SQLite (its blocks wiped) gives no rows. */
    @Test
    public void fileThatIsNotSqliteGivesNothing() throws Exception {
        File file = tmp.newFile("wiped.db");
        // 8192 zero bytes: no SQLite header and no pages holding records.
        Files.write(file.toPath(), new byte[8192]);
        // A genuine sms database is made only to give the pattern a valid path, so the scanned
        // file is the only thing that differs.
        File db = makeDb("mmssms.db", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)",
            "INSERT INTO sms (address, body, date) VALUES (?, ?, ?)");

        assertTrue(scan(file, new SmsTable(db.getPath())).isEmpty());
    }

    /** A freeblock whose link points past the page end: the rows before the cut still come back. */
    @Test
    public void freeblockChainCutOff() throws Exception {
        File file = makeDb("mmssms.db", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)",
            "INSERT INTO sms (address, body, date) VALUES (?, ?, ?)");
        int root = smsRootPage(file);

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The page size is the big-endian short at header offset 16. Pages are numbered from
            // 1, so the root page starts at (root - 1) times that size; for example, root 2 with
            // 4096-byte pages starts at 4096.
            raf.seek(16);
            long page = (root - 1) * (long) raf.readUnsignedShort();
            // Offset 1 of a b-tree page header holds the in-page offset of the first freeblock.
            raf.seek(page + 1);
            int first = raf.readUnsignedShort(); // the first freeblock holds row 4, the next one row 2
            raf.seek(page + first);
            // A freeblock begins with the offset of the next one. Writing 0xFFF0 there sends the
            // chain past the page end, so row 2's freeblock can no longer be reached, while row 7,
            // in unallocated space, still can.
            raf.writeShort(0xFFF0);
        }

        assertEquals(new HashSet<>(Arrays.asList("deleted 4", "deleted 7")), values(scan(file, new SmsTable(file.getPath())), "body"));
    }

    /** A freeblock that links back to the one before it: the scan ends, with each deleted row. */
    @Test(timeout = 20000)
    public void freeblockChainLinkingBack() throws Exception {
        // The timeout turns a scan that keeps following the loop into a failure instead of a hang.
        File file = makeDb("mmssms.db", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)",
            "INSERT INTO sms (address, body, date) VALUES (?, ?, ?)");
        int root = smsRootPage(file);

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(16);
            long page = (root - 1) * (long) raf.readUnsignedShort();
            raf.seek(page + 1);
            int first = raf.readUnsignedShort();
            raf.seek(page + first);
            int second = raf.readUnsignedShort();
            raf.seek(page + second);
            // The second freeblock now points back to the first, which forms a cycle. The scanner
            // must stop at the revisit and still return all three rows.
            raf.writeShort(first);
        }

        assertEquals(new HashSet<>(Arrays.asList("deleted 2", "deleted 4", "deleted 7")), values(scan(file, new SmsTable(file.getPath())), "body"));
    }

    private static int smsRootPage(File file) {
        // The database is opened read-only, since only sqlite_master is read; rootpage is the page
        // number of the table's b-tree root.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT rootpage FROM sqlite_master WHERE name = 'sms'", null);
        c.moveToFirst();
        int root = c.getInt(0);
        c.close();
        db.close();
        return root;
    }
}

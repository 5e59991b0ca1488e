/*
 * Writes one row with Android's SQLite, then decodes it by hand from the raw file bytes with
 * ByteBufferReads, VarintReader and SerialType. It walks from the table's root page to its first
 * cell and reads the payload size, row id and record header. It then reads each column through the
 * type looked up from its serial type code, checking types and values against what was inserted.
 */
package fennevio.apps.undelete.storage.sqlite;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialTypeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A record that Android's SQLite wrote is read back through VarintReader and SerialType. */
    @Test
    public void readsRecordWrittenBySqlite() throws Exception {
        File file = tmp.newFile("t.db");
        // The empty file that newFile made is removed, so openOrCreateDatabase starts from no
        // file.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE t (a INTEGER, b TEXT, c REAL)");
        db.execSQL("INSERT INTO t VALUES (?, ?, ?)", new Object[] {300, "hello", 2.5});
        android.database.Cursor c = db.rawQuery("SELECT rootpage FROM sqlite_master WHERE name = ?", new String[] {"t"});
        c.moveToFirst();
        int root = c.getInt(0);
        c.close();
        db.close();

        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        int pageSize = ByteBufferReads.readUnsignedShort((ByteBuffer) buf.position(16));
        // A stored page size of 1 stands for 65536, which does not fit in the two-byte field.
        if (pageSize == 1) {
            pageSize = 65536;
        }
        int page = (root - 1) * pageSize;
        // 0x0D marks a leaf table b-tree page, whose cell pointer array starts right after its
        // 8-byte header, hence offset 8 below.
        assertEquals(0x0D, buf.get(page) & 0xFF);
        buf.position(page + 8);
        int cell = page + ByteBufferReads.readUnsignedShort(buf);
        buf.position(cell);
        // A table leaf cell begins with the payload size and then the row id, both varints.
        VarintReader.readVarint(buf); // payload size
        assertEquals(1L, VarintReader.readVarint(buf).value); // row id
        int headerStart = buf.position();
        // The header size counts its own varint as well, so headerStart plus it lands on the first
        // column's value.
        VarintReader.Varint headerSize = VarintReader.readVarint(buf);
        long[] codes = new long[3];
        for (int i = 0; i < 3; i++) {
            codes[i] = VarintReader.readVarint(buf).value;
        }
        buf.position(headerStart + (int) headerSize.value);
        Object[] values = new Object[3];
        for (int i = 0; i < 3; i++) {
            SerialType type = SerialType.lookup.fromCode(codes[i]);
            values[i] = type.readValue(codes[i], buf);
        }
        // 300 needs two bytes, so SQLite stores it with serial type 2, which maps to SHORT and
        // reads back as a short.
        assertEquals(SerialType.SHORT, SerialType.lookup.fromCode(codes[0]));
        assertEquals((short) 300, values[0]);
        assertEquals(SerialType.STRING, SerialType.lookup.fromCode(codes[1]));
        // Text codes are odd and at least 13, and the content size is (code - 13) / 2, so "hello"
        // has code 23 and size 5.
        assertEquals(5L, SerialType.STRING.getContentSize(codes[1]));
        assertEquals("hello", values[1]);
        assertEquals(2.5, (Double) values[2], 0.0);
    }
}

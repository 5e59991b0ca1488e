/*
 * Reads unsigned 16-bit and 8-bit big-endian-or-buffer-order values from a ByteBuffer, advancing
 * its position by two or one bytes.
 */
package fennevio.apps.undelete.storage.sqlite;

import java.nio.ByteBuffer;

public final class ByteBufferReads
{
    private ByteBufferReads() { }

    public static final int readUnsignedShort(ByteBuffer buffer) {
        short v = buffer.getShort();
        return v & '\uffff';
    }

    public static final int readUnsignedByte(ByteBuffer buffer) {
        return buffer.get() & 0xFF;
    }
}

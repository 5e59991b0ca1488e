/*
 * Static helpers that build signed 16, 32 and 64-bit values from a byte array at an offset; any
 * order other than BIG_ENDIAN is read as little-endian.
 */
package fennevio.apps.undelete.storage.util;

import java.nio.ByteOrder;

/**
 * Guess what help us to convert byte arrays to proper types?
 */
public class ByteOrderReader {

	/**
	 * Bytes 01 02 03 04 read as 0x01020304 big-endian and as 0x04030201 little-endian. Each byte
	 * is masked so its sign does not spread.
	 */
	public static int readInt(final byte[] b, final int off, final ByteOrder order) {
		if (order == ByteOrder.BIG_ENDIAN)
			return ((0xff & b[off]) << 24) | ((0xff & b[off + 1]) << 16) | ((0xff & b[off + 2]) << 8)
					| ((0xff & b[off + 3]) << 0);
		else
			return ((0xff & b[off]) << 0) | ((0xff & b[off + 1]) << 8) | ((0xff & b[off + 2]) << 16)
					| ((0xff & b[off + 3]) << 24);
	}

	public static short readShort(final byte[] b, final int off, final ByteOrder order) {
		if (order == ByteOrder.BIG_ENDIAN)
			return ((short) (b[off] << 8 | b[off + 1] & 0xff));
		else
			return ((short) (b[off + 1] << 8 | b[off] & 0xff));
	}

	/**
	 * The low half is masked with 0xffffffffL so its sign bit cannot fill the high 32 bits.
	 */
	public static long readLong(final byte[] b, final int off, final ByteOrder order) {
		if (order == ByteOrder.BIG_ENDIAN)
			return (long) (((long) readInt(b, off, ByteOrder.BIG_ENDIAN) << 32) | ((long) readInt(
					b, off+4, ByteOrder.BIG_ENDIAN) & 0xffffffffL));
		else
			return (long) (((long) readInt(b, off, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL) | (((long) readInt(
					b, off+4, ByteOrder.LITTLE_ENDIAN) << 32)));
	}
}

package fennevio.apps.undelete.storage.util;

import java.io.UTFDataFormatException;

/**
 * Decodes a byte array containing <i>modified</i> UTF-8 bytes as a String.
 * 
 * <p>
 * This class can decode these strings into the UTF-16 chars that Java needs to describe the strings.
 */
public class ModifiedUtf8Decoder {
	/**
	 * This class just exists to group the method below.
	 */
	private ModifiedUtf8Decoder() {
	}

	/**
	 * Decodes a byte array containing <i>modified</i> UTF-8 bytes as a String.
	 * 
	 * @param inbuf
	 *            the encoded string
	 * @param resultbuf
	 *            buffer receiving the decoded chars
	 * @param offset
	 *            the starting offset of the encoded string
	 * @param length
	 *            the number of encoded bytes to decode; error positions are relative to offset
	 */
	public static String decode(final byte[] inbuf, final char[] resultbuf, final int offset,
			final int length) throws UTFDataFormatException {
		int ix_in = 0;
		int ix_out = 0;

		while (ix_in < length) {
			if ((resultbuf[ix_out] = (char) inbuf[offset + ix_in++]) < (char) 0x80) {
				ix_out++;
				continue;
			}

			char value = resultbuf[ix_out];
			if ((value & 0xE0) == 0xC0) {
				if (ix_in >= length)
					throw new UTFDataFormatException("bad second byte at " + ix_in);

				byte v2 = inbuf[offset + ix_in++];
				if ((v2 & 0xC0) != 0x80)
					throw new UTFDataFormatException("bad second byte at " + (ix_in - 1));

				resultbuf[ix_out++] = (char) ((value & 0x1F) << 6 | (v2 & 0x3F));
			} else if ((value & 0xF0) == 0xE0) {
				if (ix_in + 1 >= length)
					throw new UTFDataFormatException("bad third byte at " + (ix_in + 1));

				byte v1 = inbuf[offset + ix_in++];
				byte v2 = inbuf[offset + ix_in++];

				if ((v1 & 0xC0) != 0x80 || (v2 & 0xC0) != 0x80)
					throw new UTFDataFormatException("bad second or third byte at "
							+ (ix_in - 2));

				resultbuf[ix_out++] = (char) ((value & 0x0F) << 12 | ((v1 & 0x3F) << 6) | (v2 & 0x3F));
			} else {
				throw new UTFDataFormatException(Integer.toString(ix_in - 1));
			}
		}

		return new String(resultbuf, 0, ix_out);
	}
}

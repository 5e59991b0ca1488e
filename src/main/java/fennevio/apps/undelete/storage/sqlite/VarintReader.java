package fennevio.apps.undelete.storage.sqlite;

import java.nio.ByteBuffer;

public final class VarintReader
{
    /**
     * If a read is attempted beyond the end of the backing buffer, then
     * {@link VarintReader#SENTINEL} is returned instead of a real
     * {@link VarintReader.Varint}. You can check against this value and
     * bail out <em>hard</em>.
     */
    public static final Varint SENTINEL = new Varint(-1L, 0);

    private VarintReader() { }

    /**
     * Read a VLQ (also known as a {@code "varint"}) from the specified
     * {@code ByteBuffer}.
     *
     * <p> An attempt to read a varint from beyond the limit of the underlying
     * buffer will return {@link VarintReader#SENTINEL} instead of a real
     * {@link VarintReader.Varint}. Check against this value to know whether
     * the result is a real one or not.</p>
     *
     * @param buffer    {@code ByteBuffer} to read.
     *
     * @return  a real {@code Varint} or {@link VarintReader#SENTINEL}
     *          if a read is attempted beyond the end of {@code buffer}.
     *
     * @see VarintReader.Varint
     */
    public static Varint readVarint(ByteBuffer buffer)
    {
        // Any exception, including running out of buffer partway through a varint, gives the
        // sentinel; bytes already read stay consumed.
        try {
            long value = 0;
            int length = 0;

            byte b = buffer.get();

            while (true) {
                // The 9th byte of a varint carries all 8 bits.
                if (length == 8) {
                    value = (value << 8) | (b & 0xFF);
                    length += 1;
                    break;
                }

                // Varints are big-endian with 7 bits per byte, and a set high bit means another
                // byte follows; for example, 0x81 0x00 gives 128 with length 2.
                value <<= 7;
                value |= b & 0x7F;

                length += 1;

                if ((b & (1 << 7)) == 0) {
                    break;
                }

                b = buffer.get();
            }

            return new Varint(value, length);
        } catch(Exception ignored) { }

        // Return this instead of null
        return SENTINEL;
    }

    /**
     * Results from a varint read.
     */
    public static class Varint
    {
        /**
         * The sentinel is a single shared instance, so its fields must not be changed.
         */
        public long value;
        public int length;

        public Varint(long value, int length)
        {
            this.value = value;
            this.length = length;
        }

        @Override
        public String toString() {
            return String.format("{[%s]: %s}", length, value);
        }
    }
}

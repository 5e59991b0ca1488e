/*
 * Maps SQLite record serial type codes to value kinds. Lookup turns a code into a constant,
 * getContentSize gives the data bytes that code takes, and readValue decodes those bytes at the
 * buffer's position. isCompatible decides whether a value of this type may fill a column of a
 * given ColumnType. Cell relies on these methods while it parses a record header and its data.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.jvm.internal.Intrinsics;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public enum SerialType {

    NULL(ColumnType.Null),
    BYTE(ColumnType.Integer),
    SHORT(ColumnType.Integer),
    INT24(ColumnType.Integer),
    INT(ColumnType.Integer),
    LONG48(ColumnType.Integer),
    LONG(ColumnType.Integer),
    DOUBLE(ColumnType.Float),
    ZERO(ColumnType.Integer),
    ONE(ColumnType.Integer),
    RESERVED(ColumnType.Reserved),
    BLOB(ColumnType.Blob),
    STRING(ColumnType.String),
    ;

    private final ColumnType kind;

    private SerialType(ColumnType kind) {
        Intrinsics.checkParameterIsNotNull(kind, "kind");
        this.kind = kind;
    }

    /**
     * Codes 1 to 7 have fixed widths, and 0, 8, 9 and reserved codes take none; BLOB takes (code -
     * 12) / 2 bytes and STRING (code - 13) / 2, so code 23 is a 5-byte string and code 12 an empty
     * blob.
     */
    public final long getContentSize(long code) {
        long s;
        SerialType serialType = this;
        switch (serialType) {
            case NULL:
            case ONE:
            case ZERO:
            case RESERVED:
                s = 0L;
                break;
            case BYTE: {
                s = 1L;
                break;
            }
            case SHORT: {
                s = 2L;
                break;
            }
            case INT24: {
                s = 3L;
                break;
            }
            case INT: {
                s = 4L;
                break;
            }
            case LONG48: {
                s = 6L;
                break;
            }
            case LONG:
            case DOUBLE: {
                s = 8L;
                break;
            }
            case BLOB: {
                s = (code - 12L) / 2L;
                break;
            }
            case STRING: {
                s = (code - 13L) / 2L;
                break;
            }
            default: {
                s = 0L;
                break;
            }
        }
        return s;
    }

    /**
     * Reading types advance the buffer by getContentSize(code); NULL and RESERVED return null
     * without reading, and ZERO and ONE return boxed Integers.
     */
    public final Object readValue(long code, ByteBuffer i) {
        Intrinsics.checkParameterIsNotNull(i, "i");
        Object v = null;
        switch (this) {
            case NULL:
                break;
            case BYTE: {
                byte b = i.get();
                v = (byte) b;
                break;
            }
            case SHORT: {
                short b = i.getShort();
                v = (short) b;
                break;
            }
            case INT24: {
                // The signed high 16 bits shifted up plus the unsigned low byte: bytes FF FF FE
                // give -256 + 254 = -2.
                v = (int) (i.getShort() << 8) + (i.get() & 0xFF);
                break;
            }
            case INT: {
                int b = i.getInt();
                v = (int) b;
                break;
            }
            case LONG48: {
                // Built the same way from a signed int and an unsigned short, so the sign comes
                // from the first byte.
                v = (((long) i.getInt() << 16) + (i.getShort() & 0xFFFF));
                break;
            }
            case LONG: {
                long b = i.getLong();
                v = (long) b;
                break;
            }
            case DOUBLE: {
                double b = i.getDouble();
                v = (double) b;
                break;
            }
            case ZERO: {
                v = 0;
                break;
            }
            case ONE: {
                v = 1;
                break;
            }
            case BLOB: {
                byte[] b;
                b = readBytes(i, (code - 12) / 2);
                v = b;
                break;
            }
            case STRING: {
                byte[] b;
                b = readBytes(i, (code - 13) / 2);
                // The text is decoded with the platform default charset.
                Charset cs = Charset.defaultCharset();
                Intrinsics.checkExpressionValueIsNotNull(cs, "Charset.defaultCharset()");
                v = new String(b, cs);
                break;
            }
            case RESERVED: {
            }
        }
        return v;
    }

    private static byte[] readBytes(ByteBuffer i, long size) {
        // A negative or oversized length throws BufferUnderflowException before any allocation, so
        // the int cast only sees sizes within remaining().
        if (size < 0 || size > i.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] b = new byte[(int) size];
        i.get(b);
        return b;
    }

    public static final class Lookup {
        private Lookup() {}

        public final SerialType fromCode(long code) {
            // Codes 10, 11 and any negative code give RESERVED; codes from 12 up split by parity
            // into BLOB (even) and STRING (odd).
            if (code == 0)
                return NULL;
            if (code == 1)
                return BYTE;
            if (code == 2)
                return SHORT;
            if (code == 3)
                return INT24;
            if (code == 4)
                return INT;
            if (code == 5)
                return LONG48;
            if (code == 6)
                return LONG;
            if (code == 7)
                return DOUBLE;
            if (code == 8)
                return ZERO;
            if (code == 9)
                return ONE;
            if (code == 10 || code == 11)
                return RESERVED;
            if (code >= 12 && code % 2 == 0)
                return BLOB;
            if (code >= 13 && code % 2 != 0)
                return STRING;
            return RESERVED;
        }
    }

    public final boolean isCompatible(ColumnType cKind, boolean nullable) {
        Intrinsics.checkParameterIsNotNull(cKind, "cKind");
        // An Any column takes every type, NULL fits any nullable column, integers fit Float
        // columns and blobs fit String columns; ONE with Float is true, DOUBLE with Integer false.
        if (cKind == ColumnType.Any) {
            return true;
        } else if (this == NULL && nullable) {
            return true;
        } else if (this.kind == cKind) {
            return true;
        } else if (this.kind == ColumnType.Integer && cKind == ColumnType.Float) {
            return true;
        } else if (this.kind == ColumnType.Blob && cKind == ColumnType.String) {
            return true;
        } else {
            return false;
        }
    }

    static {
        // The single Lookup is built once, when the enum class initializes.
        lookup = new Lookup();
    }

    public static final Lookup lookup;

}

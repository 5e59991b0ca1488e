/*
 * Base for random-access input streams: a subclass supplies read() and readAt, which reads at a
 * given position without changing it. On top of these, this class keeps the logical position and
 * length and builds bulk reads, seeking, mark and reset, line reading and big-endian DataInput
 * decoding. The read(byte[]) forms advance position by what readAt returns and move it to length
 * on -1. All DataOutput write methods throw NoSuchMethodError, so the stream only reads.
 */
package fennevio.apps.undelete.storage.io;

import fennevio.apps.undelete.storage.util.ByteOrderReader;
import fennevio.apps.undelete.storage.util.ModifiedUtf8Decoder;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public abstract class SeekableInputStream extends InputStream implements Closeable,
        DataInput, DataOutput {

  @Override
  public abstract int read() throws IOException;

  @Override
  public int read( byte[] b, int off, int len ) throws IOException {
    // A -1 from readAt moves position to length, so later reads also report end of stream.
    int n = readAt( position, b, off, len );

    if ( n == -1 ) {
      position = length;

      return -1;
    }

    position += n;

    return n;
  }


  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public int skipBytes( final int n ) throws IOException {
    // seekTo throws when the target lies past length, so skipBytes either moves the full n or
    // fails; it never returns a shorter count.
    seekTo( position + n );

    return n;
  }

  public int seekRelative( final long offset ) throws IOException {
    seekTo( position + offset );

    return (int) offset;
  }

  public long getPosition() throws IOException {
    return position;
  }

  public long getCurrentPosition() {
    return position;
  }

  /**
   * Reads one byte at a time. LF ends a line and is consumed, and CR LF counts as one terminator.
   * A CR followed by another byte ends the line and steps back so that byte starts the next one.
   * At end of stream an empty line gives null. With maxLength set, the byte that pushes lineLen
   * past it is consumed but not appended: for maxLength 3 and input abcd the result is abc.
   */
  public String readLineSanitized( int maxLength, boolean sanitize ) throws IOException {
    StringBuilder line = new StringBuilder( 80 );

    long singleCr = 0;
    boolean crDetected = false;
    int lineLen = 0;

    while ( true ) {
      int ch = read();

      ++lineLen;

      if ( maxLength != -1 && lineLen > maxLength ) {
        return line.toString();
      }

      if ( ch == -1 ) {
        return ( line.length() != 0 ? line.toString() : null );
      } else if ( ch == 10 ) {
        return line.toString();
      }

      if ( ch == 13 ) {
        if ( crDetected ) {
          // Two CRs in a row: the line ends at the first, and the second is read again by the next
          // call.
          seekTo( singleCr );

          return line.toString();
        }

        // singleCr is the position just after the CR, where the next line starts if no LF follows.
        singleCr = getCurrentPosition();
        crDetected = true;

        continue;
      }

      // a lone CR ends the line; step back so the next read starts after it
      if ( crDetected ) {
        seekTo( singleCr );

        return line.toString();
      }

      // With sanitize on, control characters are shown as '.'.
      line.append( sanitize ? sanitize( (char) ch ) : (char) ch );
    }
  }

  @Override
  public String readLine() throws IOException {
    return readLineSanitized( -1, false );
  }

  public void seekTo( final long position ) throws IOException {
    // Seeking to exactly length is allowed and leaves the stream at its end; negative targets or
    // targets past length throw.
    if ( position > length || position < 0 ) {
      throw new IOException( "Can't seek to " + position + " length: " + length );
    }

    this.position = position;
  }

  public long getHighWaterMark() {
    return this.highWaterMark;
  }

  @Override
  public void mark( int readAheadLimit ) {
    markPosition = position;
    markLimit = readAheadLimit;
  }

  @Override
  public synchronized void reset() throws IOException {
    // Fails only when the stream moved more than markLimit bytes forward since mark; a backward
    // move makes the difference negative and always passes.
    if ( markLimit < ( position - markPosition ) ) {
      throw new IOException( "Invalid reset to " + markPosition + " from " + position + " with limit " + markLimit );
    }

    seekTo( markPosition );
  }

  public abstract int readAt( long position, byte[] buffer, int offset, int length ) throws IOException;

  @Override
  public int read( byte[] b ) throws IOException {
    int n = readAt( position, b, 0, b.length );

    if ( n == -1 ) {
      position = length;

      return -1;
    }

    position += n;

    return n;
  }

  @Override
  public boolean readBoolean() throws IOException {
    int ch = read();

    if ( ch < 0 ) {
      throw new EOFException();
    }

    return ( ch != 0 );
  }

  @Override
  public byte readByte() throws IOException {
    int ch = read();

    if ( ch < 0 ) {
      throw new EOFException();
    }

    return (byte) ( ch );
  }

  @Override
  public char readChar() throws IOException {
    // Reads two bytes big-endian, as readShort does.
    return (char) this.readShort();
  }

  @Override
  public double readDouble() throws IOException {
    return Double.longBitsToDouble( this.readLong() );
  }

  @Override
  public float readFloat() throws IOException {
    return Float.intBitsToFloat( this.readInt() );
  }

  @Override
  public void readFully( byte[] b ) throws IOException {
    this.readFully( b, 0, b.length );
  }

  @Override
  public void readFully( byte[] b, int off, int len ) throws IOException {
    // Reads until all len bytes are in; the stream ending first is an EOFException.
    for ( int n = 0, count; n < len; n += count ) {
      count = this.read( b, off + n, len - n );

      // A count of 0 also ends the loop with EOFException, so a readAt that returns 0 cannot stall
      // it.
      if ( count <= 0 ) {
        throw new EOFException();
      }
    }
  }

  @Override
  public int readInt() throws IOException {
    // Multi-byte values go through the shared 8-byte scratch and are decoded big-endian, matching
    // DataInput; bytes 00 00 01 02 read as 258.
    this.readFully( this.scratch, 0, 4 );

    return ByteOrderReader.readInt( this.scratch, 0, ByteOrder.BIG_ENDIAN );
  }

  @Override
  public long readLong() throws IOException {
    this.readFully( this.scratch, 0, 8 );

    return ByteOrderReader.readLong( this.scratch, 0, ByteOrder.BIG_ENDIAN );
  }

  @Override
  public short readShort() throws IOException {
    this.readFully( this.scratch, 0, 2 );

    return ByteOrderReader.readShort( this.scratch, 0, ByteOrder.BIG_ENDIAN );
  }

  @Override
  public int readUnsignedByte() throws IOException {
    int ch = this.read();

    if ( ch < 0 ) {
      throw new EOFException();
    }

    return ch;
  }

  @Override
  public int readUnsignedShort() throws IOException {
    return this.readShort() & ( 0xFFFF );
  }

  @Override
  public String readUTF() throws IOException {
    // The two-byte prefix counts encoded bytes, not characters; each character takes at least one
    // byte, so a char array of that size has room for all of them.
    int length = this.readUnsignedShort();

    if ( length == 0 ) {
      return "";
    }

    byte[] bytes = new byte[ length ];
    // A single read must return all bytes; a short read is not retried as in readFully and ends
    // with EOFException.
    int bytesRead = this.read( bytes, 0, bytes.length );

    if ( bytesRead != bytes.length ) {
      throw new EOFException();
    }

    return ModifiedUtf8Decoder.decode( bytes, new char[ length ], 0, length );
  }

  public long getLength() {
    return this.length;
  }

  public long getOffset() throws IOException {
    return position;
  }

  public void seek( long offset ) throws IOException {
    this.seekTo( offset );
  }

  @Override
  public void write( byte[] b ) throws IOException {
    // Every write method throws NoSuchMethodError, an Error rather than an IOException, so callers
    // catching IOException do not catch it.
    throw new NoSuchMethodError( "write" );
  }

  @Override
  public void write( byte[] b, int off, int len ) throws IOException {
    throw new NoSuchMethodError( "write" );
  }

  @Override
  public void write( int arg0 ) throws IOException {
    throw new NoSuchMethodError( "write" );
  }

  @Override
  public void writeBoolean( boolean arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeBoolean" );
  }

  @Override
  public void writeByte( int arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeByte" );
  }

  @Override
  public void writeBytes( String arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeBytes" );
  }

  @Override
  public void writeChar( int arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeChar" );
  }

  @Override
  public void writeChars( String arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeChars" );
  }

  @Override
  public void writeDouble( double arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeDouble" );
  }

  @Override
  public void writeFloat( float arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeFloat" );
  }

  @Override
  public void writeInt( int arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeInt" );
  }

  @Override
  public void writeLong( long arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeLong" );
  }

  @Override
  public void writeShort( int arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeShort" );
  }

  @Override
  public void writeUTF( String arg0 ) throws IOException {
    throw new NoSuchMethodError( "writeUTF" );
  }

  /**
   * Changes only length; position is not moved, so it can lie past the new length.
   */
  public void setLength( long size ) throws IOException {
    this.length = size;
  }

  private char sanitize( char c ) {
    // Maps the C0 controls 0 to 31, DEL 127 and the C1 controls 128 to 159 to '.'.
    return ( ( c >= 0 ) && ( c <= 31 ) ) || ( c == 127 ) ||
            ( ( c >= 128 ) && ( c <= 159 ) ) ? '.' : c;
  }

  private final byte[] scratch = new byte[ 8 ];
  /**
   * Logical stream position: read() and the read(byte[]) forms move it, while readAt works from
   * its own argument.
   */
  protected long position;
  /**
   * Fields for the repeat guard in the block streams' readAt; maxRepeats caps consecutive matching
   * calls before a 0 return.
   */
  protected int repeatCount;
  protected int maxRepeats = 200;
  protected long lastPosition;
  protected int lastLength;
  protected long length;
  protected long markPosition;
  protected int markLimit;
  /**
   * Furthest end offset recorded by readAt, exposed through getHighWaterMark.
   */
  protected long highWaterMark;

}

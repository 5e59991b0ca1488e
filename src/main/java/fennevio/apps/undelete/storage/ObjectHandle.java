/*
 * Holds a numeric handle that names a Java object kept in a static, thread-safe table, together
 * with low-level helpers for reading a volume and decoding integers. attach stores an object and
 * returns a new handle, objectOf looks it up, and detach removes and returns it; the table keeps
 * each object reachable until it is detached. Device gives positional reads and writes on a file
 * or block device. u8, u16, u32 and be32 decode unsigned values from byte arrays.
 */
package fennevio.apps.undelete.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectHandle {

  protected final long handle;

  public ObjectHandle( final long handle ) {
    this.handle = handle;
  }

  @Override
  public String toString() {
    // Appends the handle in upper-case hex, so handle 255 prints as the default Object text
    // followed by @FF.
    return String.format( "%s@%X", super.toString(), this.handle );
  }

  // The engines' native side in Java: a handle names an object kept in this table.

  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

  /**
   * incrementAndGet makes the first handle 1, so 0 is never issued, and gives each concurrent
   * attach a distinct value.
   */
  private static final AtomicLong lastHandle = new AtomicLong();

  protected static long attach( final Object object ) {
    final long h = lastHandle.incrementAndGet();
    objects.put( h, object );
    return h;
  }

  @SuppressWarnings( "unchecked" )
  protected static <T> T objectOf( final long handle ) {
    // Returns null for a handle that was never attached or is already detached; the cast is
    // unchecked, so a wrong T only fails when the caller uses the result.
    return (T) objects.get( handle );
  }

  @SuppressWarnings( "unchecked" )
  protected static <T> T detach( final long handle ) {
    return (T) objects.remove( handle );
  }

  /**
   * An open volume (a block device or a disk image file). Opened for writing when the file
   * allows it. Reads past the end give zeros.
   */
  protected static class Device {

    public final FileChannel channel;

    public final boolean writable;

    public Device( final File file ) throws IOException {
      // The access mode follows canWrite: rw when the file is writable, r otherwise, and writable
      // records which one was used.
      this.writable = file.canWrite();
      this.channel = new RandomAccessFile( file, writable ? "rw" : "r" ).getChannel();
    }

    public long size() throws IOException {
      return channel.size();
    }

    public void read( final long position, final byte[] buffer, final int offset, final int length ) throws IOException {
      final ByteBuffer bb = ByteBuffer.wrap( buffer, offset, length );
      while ( bb.hasRemaining() ) {
        // Each read targets the start position plus the bytes already filled (bb.position() minus
        // offset); once the channel reports end of file, the rest of the range is zero-filled,
        // e.g. asking for 10 bytes with 4 before the end gives those 4 and six zeros.
        if ( channel.read( bb, position + bb.position() - offset ) < 0 ) {
          while ( bb.hasRemaining() ) bb.put( (byte) 0 );
        }
      }
    }

    public byte[] read( final long position, final int length ) throws IOException {
      final byte[] b = new byte[ length ];
      read( position, b, 0, length );
      return b;
    }

    public void write( final long position, final byte[] buffer, final int length ) throws IOException {
      final ByteBuffer bb = ByteBuffer.wrap( buffer, 0, length );
      while ( bb.hasRemaining() ) {
        // A positional write can write fewer bytes than asked, so it loops, advancing the target
        // by what has already been written.
        channel.write( bb, position + bb.position() );
      }
    }

    public void close() {
      try {
        channel.close();
      } catch ( IOException e ) {
        // nothing left to release
      }
    }
  }

  protected static int u8( final byte[] b, final int off ) {
    return b[ off ] & 0xFF;
  }

  protected static int u16( final byte[] b, final int off ) {
    return ( b[ off ] & 0xFF ) | ( ( b[ off + 1 ] & 0xFF ) << 8 );
  }

  protected static long u32( final byte[] b, final int off ) {
    // Combines two little-endian halves; bytes 01 00 00 80 give 0x80000001, returned as a positive
    // long.
    return ( u16( b, off ) | ( (long) u16( b, off + 2 ) << 16 ) ) & 0xFFFFFFFFL;
  }

  protected static long be32( final byte[] b, final int off ) {
    // Big-endian: the first byte is the most significant, so 00 00 01 02 gives 258.
    return ( ( (long) ( b[ off ] & 0xFF ) << 24 ) | ( ( b[ off + 1 ] & 0xFF ) << 16 )
            | ( ( b[ off + 2 ] & 0xFF ) << 8 ) | ( b[ off + 3 ] & 0xFF ) ) & 0xFFFFFFFFL;
  }
}

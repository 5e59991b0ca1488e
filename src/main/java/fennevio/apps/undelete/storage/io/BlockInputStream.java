/*
 * Presents a file on a FileSystem as a seekable byte stream built from fixed-size blocks. Stream
 * position p falls in virtual block (offset + p) / blockSize at byte (offset + p) % blockSize. The
 * BlockIndexMapper turns that virtual index into a source block, which loadBlock reads into the
 * single cached buffer. readAt copies across block boundaries without moving position, while
 * read() returns one byte and advances it. A block that maps to -1 or fails to read raises
 * EOFException.
 */
package fennevio.apps.undelete.storage.io;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import tiny.lib.log.LogUtils;

import java.io.EOFException;
import java.io.IOException;

public class BlockInputStream extends SeekableInputStream {

  private final FileSystem source;

  private final BlockIndexMapper indexMapper;

  private final int blockSize;

  private final int offset;

  private long currentBlock = -1;

  private byte[] buffer;

  public BlockInputStream( final FileSystem source, final BlockIndexMapper mapper,
                           final long length, final int offset ) {
    this.source = source;
    this.indexMapper = mapper;
    this.offset = offset;

    int bs = 0;

    // If the block size cannot be fetched, blockSize and length both become 0 and every later read
    // reports end of stream.
    try {
      bs = source.getBlockSize();
      this.length = length;
    } catch ( RemoteException e ) {
      bs = 0;
      this.length = 0;
    }

    this.blockSize = bs;
  }


  @Override
  public synchronized int readAt( final long readPosition, final byte[] buffer,
                                  final int offset, final int length ) throws IOException {
    if ( readPosition >= this.length || this.blockSize == 0 ) {
      return -1;
    }

    // Repeat guard: while the stream position and the requested length equal lastPosition and
    // lastLength, repeatCount grows, and past maxRepeats the call returns 0 instead of reading.
    if ( ( this.position == this.lastPosition ) && ( this.lastLength == length ) ) {
      if ( this.repeatCount++ > this.maxRepeats ) {
        LogUtils.logMessage( "BlockIo", "read(): reached max cycles!" );

        return 0;
      }
    } else {
      this.repeatCount = 0;
    }

    long blockNum = 0;
    long position = readPosition;

    int outOffset = offset;
    int remaining = length;
    int totalRead = 0;

    while ( remaining > 0 ) {
      try {
        // Example: offset 100, blockSize 512, position 500 gives block 600 / 512 = 1 and, below,
        // blockOffset 88, so at most 424 bytes come from this block.
        blockNum = ( ( this.offset + position ) / this.blockSize );

        if ( blockNum == -1 ) {
          return ( totalRead == 0 ? -1 : totalRead );
        }

        // Only a change of block triggers a load; consecutive reads inside one block reuse the
        // buffer.
        if ( this.currentBlock != blockNum ) {
          if ( !this.loadBlock( blockNum ) ) {
            throw new EOFException();
          }

          this.currentBlock = blockNum;
        }

        final int blockOffset = (int) ( ( this.offset + position ) % this.blockSize );
        // Copies the least of the bytes left in the stream, the bytes still requested and the
        // bytes left in this block.
        final int lengthInBlock =
                (int) Math.min( ( this.length - position ), Math.min( remaining, this.blockSize - blockOffset ) );

        System.arraycopy( this.buffer, blockOffset, buffer, outOffset + totalRead, lengthInBlock );

        totalRead += lengthInBlock;
        remaining -= lengthInBlock;
        position += lengthInBlock;

        // Reaching length ends the loop even with bytes still requested, so the call returns a
        // short count.
        if ( position < this.length ) {
          continue;
        }

        position = this.length;
      } catch ( EOFException ex ) {
        throw ex;
      } catch ( Exception ex ) {
        LogUtils.logError( "BlockIo", "Error on reading data block index %s in position %s, buffer: %s",
                ex, new Object[]{ this.currentBlock, this.position, ( this.buffer != null ? "valid" : "null" ) } );

        return ( totalRead == 0 ? -1 : totalRead );
      }

      break;
    }

    this.highWaterMark = Math.max( position, this.highWaterMark );

    return totalRead;
  }

  @Override
  public synchronized int read() throws IOException {
    if ( this.position >= this.length ) {
      return -1;
    }

    final long blockNum = ( this.offset + this.position ) / this.blockSize;

    if ( this.currentBlock != blockNum ) {
      if ( !this.loadBlock( blockNum ) ) {
        throw new EOFException();
      }

      this.currentBlock = blockNum;
    }

    final int blockOffset = (int) ( ( this.position + this.offset ) % this.blockSize );

    // Unlike readAt, read() moves the stream position itself.
    ++this.position;

    return this.buffer[ blockOffset ] & 0xFF;
  }

  @Override
  public void close() throws IOException {
  }

  /**
   * Allocates the buffer once at blockSize and reports false when the mapper returns -1 for the
   * block or the read fails.
   */
  private boolean loadBlock( final long blockNum ) {
    if ( this.buffer == null ) {
      this.buffer = new byte[ blockSize ];
    }

    boolean result = false;
    // a failed read may have overwritten the buffer, so no block is current until one loads
    this.currentBlock = -1;

    try {
      result =
              ( this.indexMapper.mapIndex( blockNum ) != -1 && this.source.readBlock( this.indexMapper.mapIndex( blockNum ),
                      this.buffer ) );
    } catch ( RemoteException e ) {
      // a failed remote read counts as a missing block
    }

    return result;
  }

  public interface BlockSource {

    public BlockIndexMapper getIndexMapper();

  }

  /**
   * Maps a virtual block index of the stream to a block index in the source; -1 means the block
   * has no source.
   */
  public interface BlockIndexMapper {

    public long mapIndex( long virtualIndex );

  }

}

/*
 * Adapts a MediaDataSource to SeekableInputStream using a length given by the caller; every read
 * goes to readAt at an explicit position, and close closes the data source.
 */
package fennevio.apps.undelete.storage.io;

import android.media.MediaDataSource;

import tiny.lib.log.LogUtils;

import java.io.IOException;

public class MediaDataSourceStream extends SeekableInputStream {

  private final MediaDataSource dataSource;

  private final byte[] singleByte;

  public MediaDataSourceStream( final MediaDataSource mediaDataSource, final long length ) throws IOException {
    this.singleByte = new byte[1];
    this.dataSource = mediaDataSource;

    LogUtils.logFormat( "S", "Got fd: %s", new Object[]{ this.dataSource } );

    this.length = length;
  }

  @Override
  public int read() throws IOException {
    // Reads through a one-byte scratch array; a result of 0 or less is treated as end of stream
    // and leaves position unchanged.
    if ( this.dataSource.readAt( this.position, singleByte, 0, 1 ) <= 0 ) {
      return -1;
    }

    ++this.position;

    return singleByte[0] & 0xFF;
  }

  @Override
  public void close() throws IOException {
    this.dataSource.close();
  }

  @Override
  public int readAt( final long position, final byte[] buffer, final int offset, final int length ) throws IOException {
    int n = this.dataSource.readAt( position, buffer, offset, length );

    // Records the end of the furthest range read so far.
    this.highWaterMark = Math.max( position + n, this.highWaterMark );

    return n;
  }

}

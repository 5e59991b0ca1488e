/*
 * Exposes a RandomAccessFile as a SeekableInputStream, taking the length once at construction and
 * seeking the file before every read.
 */
package fennevio.apps.undelete.storage.io;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessStream extends SeekableInputStream {

  private final RandomAccessFile file;

  public RandomAccessStream( final RandomAccessFile file ) throws IOException {
    this.file = file;

    this.length = this.file.length();
  }

  @Override
  public int read() throws IOException {
    // The file pointer is separate from the stream position and readAt may have moved it, so each
    // read seeks first.
    this.file.seek( position );

    int ch = file.read();

    if ( ch != -1 ) {
      ++this.position;
    }

    return ch;
  }

  @Override
  public void close() throws IOException {
    this.file.close();
  }

  @Override
  public int readAt( final long position, final byte[] buffer, final int offset, final int length ) throws IOException {
    this.file.seek( position );

    int n = this.file.read( buffer, offset, length );

    this.highWaterMark = Math.max( position + n, this.highWaterMark );

    return n;
  }

}

/*
 * Exposes a file as a seekable stream whose position zero sits at a fixed byte offset in the file,
 * optionally capped at a positive length. The file is opened read-only once in the constructor.
 * Both readAt and read seek the shared file pointer before every read, so calls to them can be
 * mixed, and both raise highWaterMark as bytes are consumed.
 */
package fennevio.apps.undelete.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import fennevio.apps.undelete.storage.io.SeekableInputStream;

/**
 * Reads a file as a stream starting at a fixed byte offset.
 */
class OffsetFileReader extends SeekableInputStream {

    private RandomAccessFile raf;
    
    private Long offset;

    
    public OffsetFileReader(File file, Long offset, Long length) {
        super();
        
        try {
            this.raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            // raf stays null; reads then throw
        }

        this.length = length;
        this.offset = offset;
        
    }

    
    @Override
    public int readAt(long pos, byte[] buffer, int offset, int length) throws IOException {
        if (null == raf) 
            throw(new IOException("raf=null!"));
        
        // A length of zero or less means no cap. With offset 100, length 50, pos 40 and a 20-byte
        // request, the read is clipped to 10 bytes starting at file byte 140.
        if (this.length > 0 && pos >= this.length)
            return -1;
        this.raf.seek(this.offset + pos);
        int ret = this.raf.read(buffer, offset, this.length > 0 ? (int) Math.min(length, this.length - pos) : length);
        highWaterMark = Math.max(highWaterMark, pos + ret);
        
        return ret;
    }

    
    @Override
    public int read() throws IOException {
        if (null == raf) 
            throw(new IOException("raf=null!"));
        
        this.raf.seek(this.offset + position++);
        highWaterMark++;
        
        return this.raf.read();
    }

    @Override
    public void close() throws IOException {
        if (null != raf)
            this.raf.close();
    }

}

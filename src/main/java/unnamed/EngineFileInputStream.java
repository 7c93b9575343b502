/*
 * Presents the engine's decrypted application data as a FileInputStream that shares the raw
 * input's file descriptor. Each read, available and close call is forwarded to SslEngine, and
 * close clears the engine field, so later reads and available calls throw an IOException.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * This class is like a connecting point between real InputStream 
 * and SSL decoded data.
 *
 */
public final class EngineFileInputStream extends FileInputStream
{

    private SslEngine engine;
    private byte singleByte[];
    
    
    public EngineFileInputStream(SslEngine engineWrapped)
    	throws IOException
    {
        // The cast assumes the engine's raw input is a FileInputStream. If this constructor
        // throws, SslEngine falls back to EngineInputStream.
        super(((FileInputStream)engineWrapped.input).getFD());
        engine = engineWrapped;
        singleByte = new byte[1];
    }

    
    
    
    public void close()
        throws IOException
    {
    	SslEngine sslEngine;
    	if((sslEngine = engine) != null)
    	{
    	    // The field is cleared before the session is notified, so only the first close reaches
    	    // it.
    	    engine = null;
    	    sslEngine.notifyClosed();
    	}
    }
    
    
    
    
    public int read(byte b[])
        throws IOException
    {
    	return read(b, 0, b.length);
    }
    
    
    
    
    
    public synchronized int read()
        throws IOException
    {
    	// Masking with 255 maps a data byte to 0–255, so a 0xFF byte is not confused with the -1
    	// end marker. The method is synchronized because singleByte is shared.
    	if(read(singleByte, 0, 1) == -1)
    	    return -1;
    	else
    	    return singleByte[0] & 255;
    }
    
    
    
    
    
    public int read(byte b[], int off, int len)
        throws IOException
    {
	    SslEngine sslEngine;
	    if((sslEngine = engine) == null)
	        throw new IOException("Stream is closed");
	    else
	        return sslEngine.readBuffered(b, off, len);
    }
    
    
    
    
    
    public int available()
        throws IOException
    {
    	SslEngine sslEngine;
    	if((sslEngine = engine) == null)
    	    throw new IOException("Stream is closed");
    	else
    	    return sslEngine.available();
    }
    
    
    
    
    
    public synchronized long skip(long n)
        throws IOException
    {
    	long count;
    	// Skips one byte at a time and stops early at end of stream. For example, n=10 with 4
    	// bytes left returns 4.
    	for(count = 0L; count < n && read() >= 0; count++);
    	return count;
    }
    
    
    
    
    /**
     * Empty, so collecting this wrapper runs no inherited finalization on the shared descriptor.
     */
    public void finalize()
    {
    }
}

/*
 * Adapts the engine's buffered application data to InputStream. Reads and available go to
 * SslEngine.readBuffered and SslEngine.available. Close detaches the engine and asks the session
 * to close, after which reads and available throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Input stream that reads the SSL decoded data from the engine.
 *
 */
public final class EngineInputStream extends InputStream
{

    private SslEngine engine;
    private byte singleByte[];

    
    public EngineInputStream(SslEngine sslengine)
        throws IOException
    {
        engine = sslengine;
        singleByte = new byte[1];
    }

    
    public void close()
        throws IOException
    {
    	SslEngine sslengine;
    	if((sslengine = engine) != null)
    	{
    	    // Clearing the field before notifying makes repeated closes do nothing.
    	    engine = null;
    	    sslengine.notifyClosed();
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
    	// Single-byte reads go through the shared one-byte array, hence synchronized. The byte is
    	// masked to 0–255 so only end of stream yields -1.
    	if(read(singleByte, 0, 1) == -1)
    	    return -1;
    	else
    	    return singleByte[0] & 255;
    }

    
    public int read(byte b[], int off, int len)
        throws IOException
    {
	    SslEngine sslengine;
	    // The engine is read into a local once, so the check and the call use the same reference.
	    if((sslengine = engine) == null)
	        throw new IOException("Stream is closed");
	    else
	        return sslengine.readBuffered(b, off, len);
    }

    
    public int available()
        throws IOException
    {
    	SslEngine sslengine;
	    if((sslengine = engine) == null)
	        throw new IOException("Stream is closed");
	    else
	        return sslengine.available();
    }

    
    public synchronized long skip(long n)
        throws IOException
    {
    	long count;
    	// Skips byte by byte, so it can block, and it returns early with the count skipped if the
    	// stream ends.
    	for(count = 0L; count < n && read() >= 0; count++);
    	return count;
    }

    public void finalize()
    {
    }
}

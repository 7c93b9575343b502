/*
 * Adapts the engine's record writer to OutputStream. Every write is sent immediately as a type 23
 * record, flush reaches the raw output stream, and close detaches the engine once and asks the
 * session to close.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EngineOutputStream extends OutputStream
{

    private SslEngine engine;
    private byte singleByte[];

    public EngineOutputStream(SslEngine sslengine)
        throws IOException
    {
    	singleByte = new byte[1];
    	engine = sslengine;
    }

    public void close()
        throws IOException
    {
    	SslEngine sslengine;
    	if((sslengine = engine) != null)
    	{
    	    engine = null;
    	    sslengine.notifyClosed();
    	}
    }

    public void flush()
        throws IOException
    {
    	SslEngine sslengine;
    	if((sslengine = engine) == null)
    	    throw new IOException("Stream is closed");
    	else
    	    sslengine.output.flush();
    }

    public synchronized void write(int i)
        throws IOException
    {
    	// Only the low 8 bits of i are sent; synchronized because singleByte is shared.
    	singleByte[0] = (byte)i;
    	write(singleByte, 0, 1);
    }

    public void write(byte b[])
        throws IOException
    {
    	write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len)
        throws IOException
    {
    	SslEngine sslengine;
    	// Close 1 forces the buffered record out at the end of each call without flushing the
    	// socket stream.
    	if((sslengine = engine) == null)
    	    throw new IOException("Stream is closed");
    	else
    	    sslengine.writeRecords(23, b, off, len, 1);
    }

    public void finalize()
    {
    }
}

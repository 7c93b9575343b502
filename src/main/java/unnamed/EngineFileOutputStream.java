/*
 * Presents the engine's record writer as a FileOutputStream that shares the raw output's file
 * descriptor. Writes become type 23 records through writeRecords with close 1, so each call sends
 * its record at once, and flush reaches the raw stream.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

public final class EngineFileOutputStream extends FileOutputStream
{

    private SslEngine engine;
    private byte singleByte[];

    public EngineFileOutputStream(SslEngine engineWrapped)
        throws IOException
    {
    	// Assumes a FileOutputStream raw output. SslEngine uses EngineOutputStream instead if this
    	// constructor throws.
    	super(((FileOutputStream)engineWrapped.output).getFD());
    	singleByte = new byte[1];
    	engine = engineWrapped;
    	singleByte = new byte[1];
    }

    public void close()
        throws IOException
    {
    	SslEngine sslengine;
    	if((sslengine = engine) != null)
    	{
    	    // Cleared first, so only the first close notifies the session; after that, writes and
    	    // flush throw.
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
    	// Only the low 8 bits of i are written.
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
    	if((sslengine = engine) == null)
    	    throw new IOException("Stream is closed");
    	else
    	    sslengine.writeRecords(23, b, off, len, 1);
    }

    /**
     * Empty, so collecting this wrapper runs no inherited finalization on the shared descriptor.
     */
    public void finalize()
    {
    }
}

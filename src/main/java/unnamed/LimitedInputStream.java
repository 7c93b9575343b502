package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over a connection's input that is limited to a given number of
 * bytes.
 */
public final class LimitedInputStream extends InputStream
{
    /**
     * remaining is -1 after close or an early end of the underlying stream, which tells it apart
     * from 0, meaning fully read.
     */
    public HttpConnection source;
    public InputStream    stream;
    public int            remaining;

    public LimitedInputStream(
	HttpConnection source,
	int            length)
    {
	this.source = source;
	// source must be a SocketConnection.
	this.stream = ((SocketConnection)source).in;
	this.remaining = length;
    }

    public synchronized int read(
	byte[] data,
	int    offset,
	int    length) throws IOException
    {
	if (remaining <= 0) {
	    return -1;
	}

	if (remaining < length) {
	    length = remaining;
	}

	// A zero-length read returns 0 and leaves remaining unchanged.
	if ((length = stream.read(data, offset, length)) >= 0) {
	    remaining -= length;
	} else {
	    remaining = -1; // The underlying stream ended early.
	}

	return length;
    }

    public int read(
	byte[] data) throws IOException
    {
	return read(data, 0, data.length);
    }

    public synchronized int read() throws IOException
    {
	if (remaining <= 0) {
	    return -1;
	}

	int b;
	if ((b = stream.read()) >= 0) {
	    --remaining;
	} else {
	    remaining = -1; // The underlying stream ended early.
	}

	return b;
    }

    public synchronized int available() throws IOException
    {
	if (remaining <= 0) {
	    return 0;
	}

	int available;
	return (available = stream.available()) > remaining ? remaining : available;
    }

    /**
     * If the whole segment has been read, the connection is handed back via
     * HttpConnection.release(); otherwise the underlying stream is closed.
     */
    public synchronized void close() throws IOException
    {
	// Only an exactly consumed segment hands the connection back. A partly read or ended stream is
	// closed instead.
	if (remaining == 0) {
	    HttpConnection.release(source);
	} else if (stream != null) {
	    stream.close();
	}

	remaining = -1;
	source = null;
	stream = null;
    }

    public void finalize()
    {
	try {
	    close();
	} catch (Exception e) {}
    }
}

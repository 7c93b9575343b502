/*
 * Runs TLS over a TCP connection, either one this socket opens itself from a host and port or a
 * connected socket passed in. Construction saves the socket timeout, drops the live timeout to 500
 * ms and hands the socket to a TlsHandshake session. The session then serves the streams, the
 * cipher suite lookup and graceful close. Address, port, timeout, linger and no-delay calls go to
 * the passed socket when there is one, else to this socket's own connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSLSocket
    extends Socket
{

    /**
     * Stays null for the host/port constructor; every forwarding method tests it to choose between
     * the passed socket and super.
     */
    private Socket delegate = null;

    private SslSession sslImpl;
    
    private boolean wrapped;

    private boolean asynchronous;
    
    private boolean closing = false;
    
    public Object attachment;    
    
    public int currentTimeout;
    public int originalTimeout;

    
    /**
     * Only a non-null context with wrapped false gets past the checks; any other input ends in
     * StoreException(1). The passed socket must be stored before the timeout calls so they act on
     * it rather than on this unconnected socket.
     */
    private void initialize(Socket wrap, boolean halfClose, SSLContext context, boolean wrapped,int port, Object attach)
        throws IOException,StoreException
    {
        if(context != null) {
            this.wrapped = wrapped;      
            if(!wrapped) {
                delegate = wrap;
                attachment = attach;
                this.asynchronous = context.asynchronous;
                originalTimeout = getSoTimeout();
                // This call also sets currentTimeout to 500, so the next line puts back the saved
                // value. For example, with an original timeout of 0, the socket waits 500 ms per
                // read while currentTimeout still reads 0.
                setSoTimeout(500);
                currentTimeout = originalTimeout;
                sslImpl = new TlsHandshake(this,halfClose,context,port,!this.asynchronous);
                return;
            }
        }
        throw new StoreException(1);
    }

    
    /**
     * With true, restores the timeout saved in initialize. With false, closes the underlying
     * connection directly and skips the session's graceful close in close().
     */
    public final void closeOrRestore(boolean original)
        throws IOException
    {        
        if(original)
            setSoTimeout(originalTimeout);
        else {
            if(null == delegate)
                super.close();
            else
                delegate.close();
        }
    }
    
    
    
    public final OutputStream getRawOutputStream()
        throws IOException
    {
        return((null == delegate)?super.getOutputStream():delegate.getOutputStream());
    }


    public final InputStream getRawInputStream()
        throws IOException
    {
        return((null == delegate)?super.getInputStream():delegate.getInputStream());
    }

    
    
    public SSLSocket(String host, int port, SSLContext context, boolean halfClose, Object attach)
        throws UnknownHostException,IOException,SslException
    {
    	super(host, port);
    	// Passing no socket leaves the passed-socket field null, so this object's own connection
    	// serves all later calls.
    	initialize(null, halfClose, context, false, port, attach);
	}
    
    
    
    /**
     * Creates the {@code SSLSocket} over a connected socket.
     *
     * @param wrap native {@code Socket} object instance
     * @param halfClose on close, wait for the peer's close_notify and leave {@code wrap} open
     * @param context SSL context object to create the TLS engine.
     * @param wrapped must be {@code false}; {@code true} is rejected
     * @param attach an arbitrary object to associate with the secure socket
     * @throws NullPointerException if {@code wrap} is {@code null}
     * @throws SocketException socket is closed
     */
    public SSLSocket(Socket wrap, boolean halfClose, SSLContext context, 
            boolean wrapped, Object attach)
            throws IOException,SslException
    {    	
    	if(wrap == null)
    		throw new NullPointerException("Passed socket is null reference");
        if(wrap.isClosed())
            throw new SocketException("Socket is not connected");

    	initialize(wrap, halfClose, context, wrapped, wrap.getPort(), attach);
    }



    /**
     * Closes the SSL connection and corresponding streams.
     */
    public void close()
        throws IOException
    {
        // The flag is set even when no session exists and the method returns early.
        closing = true;
    	if(sslImpl == null)
            return;        
        sslImpl.closeGracefully();
    }

    
    public OutputStream getOutputStream()
        throws IOException
    {
       	return(sslImpl.getOutputStream());
    }

    
    
    public InputStream getInputStream()
        throws IOException
    {
    	return(sslImpl.getInputStream());
    }

    
    
    public InetAddress getInetAddress()
    {
        return((delegate == null)?super.getInetAddress():delegate.getInetAddress());
    }

    
    
    public InetAddress getLocalAddress()
    {
        return((delegate == null)?super.getLocalAddress():delegate.getLocalAddress());
    }

    
    
    public int getPort()
    {
        return((delegate == null)?super.getPort():delegate.getPort());
    }

    
    
    public int getLocalPort()
    {
        return((delegate == null)?super.getLocalPort():delegate.getLocalPort());
    }

    
    
    public synchronized void setSoTimeout(int ms)
        throws SocketException
    {
    	if(delegate == null)
            super.setSoTimeout(ms);
    	else
            delegate.setSoTimeout(ms);
        // Records every timeout set through this method, including the 500 ms from initialize.
        currentTimeout = ms;
    }

    
    
    public synchronized int getSoTimeout()
        throws SocketException
    {
    	return((delegate == null)?super.getSoTimeout():delegate.getSoTimeout());
    }

    
    
    public void setSoLinger(boolean on, int value)
        throws SocketException
    {
    	if(delegate == null)
    		super.setSoLinger(on, value);
    	else
            delegate.setSoLinger(on, value);
    }

    
    
    public int getSoLinger()
        throws SocketException
    {
    	return((delegate == null)?super.getSoLinger():delegate.getSoLinger());
    }

    
    
    public void setTcpNoDelay(boolean on)
        throws SocketException
    {
        if(delegate == null)
    	    super.setTcpNoDelay(on);
        else
            delegate.setTcpNoDelay(on);
    }

    
    
    public boolean getTcpNoDelay()
        throws SocketException
    {
    	return((delegate == null)?super.getTcpNoDelay():delegate.getTcpNoDelay());
    }

    
    
    public String toString()
    {
    	return(new StringBuffer("SSLSocket[").append((delegate == null)?super.toString():delegate.toString()).append("]").toString());
    }    

    
    
    public String getCipherSuiteName()
    {
        // Looks up the suite id of the session's output state; an id missing from
        // SSLContext.SUITE_IDS yields "<UNKNOWN>".
        return(SSLContext.suiteName(sslImpl.getOutputState().cipherSuite));
    }

}

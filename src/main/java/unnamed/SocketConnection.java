/*
 * Holds one socket and its streams. defaultPort, not the port argument, decides whether connect
 * wraps the socket in SSLSocket with the shared config: defaultPort 443 wraps even a connection to
 * 8080. connectPlain never wraps, and upgradeToSsl wraps an already open socket; each connect
 * closes any previous socket first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnection {

    public OutputStream out;
    public InputStream in;
    public Socket socket;
    public int defaultPort;
    public int soTimeout;

    /**
     * Shared by every connection and passed at each wrap.
     */
    public static SSLContext config;
    public static String defaultName = SSLContext.VERSION_STRING;

    public static void setConfig(SSLContext config) {
        SocketConnection.config = config;
    }

    /**
     * Close errors are ignored; in and out keep their old stream references.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (Exception e) {
            }
            socket = null;
        }
    }

    public void connect(String host, int port) throws IOException, UnknownHostException {
        close();
        socket = (this.defaultPort == 443) ? (Socket)
             new SSLSocket(new Socket(host, port), false, config, false, null)
             : new Socket(host, port);
        if ((HttpConnection.traceLevel > 0) && (this.defaultPort == 443)) {
             HttpConnection.traceStream.println("HTTPS: Connection cipher suite = " + ((SSLSocket)socket).getCipherSuiteName());
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void upgradeToSsl() throws IOException, UnknownHostException {
        // Needs an open socket; does nothing unless defaultPort is 443, and refetches the streams
        // so later I/O goes through the wrapper.
        if (defaultPort == 443) {
             socket = new SSLSocket(socket, false, config, false, null);
	     if (HttpConnection.traceLevel > 0) {
		HttpConnection.traceStream.println("HTTPS: Connection cipher suite = " + ((SSLSocket)socket).getCipherSuiteName());
	     }
             in = socket.getInputStream();
             out = socket.getOutputStream();
        }
    }

    public void connectPlain(String host, int port) throws IOException, UnknownHostException {
        close();
        socket = new Socket(host, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

}

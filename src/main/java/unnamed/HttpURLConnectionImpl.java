/*
 * Implements an HTTP URL connection on top of HttpConnection. Request headers live in a flat array
 * of key/value pairs, with keys at even and values at odd slots; the used part ends at the first
 * pair whose value is null. The static helpers search and edit that array from a start offset.
 * Slots 0 to 5 are preset with accept, user-agent and host, and redirects rewrite host in slot 5
 * directly. getInputStream connects lazily, sends the request with any buffered body, follows
 * retries and caches the body stream, and the response-header getters call it first.
 */
package unnamed;

import com.ibm.km.sslite.https.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class HttpURLConnectionImpl extends HttpURLConnection {

  public Handler handler;
  public HttpConnection connection;
  public InputStream responseStream;
  public String[] headers;
  public ByteArrayOutputStream requestBody;

  /**
   * Adds a header to the table, or replaces an existing one, growing the table when full.
   */
  public static String[] putHeader(String[] headers, int start, String key, String value, boolean replace) {
    int index;
    // The scan stops at the first pair with a null value, which is where a new pair goes.
    for (index = start; index < headers.length; index += 2) {
      if (headers[index + 1] == null) {
        break;
      }
      // When replacing, the first key that matches ignoring case gets the new value; otherwise a
      // duplicate key is appended.
      if (replace && headers[index] != null && key.equalsIgnoreCase(headers[index])) {
        headers[index + 1] = value;
        return headers;
      }
    }
    // Reached only when every pair is used: 16 used slots grow to 32, and the pair lands at slots
    // 16 and 17, so callers must keep the returned array.
    if (index == headers.length) {
      System.arraycopy(headers, 0, headers = new String[index * 2], 0, index);
    }
    headers[index] = key;
    headers[index + 1] = value;
    return headers;
  }

  /**
   * Find a header in the table, case insensitive.
   */
  public static String findHeader(String[] headers, int start, String key) {
    if (headers != null) {
      for (int i = start; i < headers.length; i += 2) {
        // The used region ends at the first null value, and a key past that point is never found.
        if (headers[i + 1] == null) {
          break;
        }
        if (headers[i] != null && key.equalsIgnoreCase(headers[i])) {
          return headers[i + 1];
        }
      }
    }
    return null;
  }

  /**
   * Removes a header from the HTTP header vector, case insensitive.
   */
  public static void removeHeader(String[] headers, int bias, String key) {
    int i;
    if (headers != null) {
      key = key.toLowerCase();
      int max = headers.length - 1;
      for (i = bias; i <= max; i += 2) {
        if (headers[i + 1] == null) {
          return;
        }
        if (headers[i] != null && key.equalsIgnoreCase(headers[i])) {
          // Remove the element by copying the last used set over it
          int last = i;
          while (last + 3 <= max && headers[last + 3] != null) {
            last += 2;
          }
          headers[i] = headers[last];
          headers[i + 1] = headers[last + 1];
          headers[last] = null;
          headers[last + 1] = null;
          return;
        }
      }
    }
  }

  public HttpURLConnectionImpl(URL url, Handler handler) throws IOException {
    super(url);
    this.handler = handler;
		
   // The user agent comes from the http.agent system property, defaulting to
   // SocketConnection.defaultName.
   String hd=System.getProperty("http.agent",SocketConnection.defaultName);

  // Initialise the common request header fields. 
    headers = new String[16];
    headers[0] = "accept";
    headers[1] = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
    headers[2] = "user-agent";
    headers[3] = hd;
		
		headers[4]="host";
		
    String host = url.getHost();
    int port;
    int protocolPort = "https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80;
    headers[5]=(((port = url.getPort()) == -1 || port == protocolPort) ? host : host + ":" + port);
  }
 
    

  public void setRequestProperty(String key, String value) {
    if (this.connected) {
      throw new IllegalAccessError("Already connected");
    }
    // Set-cookie values are always appended as separate pairs; any other key replaces an existing
    // value.
    headers = putHeader(headers, 0,key, value, !"set-cookie".equalsIgnoreCase(key));
  }

  public String getRequestProperty(String key) {
    return findHeader(headers, 0, key);
  }

  public String getHeaderField(String key) {
    try {
      getInputStream();
      // The search starts at slot 2, so the first response pair is never matched by name; any
      // failure returns null.
      return findHeader(connection.headers, 2, key);
    } catch (Exception e) {
    }
    return null;
  }

  public String getHeaderFieldKey(int n) {
    int i;
    try {
      getInputStream();
      // Positional lookup has no offset: n maps to slot n*2, so n = 0 returns the first stored
      // pair.
      if (n >= 0 && (i = n * 2) < connection.headers.length) {
        return connection.headers[i];
      }
    } catch (Exception e) {
    }
    return null;
  }

  public String getHeaderField(int n) {
    int i;
    try {
      getInputStream();
      if (n >= 0 && (i = n * 2) < connection.headers.length) {
        return connection.headers[i + 1];
      }
    } catch (Exception e) {
    }
    return null;
  }

  public boolean usingProxy() {
    return connected ? connection.usingProxy : false;
  }

  /**
   * Connect to the server, or update the redirect mode of an existing connection.
   */
  public void connect() throws IOException {
    // Mode 0 when redirects are followed, 5 otherwise; an open connection only has its mode
    // updated.
    int mode = HttpURLConnection.getFollowRedirects() ? 0 : 5;

    if (this.connected) {
      this.connection.mode = mode;
      return;
    }
    this.connection = HttpConnection.open(this.url, handler.proxy, handler.proxyPort, handler.soTimeout, mode);
    this.connected = true;
  }

  public void disconnect() {
    if (this.connected) {
      // Resets the response code and clears connected, so the next getInputStream opens a fresh
      // connection.
      this.responseCode = -1;
      this.connection.close();
      this.connection = null;
      this.connected = false;
    }
  }

  public synchronized InputStream getInputStream() throws IOException {
    String s;
    String u;
    int i;

    if (!this.doInput) {
      throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");
    }
    // The body stream is cached, so later calls return it without sending again.
    if (this.responseStream == null) {
      try {
        connect();
        // i starts at the connection's mode and is passed as the mode to each new connection,
        // rising by one per retried request.
        i = connection.mode;
        // sendRequest returns null to end the loop; otherwise the string is the proxy URL for 305
        // or the redirect location.
        while ((s = this.connection.sendRequest(this.method, this.headers, this.requestBody)) != null) {
          if (this.connection.responseCode == 401) {
            // On 401 the same connection reconnects and the loop resends the request.
            this.connection.connect();
          } else if (this.connection.responseCode == 305) {
            // Use Proxy: reconnect through the proxy given in the response
            URL u2 = (new URL(s));
            this.connection = HttpConnection.open(this.url, u2.getHost(), u2.getPort(), this.handler.soTimeout, i);
          } else {
            // Redirect to a new URL
            this.url = new URL(this.url, s);
            u = this.url.getHost();
            int protocolPort = "https".equals(this.url.getProtocol()) ? 443 : 80;
            int port;
            s = (((port = this.url.getPort()) == -1 ? protocolPort : port) == protocolPort) ? "" : ":" + port;
            // Writes slot 5 directly, relying on the constructor placing the host value there.
            this.headers[5]=u + s;

            // Open a new connection to the new host/port
            this.connection = HttpConnection.open(this.url, handler.proxy, handler.proxyPort, handler.soTimeout, i);
            if (!HttpConnection.strictPostRedirect && this.method.equals("POST")) {
              // Unless strict, a redirected POST is repeated as a GET without a body (set directly:
              // setRequestMethod refuses a connected instance)
              this.method = "GET";
              this.requestBody = null;
            }
          }
          i++;
        }
        return this.responseStream = this.connection.bodyStream;
      } catch (IOException e) {
        if (HttpConnection.traceLevel > 3) {
          HttpConnection.traceStream.println("HTTP : " + e);
        }

        // Disconnect now so that no other request uses this connection.
        this.disconnect();
        throw e;
      } catch (Exception e) {
        // Disconnect now so that no other request uses this connection.
        this.disconnect();
        // Failures other than IOException are wrapped so callers see only IOException subtypes.
        throw new ProtocolException("HTTP: " + e);
      }
    } else {
      return this.responseStream;
    }
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    if (!this.doOutput) {
      throw new ProtocolException("Cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
    }
    // Asking for output turns a GET into a POST; methods other than POST and PUT are refused.
    if (this.method.equals("GET")) {
      this.method = "POST";
    } else if (!"POST".equals(this.method) && !"PUT".equals(this.method)) {
      throw new ProtocolException("HTTP method " + this.method + " doesn't support output");
    }

    // Once the response has been read, the body can no longer be written.
    if (this.responseStream != null) {
      throw new ProtocolException("Cannot write output after reading input.");
    }

    connect();
    // The body is buffered in memory and reused on repeated calls; getInputStream passes it to
    // sendRequest.
    if (this.requestBody == null) {
      this.requestBody = new ByteArrayOutputStream();
    }
    return this.requestBody;
  }

}

/*
 * Opens and drives one HTTP/1.x client connection over a SocketConnection. open either takes a
 * matching idle connection from the shared ConnectionCache or builds a new one, and the
 * constructor calls connect to go direct, through a plain proxy, or through a CONNECT tunnel for
 * HTTPS. sendRequest writes the request text and body and then calls readResponse, which reads the
 * status line and header fields into headers, handles interim 100, redirect and 401 replies, and
 * leaves bodyStream set for the caller. When the reply allows keep-alive, the connection is marked
 * reusable with an expiry and a request budget, and release hands it back to the cache or closes
 * it. All settings and the cache are static and are filled by loadProperties when the class loads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * One connection to a host, either direct or through an HTTP proxy or an HTTPS CONNECT tunnel. It
 * can be kept alive and pooled in connectionCache, keyed by host, port and the scheme's default
 * port.
 */
public class HttpConnection extends SocketConnection {

    // General Properties
    public static String httpVersion = " HTTP/1.0";

    /**
     * Set to System.out by loadProperties only when traceLevel is non-zero, and every use here
     * sits behind a traceLevel check. Above 0 connection events are printed, above 1 full requests
     * and responses, and above 4 debug is also turned on in SocketConnection.config.
     */
    public static PrintStream traceStream;
    public static int traceLevel;

    // Flag for deactivating the proxy for a request.
    public static boolean bypassProxy;

    /**
     * True only when the http.keepAlive property is set to something other than true; then no
     * keep-alive headers are sent and no response makes a connection reusable.
     */
    public static boolean keepAliveDisabled;
    public static boolean strictPostRedirect;

    // Properties
    public static String[] nonProxyHosts;

    /**
     * The HTTPS proxy falls back to the HTTP proxy when https.proxyHost is unset; a null host
     * means no proxy of that kind.
     */
    public static String httpsProxyHost, httpProxyHost;
    public static int httpsProxyPort, httpProxyPort;

    public static int maxConnections, keepAliveTime;

    /**
     * Shared pool of idle connections and cached credentials; created by the first loadProperties
     * call and cleared on every later one.
     */
    public static ConnectionCache connectionCache;
    /**
     * Next idle connection in the cache's chain for the same host, port and default port; set and
     * cleared by ConnectionCache.
     */
    public HttpConnection nextCached;

    public URL url;
    /**
     * Explicit proxy given to open; when non-null, connect tunnels through it and skips both the
     * configured proxies and the non-proxy host list.
     */
    public String proxyHost;
    public int proxyPort;
    public String host;
    public int port;
    /**
     * True after connecting through a proxy; for plain HTTP it selects Proxy-Connection instead of
     * Connection in requests and replies.
     */
    public boolean usingProxy;
    /**
     * Set true only by readResponse when the reply allows keep-alive with a known body length;
     * connect resets it, which also limits sendRequest to one reconnect.
     */
    public boolean reusable;
    /**
     * Set once the Authenticator has been asked for this connection, so a second 401 is not
     * answered by prompting again.
     */
    public boolean authRetried;
    public boolean http11;
    /**
     * Credential text sent after Authorization: Basic; cleared after a 401 that could not be
     * answered.
     */
    public String password;
    public String authScheme;
    public String realm;
    public int responseCode;
    /**
     * Status line at index 1 and header name/value pairs from index 2, the layout that
     * findHeader(headers, 2, ...) reads.
     */
    public String[] headers;
    /**
     * Requests still allowed on this connection, from the Keep-Alive max= value or 100; release
     * decrements it.
     */
    public int remainingRequests;
    /**
     * Wall-clock milliseconds after which ConnectionCache.evictExpired closes this connection
     * while it sits in the cache.
     */
    public long keepAliveExpiry;
    /**
     * Stored by open; when it is 5, readResponse does not return redirects as a location.
     */
    public int mode;
    /**
     * Stream the caller reads the body from: a LimitedInputStream over a known length, or the raw
     * socket stream.
     */
    public InputStream bodyStream;


    static {
        // Runs at class load, so the settings and connectionCache exist before open or release use
        // them.
        loadProperties();
    }


    /* Loads the HTTP(S) settings from the system properties. */
    public static synchronized void loadProperties() {

        // HTTP version to use
        String v;
        // Only a case-insensitive match of HTTP/1.1 changes the version; any other value keeps the
        // current one.
        if (((v = System.getProperty("http.version")) != null) &&
                v.toUpperCase().equals("HTTP/1.1"))
            httpVersion = " HTTP/1.1";

        // HTTP Proxy Server
        if ((httpProxyHost = System.getProperty("http.proxyHost")) == null) {
            // Without http.proxyHost the older proxyHost and proxyPort properties are read; either
            // way the port defaults to 8080.
            httpProxyHost = System.getProperty("proxyHost");
            httpProxyPort = Integer.getInteger("proxyPort", 8080).intValue();
        } else
            httpProxyPort = Integer.getInteger("http.proxyPort", 8080).intValue();
        // An empty host string is treated like an unset one, so no HTTP proxy is used.
        if (httpProxyHost != null && httpProxyHost.length() == 0)
            httpProxyHost = null;

        // HTTPS Proxy Server
        if ((httpsProxyHost = System.getProperty("https.proxyHost")) == null) {
            // HTTPS reuses the HTTP proxy host and port, which may themselves be null.
            httpsProxyHost = httpProxyHost;
            httpsProxyPort = httpProxyPort;
        } else if (httpsProxyHost.length() == 0) {
            // An explicitly empty https.proxyHost turns the HTTPS proxy off even when an HTTP
            // proxy is set.
            httpsProxyHost = null;
        } else {
            httpsProxyPort = Integer.getInteger("https.proxyPort", 8080).intValue();
        }

        // Max # Of Connections
        maxConnections = Integer.getInteger("http.maxConnections", 2).intValue();
        // Zero or negative values fall back to 2.
        if (maxConnections <= 0)
            maxConnections = 2;

        // Debug Mode
        traceLevel = Integer.getInteger("http.traceLevel", 0).intValue();
        if (traceLevel != 0)
            traceStream = System.out;


        // Seconds a kept-alive connection stays cached when the server sends no timeout= value.
        keepAliveTime = Integer.getInteger("http.keepAliveTime", 10).intValue();

        keepAliveDisabled = System.getProperty("http.keepAlive") != null &&
                !Boolean.getBoolean("http.keepAlive");

        strictPostRedirect = Boolean.getBoolean("http.strictPostRedirect");

        // With https.trustAll set, a KeyRingLoader becomes the shared SSL config, unless a config
        // already exists.
        if (Boolean.getBoolean("https.trustAll") && SocketConnection.config == null)
            SocketConnection.config = new KeyRingLoader();

        String keyRing;
        if ((keyRing = System.getProperty("https.keyRing")) != null)
            KeyRingLoader.loadKeyRings(keyRing);

        if (SocketConnection.config != null)
            SocketConnection.config.debug = (traceLevel > 4);

        // non proxy hosts
        String[] nonProxy = null;
        String np;
        // The list is split on '|' and lowercased; connect matches each entry as a suffix of the
        // target host.
        if ((np = System.getProperty("http.nonProxyHosts")) != null) {
            StringTokenizer hosts = new StringTokenizer(np, "|", false);
            int nofTokens = hosts.countTokens();
            if (nofTokens > 0) {
                nonProxy = new String[nofTokens];
                nofTokens = 0;
                while (hosts.hasMoreTokens())
                    nonProxy[nofTokens++] = hosts.nextToken().toLowerCase();
            }
        }
        // Assigned even when the property is absent, so a reload drops an earlier list.
        nonProxyHosts = nonProxy;

        // On a reload, clear closes every cached connection, since evictExpired with
        // Long.MAX_VALUE finds all of them expired, and drops all cached passwords.
        if (connectionCache == null)
            connectionCache = new ConnectionCache();
        else
            connectionCache.clear();

        // Print details about the properties used.
        if (traceLevel > 1)
            traceStream.println("\n--- HTTP(S) Properties ---" +
                    "\nhttp.version            :" + httpVersion +
                    "\nhttp.proxyHost          : " + httpProxyHost +
                    "\nhttp.proxyPort          : " + httpProxyPort +
                    "\nhttp.maxConnections     : " + maxConnections +
                    "\nhttp.traceLevel         : " + traceLevel +
                    "\nhttp.keepAlive          : " + !keepAliveDisabled +
                    "\nhttp.keepAliveTime      : " + keepAliveTime +
                    "\nhttp.strictPostRedirect : " + strictPostRedirect +
                    "\nhttp.nonProxyHosts      : " + System.getProperty("http.nonProxyHosts") +

                    "\nhttps.proxyHost         : " + httpsProxyHost +
                    "\nhttps.proxyPort         : " + httpsProxyPort +
                    "\nhttps.trustAll          : " + Boolean.getBoolean("https.trustAll") +
                    "\nhttps.keyRing           : " + System.getProperty("https.keyRing") +
                    "\n");
    }


    /** Transforms a String to a byte[] using the ISO-8859-1 encoding, tracing the request if enabled */
    public static byte[] toBytes(StringBuffer request) {
        String sout = request.toString();
        if (traceLevel > 1) {
            traceStream.println("\n--- REQUEST  --- [Time: " +
                    System.currentTimeMillis() + " ms]");
            // Credentials are masked in the trace output
            traceStream.println(sout.replaceAll("(?m)^((?:Proxy-)?Authorization: Basic ).*$", "$1********"));
        }
        try {
            // ISO-8859-1 writes each char below 256 as one byte; if the charset lookup throws, the
            // platform default encoding is used.
            return sout.getBytes("ISO8859_1");
        } catch (Exception unsupported) {
            return sout.getBytes();
        }
    }


    /**
     * Parse an integer value as text following the first occurrence of s. A
     * leading 'sign' is not recognized. Returns the defaultValue if there is
     * no digit there.
     */
    public static int parseIntValue(String arg, String s, int defaultValue) {
        int parseOffset = 0;
        boolean hasDigits = false;
        int value = 0;
        int offset;

        // Example: arg "timeout=15, max=100" with s "timeout=": the first step moves parseOffset
        // from 0 to 8, then '1' and '5' build 15 and the ',' stops the loop.
        if (arg != null && (offset = arg.indexOf(s)) >= 0) {
            int len = arg.length();
            parseOffset += offset;

            // The first loop step skips the whole of s; after that offset is 1, so each further
            // step moves one character.
            offset = s.length();
            int c;
            while ((parseOffset += offset) < len &&
                    (c = (int) arg.charAt(parseOffset)) >= '0' && c <= '9') {
                hasDigits = true;
                value = value * 10 + c - '0';
                offset = 1;
            }
        }
        // A null arg, an absent s or no digit right after it all give defaultValue.
        return hasDigits ? value : defaultValue;
    }


    /** Extract the value of an option from an HTTP header */
    public static String extractValue(String headers, String option, String defVal) {
        int pos1 = 0, pos2 = 0;

        // With a null option the value starts at index 0, so for a challenge such as Basic
        // realm="x" the result is the first word, Basic.
        if (option == null || (pos2 = headers.indexOf(option)) >= 0) {
            int len = headers.length();
            pos1 = pos2 += (option == null) ? 0 : option.length();

            // A value starting with a quote runs to the next quote and excludes both quotes;
            // otherwise it runs to the next space or the end.
            if (headers.charAt(pos2) == '"') {
                pos2 = ++pos1;  // quoted string
                while (pos2 < len && headers.charAt(pos2) != '"')
                    ++pos2;
            } else
                while (pos2 < len && headers.charAt(pos2) != ' ')
                    ++pos2;
        }
        // An empty value or an absent option gives defVal.
        return (pos1 < pos2) ? headers.substring(pos1, pos2) : defVal;
    }


    /** Conditionally sets up an SSL Tunnel */
    private boolean connectTunnel(String host, int port) throws IOException {
        // Returns false only when no explicit proxy is passed and no proxy of the needed kind is
        // configured; every other path connects through the proxy or throws.
        StringBuffer tunnel = new StringBuffer(200);
        byte[] buf = new byte[256];
        int len;

        // Port 443 here is the scheme default set by the constructor, so this branch means HTTPS
        // whatever the target port is.
        if (super.defaultPort == 443) {
            // A null host means no explicit proxy, so the configured HTTPS proxy is used if there
            // is one.
            if (host == null) {
                if ((host = httpsProxyHost) == null)
                    return false;
                port = httpsProxyPort;
            }
            // Credentials cached for the proxy itself, keyed by the proxy's host and port with no
            // realm.
            String auth = connectionCache.getPassword(host, port, null);

            // Each pass opens a new socket to the proxy, so a retry after 407 sends a fresh
            // CONNECT with the new credentials.
            do {
                if (traceLevel > 0)
                    traceStream.println("HTTPS: Connect " + this.host + ":" + this.port +
                            " Proxy " + host + ":" + port);

                connectPlain(host, port);
                tunnel.setLength(0);
                // The CONNECT target is this connection's own host and port, while the local host
                // and port name the proxy.
                tunnel.append("CONNECT ").append(this.host).append(':').append(this.port).
                        append(httpVersion);
                if (auth != null)
                    tunnel.append("\r\nProxy-Authorization: ").append("Basic ").append(auth);
                tunnel.append("\r\nUser-agent: ").append(SocketConnection.defaultName);
                if (!keepAliveDisabled)
                    tunnel.append("\r\nProxy-Connection: keep-alive");
                tunnel.append("\r\n\r\n");
                super.out.write(toBytes(tunnel));
                super.out.flush();

                int status;
                do {
                    // Wait for the response, up to the empty line ending the headers.
                    len = 0;
                    boolean lineHasData = false;
                    do {
                        // The buffer doubles when full, keeping the bytes read so far.
                        if (len == buf.length)  // Dynamically grow the buffer
                        {
                            byte[] buf2 = new byte[len * 2];
                            System.arraycopy(buf, 0, buf2, 0, len);
                            buf = buf2;
                        }
                        // A read timeout is caught and the read tried again, so this waits until
                        // the proxy answers or closes.
                        try {
                            int c;
                            // End of stream before the blank line fails the tunnel.
                            if ((c = super.in.read()) < 0)
                                throw new IOException("HTTPS: Proxy connection failed");
                            // A '\n' on a line holding nothing but '\r' ends the headers, so both
                            // "\r\n\r\n" and "\n\n" stop reading.
                            if (c == '\n' && !lineHasData) {
                                buf[len++] = '\n';
                                break;
                            }
                            buf[len++] = (byte) c;
                            if (c == '\n') {
                                lineHasData = false;
                                continue;
                            }
                            if (c != '\r')
                                lineHasData = true;
                        } catch (InterruptedIOException ignored) {
                        }
                    } while (true);
                    if (traceLevel > 0)
                        traceStream.println("--- PROXY RESPONSE ---\n" + new String(buf, 0, len));

                    // Parse the response headers; interim 100 responses are skipped
                    status = parseResponseHeaders(buf, len);
                } while (status == 100);

                // On 200 the accepted credentials are cached and the socket is switched to SSL;
                // later requests go through the tunnel to the target.
                if (status == 200) {
                    if (auth != null)
                        connectionCache.storePassword(host, port, null, auth);
                    upgradeToSsl();
                    usingProxy = true;
                    return true;
                } else if (status == 407) {
                    // The rejected credentials are dropped from the cache before new ones are
                    // asked for.
                    if (auth != null)
                        connectionCache.removePassword(host, port, null);

                    String challenge;
                    if ((challenge =
                            HttpURLConnectionImpl.findHeader(headers, 2, "Proxy-Authenticate")) != null) {
                        try {
                            // The scheme is the first word of Proxy-Authenticate, Basic if empty;
                            // the realm is the text after realm=, without quotes.
                            String schem = extractValue(challenge, null, "Basic");
                            String realm = extractValue(challenge, "realm=", null);
                            PasswordAuthentication pwd;
                            char[] pwdChars;
                            // Only a non-empty password from the Authenticator leads to another
                            // CONNECT; anything else ends in the failure below.
                            if ((pwd = Authenticator.requestPasswordAuthentication(
                                    InetAddress.getByName(host), port, "https", realm, schem)) != null &&
                                    (pwdChars = pwd.getPassword()) != null && (auth = new String(pwdChars)).length() != 0) {
                                if (traceLevel > 0)
                                    traceStream.println("HTTPS: PROXY AUTHENTICATE : scheme=" + schem +
                                            ", realm=" + realm);
                                // continue goes to the do-while test, which is always true, so the
                                // loop reconnects and sends CONNECT with the new auth.
                                continue;
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException("Proxy authentication failed: " + ex);
                        }
                    }
                    throw new RuntimeException("Proxy authentication failed");
                } else
                    throw new RuntimeException("Proxy connection failed");

            } while (true);
        } else if (host == null) {
            // For plain HTTP a null host falls back to the configured HTTP proxy, and requests
            // then go to the proxy with no CONNECT.
            if ((host = httpProxyHost) == null)
                return false;
            port = httpProxyPort;
        }
        // Else (i.e. HTTP is requested) just connect with the specified proxy
        connectPlain(host, port);
        usingProxy = true;
        return true;
    }


    /** Opens the connection, through a proxy where one applies. */
    public void connect() throws IOException {
        // With a SecurityManager installed, a connect not permitted to host:port throws before
        // any socket opens.
        SecurityManager security;
        if ((security = System.getSecurityManager()) != null)
            security.checkConnect(this.host, this.port);
        // Cleared here and set again only by readResponse, so the reconnect path in sendRequest
        // runs at most once per request.
        reusable = false;

        if (proxyHost != null) {
            // The result is not checked; with a non-null proxy host connectTunnel either connects
            // or throws.
            connectTunnel(proxyHost, proxyPort);
            return;
        }
        boolean useProxy;
        // bypassProxy turns every proxy off; otherwise a host listed in nonProxyHosts is also
        // connected directly.
        if ((useProxy = !bypassProxy) && nonProxyHosts != null) {
            for (int i = 0; i < nonProxyHosts.length; i++) {
                if (this.host.endsWith(nonProxyHosts[i])) {
                    int delta;

                    if ((delta = this.host.length() - nonProxyHosts[i].length()) == 0 ||
                            (delta > 0 && this.host.charAt(delta - 1) == '.')) {
                        useProxy = false;
                        break;
                    }
                }
            }
        }
        // connectTunnel returns false when no proxy is configured, which falls through to the
        // direct connection below.
        if (useProxy && connectTunnel(null, 0))
            return;

        if (traceLevel > 0)
            traceStream.println("HTTP : CONNECT " + this.host + ":" + this.port);
        connect(this.host, this.port);
        usingProxy = false;

    }


    /** Parses the status line and the header fields into headers; returns the status code. */
    private int parseResponseHeaders(byte[] buf, int len) throws IOException {
        // headers is reused across responses, so every slot is cleared first; otherwise fields of
        // an earlier reply would remain.
        if (headers == null)
            headers = new String[16];
        else {
            int i = headers.length;
            while (--i >= 0)
                headers[i] = null;
        }

        byte b;
        // h counts the whitespace-separated tokens of the status line, token 0 being the version
        // and token 1 the status code; start is -1 between tokens.
        int status = -1, h = 0, offset = 0, start = -1;
        // Status line: version, status code, reason phrase
        for (; offset < len; ++offset) {
            if ((b = buf[offset]) != ' ' && b != '\t' && b != '\r' && b != '\n') {
                if (start < 0)
                    start = offset;
            } else {
                if (start >= 0) {   // Header Field Separator
                    if (h == 1) {
                        // A non-numeric second token makes Integer.parseInt throw
                        // NumberFormatException.
                        status = Integer.parseInt(new String(buf, start, offset - start));
                    } else if (h == 0) {
                        // The version must be at least 8 bytes and start with HTTP/; otherwise the
                        // loop stops with status still -1 and the exception below follows.
                        if (offset - start < 8 || buf[start] != 'H' || buf[start + 1] != 'T' ||
                                buf[start + 2] != 'T' || buf[start + 3] != 'P' || buf[start + 4] != '/')
                            break;
                        // Example: HTTP/1.1 sets http11, HTTP/1.0 clears it.
                        http11 = (buf[start + 5] == '1' && buf[start + 6] == '.' &&
                                buf[start + 7] != '0');
                    }
                    ++h;
                    start = -1;
                }
                if (b == '\n') {
                    // The whole status line, without its trailing '\r', is kept in headers[1].
                    headers[1] = new String(buf, 0, buf[offset - 1] == '\r' ? offset - 1 : offset);
                    break;
                }
            }
        }
        // Also reached when the status line ends before a second token.
        if (status < 0)
            throw new RuntimeException("Wrong response header");

        // Header fields
        ++offset;
        fields:
        while (offset < len) {
            byte prev = 0;
            start = -1;
            int end = 0;
            // Scans the field name up to ':'; start marks its first non-blank byte and end counts
            // trailing blanks so the name is trimmed.
            for (; offset < len && (b = buf[offset]) != ':'; ++offset) {
                if (b != ' ' && b != '\t' && b != '\r' && b != '\n') {
                    end = 0;
                    if (start < 0)
                        start = offset;
                } else {
                    // A line ending with no colon is stored with a null name and the line text as
                    // its value.
                    if (b == '\n' && start >= 0) {
                        // A line without a colon
                        headers = HttpURLConnectionImpl.putHeader(headers, 2, null,
                                new String(buf, start, offset - start - end), false);
                        ++offset;
                        continue fields;
                    }
                    ++end;
                }
            }
            // Only blank bytes were left, so the header block is done.
            if (start < 0)
                break;
            int nameLen;
            if ((nameLen = offset - start - end) > 0) {
                int value = -1;
                end = 0;
                // The value runs over later lines while they begin with a space or tab, since only
                // a non-blank byte right after '\n' ends the field.
                while (++offset < len) {
                    if ((b = buf[offset]) == ' ' || b == '\t' || b == '\r' || b == '\n') {
                        ++end;
                        prev = b;
                        continue;
                    }
                    if (prev == '\n')   // The next field starts here
                        break;
                    // value marks the first non-blank byte; end counts trailing blanks, so the
                    // stored value excludes them and the line end.
                    if (value < 0)
                        value = offset;
                    end = 0;
                }
                String hdr = new String(buf, start, nameLen);
                // Set-Cookie is the only name for which putHeader's last argument is false, so
                // repeated Set-Cookie fields are stored differently from other names.
                headers =
                        HttpURLConnectionImpl.putHeader(headers, 2, hdr,
                                value >= 0 ? new String(buf, value, offset - end - value) : "",
                                !"set-cookie".equalsIgnoreCase(hdr));
            }
        }
        return status;
    }


    /** Reads the server response. */
    public String readResponse(String method) throws IOException {
        // Returns a redirect Location or a WWW-Authenticate challenge when the caller should send
        // a new request, and null when the body is ready in bodyStream.
        byte[] buf = new byte[1024];
        int len;

        do {
            len = 0;
            int b = 0;
            do {
                try {
                    // Reads exactly the first five bytes, retrying after timeouts, to tell an
                    // HTTP/1.x reply from one without headers.
                    if ((b = super.in.read(buf, len, 5 - len)) < 0)
                        break;
                } catch (InterruptedIOException ignored) {
                    b = 0;  // Nothing read this time
                }
            } while ((len += b) < 5);
            // Fewer than five bytes or a prefix other than HTTP/ is taken as an HTTP/0.9 reply:
            // the bytes are pushed back so the body starts with them, and the connection is not
            // reused.
            if (len != 5 || buf[0] != 'H' || buf[1] != 'T' || buf[2] != 'T' || buf[3] != 'P' ||
                    buf[4] != '/') {
                // HTTP/0.9 Response - There are no response headers
                super.in = new PushbackInputStream(super.in, 5);
                ((PushbackInputStream) super.in).unread(buf, 0, len);
                headers = HttpURLConnectionImpl.putHeader(new String[16], 2, "Content-type", "unknown/unknown",
                        true);
                reusable = false;
                bodyStream = super.in;
                return null;
            }

            // Dynamically expands the buffer for the different header types.
            int state = 4;  // State variable holding how many line end symbols "\r\n\r\n" are to be read
            // Traces of state: "\r\n\r\n" goes 4,3,2,1,0; "\n\n" goes 4,2,0; "\r\n\n" goes
            // 4,3,2,0; any other byte resets it to 4.
            do {
                try {
                    while (state > 0 && (b = super.in.read()) >= 0) {
                        // Doubles the buffer when full, keeping the bytes read so far.
                        if (len == buf.length) {
                            byte[] buf2 = new byte[len * 2];
                            System.arraycopy(buf, 0, buf2, 0, len);
                            buf = buf2;
                        }
                        buf[len++] = (byte) b;

                        if (b == '\r') {
                            // After an even number of line end symbols '\r' opens a new line end,
                            // otherwise "\n\r\n" is expected again.
                            state = (state & 0x01) == 0x00 ? state - 1 : 3;
                        } else if (b == '\n') {
                            // '\n' completes "\r\n", or counts as a line end of its own
                            state = (state & 0x01) == 0x01 ? state - 1 : state - 2;
                        } else
                            state = 4;  // The full "\r\n\r\n" has to come.
                    }
                } catch (InterruptedIOException ignored) {
                    // After a timeout reading resumes with state and len kept.
                    continue;
                }
                break;
            } while (true);

            // b is negative only when the stream ended before the blank line.
            if (b < 0)
                throw new IOException("HTTP: Unexpected EOF");

            responseCode = parseResponseHeaders(buf, len);

            if (traceLevel > 1) {
                traceStream.println("--- RESPONSE --- [Time: " + System.currentTimeMillis() + " ms]");
                traceStream.println(headers[1]);
                for (int i = 2; i < headers.length && headers[i + 1] != null; i += 2)
                    traceStream.println(headers[i] + ": " + headers[i + 1]);
                traceStream.println();
            }

            // continue restarts the outer loop, which reads the next status line into a fresh
            // buffer.
            if (responseCode == 100)      // Skip the interim response
                continue;

            String location;
            // In mode 5 redirects are not returned to the caller
            if (responseCode >= 300 && responseCode <= 305 && responseCode != 304 &&
                    (location = HttpURLConnectionImpl.findHeader(headers, 2, "Location")) != null &&
                    mode != 5) {

                // The connection is closed and the caller gets the Location value to follow.
                if (traceLevel > 0)
                    traceStream.println("HTTP : REDIRECT " + location);
                close();
                return location;
            }

            // For HEAD and TRACE the body is not read from the socket: bodyStream is a
            // LimitedInputStream built with length -1 and the connection is closed.
            if (method.equals("HEAD") || method.equals("TRACE")) {
                bodyStream = new LimitedInputStream(this, -1);
                close();
                return null;
            }

            if (responseCode == 401) { // AUTH_BASIC
                // The password just sent was refused, so it is dropped from the cache under host,
                // port and realm.
                if (password != null)
                    connectionCache.removePassword(host, port, realm);

                try {
                    // Tries a password cached for the challenge's realm first, then the
                    // Authenticator, which is asked only while authRetried is false and flips it
                    // to true.
                    if (!authRetried &&
                            (location = HttpURLConnectionImpl.findHeader(headers, 2, "WWW-Authenticate")) != null) {
                        authScheme = extractValue(location, null, "Basic");
                        PasswordAuthentication pwd;
                        char[] strPwd;
                        if (((realm = extractValue(location, "realm=", null)) != null &&
                                (password = connectionCache.getPassword(host, port, realm)) != null)
                                || ((authRetried = !authRetried) &&
                                (pwd = Authenticator.requestPasswordAuthentication(
                                        InetAddress.getByName(host), port, url.getProtocol(), realm, authScheme)) != null &&
                                (strPwd = pwd.getPassword()) != null &&
                                (password = new String(strPwd)).length() != 0)) {
                            if (traceLevel > 0)
                                traceStream.println("HTTP : AUTHENTICATE : scheme=" + authScheme +
                                        ", realm=" + realm);
                            // Returns the challenge text so the caller sends the request again
                            // with password set.
                            close();
                            return location;
                        }
                    }
                } catch (Exception ignored) {
                }
                if (traceLevel > 0)
                    throw new RuntimeException("HTTP : Authentication failed");

                // Clears the auth state so a later request starts over; the 401 reply is then
                // handled like any other.
                authRetried = false;
                password = null;
            } else if (password != null && responseCode == 200)
                connectionCache.storePassword(host, port, realm, password);

            String connField;
            // Keep-alive needs all of: not disabled, a Connection header (Proxy-Connection for
            // plain proxied HTTP) other than close or, with none, an HTTP/1.1 reply, and a
            // non-negative Content-Length.
            if (!keepAliveDisabled &&
                    (((connField = HttpURLConnectionImpl.findHeader(headers, 2,
                            (usingProxy && super.defaultPort != 443) ? "Proxy-Connection" : "Connection")) != null) ?
                            !connField.equalsIgnoreCase("close") : http11) &&
                    (connField = HttpURLConnectionImpl.findHeader(headers, 2, "Content-Length")) != null &&
                    (b = Integer.parseInt(connField)) >= 0) {

                bodyStream = new LimitedInputStream(this, b);
                reusable = true;

                String keepAlive = HttpURLConnectionImpl.findHeader(headers, 2, "Keep-Alive");
                // Example: Keep-Alive: timeout=5, max=3 gives an expiry 5000 ms from now and 3
                // requests; with no such header it is keepAliveTime seconds and 100 requests.
                keepAliveExpiry = parseIntValue(keepAlive, "timeout=", keepAliveTime) * 1000 +
                        System.currentTimeMillis();
                remainingRequests = parseIntValue(keepAlive, "max=", 100);
            } else
                bodyStream = super.in;
            // Without keep-alive the body is the raw socket stream and reusable stays false.
            return null;
        } while (true);
    }


    /**
     * Writes the request line, the caller's headers, keep-alive and credential headers and, when
     * cnt is non-null, a content type and length followed by the body; returns what readResponse
     * returns.
     */
    public String sendRequest(String method, String[] rHdr, ByteArrayOutputStream cnt) throws IOException {
        StringBuffer request = new StringBuffer(200);
        String path;
        // A URL with an empty file part is requested as /.
        if ((path = url.getFile()) == null || path.length() == 0)
            path = "/";
        request.append(method).append(" ").append(path).append(httpVersion);

        if (traceLevel > 0)
            traceStream.println("HTTP : REQUEST " + url + " | " + method + " " + path);

        // rHdr holds name/value pairs and ends at the first null name.
        for (int i = 0; i < rHdr.length && rHdr[i] != null; i += 2)
            request.append("\r\n").append(rHdr[i]).append(": ").append(rHdr[i + 1]);

        // Plain HTTP through a proxy asks the proxy with Proxy-Connection; direct and tunneled
        // requests use Connection.
        if (!keepAliveDisabled)
            request.append((usingProxy && super.defaultPort != 443) ?
                    "\r\nProxy-Connection: keep-alive" : "\r\nConnection: keep-alive");

        // Falls back to a password cached for host and port without a realm.
        if (password != null || (password = connectionCache.getPassword(host, port, null)) != null)
            request.append("\r\nAuthorization: ").append("Basic ").
                    append(password);

        // The content type comes from rHdr when present, else form encoding; the length is the
        // byte count of cnt.
        if (cnt != null) {
            String con;
            if ((con = HttpURLConnectionImpl.findHeader(rHdr, 2, "Content-type")) == null)
                con = "application/x-www-form-urlencoded";

            request.append("\r\nContent-type: ").append(con);
            request.append("\r\nContent-length: ").append(cnt.size());
        }
        request.append("\r\n\r\n");

        // The request is encoded once, so a retry resends the same bytes.
        byte[] req = toBytes(request);
        for (; ;) {
            try {
                super.out.write(req);
                if (cnt != null)
                    cnt.writeTo(super.out);
                super.out.flush();
                return readResponse(method);
            } catch (IOException e) {
                // A reused connection may have been closed by the server: reconnect once
                if (reusable) {
                    // connect opens the connection again and sets reusable false, so a second
                    // failure is thrown instead of retried.
                    connect();
                    continue;
                }
                throw e;
            }
        }
    }


    /** Creates an HTTPConnection */
    public HttpConnection(URL url, String host, int port, int defaultPort,
                          String proxyHost, int proxyPort) throws IOException, UnknownHostException {
        this.url = url;
        this.host = host;
        this.port = port;
        // defaultPort holds the scheme default (443 or 80). It decides between tunnel and plain
        // proxy.
        super.defaultPort = defaultPort;
        // A non-null proxyHost is used as given by connect.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // Connects at once, so a new HttpConnection is ready for sendRequest.
        connect();
    }


    /** Returns a Persistent HTTP Connection */
    public static HttpConnection open(URL url, String proxyHost, int proxyPort,
                                      int timeoutMillis, int mode) throws IOException, UnknownHostException {
        // defaultPort is 443 for https and 80 for anything else, and with host and port it forms
        // the cache key.
        boolean ssl = "https".equals(url.getProtocol());
        int defaultPort = ssl ? 443 : 80;
        HttpConnection conn;

        String host = url.getHost();
        int port;
        if ((port = url.getPort()) == -1)
            port = defaultPort;

        // A cached connection is taken out of the cache and reused with only its url replaced; it
        // keeps the proxy it was opened with, not the one passed here.
        if ((conn = connectionCache.getConnection(host, port, defaultPort)) != null) {
            conn.url = url;
            if (traceLevel > 0)
                traceStream.println("HTTP : REUSE " + conn.url + " | " +
                        conn.proxyHost + ":" + conn.proxyPort);
        } else {
            if (traceLevel > 0)
                traceStream.println("HTTP : NEW " + url + " | " + proxyHost +
                        ":" + proxyPort);
            conn = new HttpConnection(url, host, port, defaultPort, proxyHost, proxyPort);
        }

        // The socket timeout is set only when it differs from the last one applied, which soTimeout
        // records.
        if (conn.soTimeout != timeoutMillis) {
            Socket s = conn.socket;
            conn.soTimeout = timeoutMillis;
            // Blocking reads then throw InterruptedIOException at the timeout, which the read
            // loops in this class catch and retry.
            s.setSoTimeout(timeoutMillis);
        }
        // mode is set on every open, so a reused connection does not keep the previous caller's
        // mode.
        conn.mode = mode;
        return conn;
    }


    /** Returns a Persistent HTTP Connection to the cache. */
    public static void release(HttpConnection conn) {
        // After the allowed number of requests the connection is closed, not put back in the pool.
        if (--conn.remainingRequests < 0) {
            // A new connection whose replies never carried keep-alive terms still has 0 here, so
            // it goes to -1 and is closed.
            conn.close();
            return;
        }

        if (traceLevel > 0)
            traceStream.println("HTTP : CACHE " + (conn.defaultPort == 443 ? "https://" : "http://") +
                    conn.host + ":" + conn.port + " | " + conn.proxyHost + ":" + conn.proxyPort);
        // url is cleared because open sets it again when the connection is reused.
        conn.url = null;
        // putConnection also starts the cache's cleaner thread when none is running, which closes
        // this connection once keepAliveExpiry passes.
        connectionCache.putConnection(conn);
    }

}

package unnamed;

/**
 * Implements a cache of HTTP connections and of passwords. The cache is a
 * very simple array (no elaborate hashing is employed), because it is not
 * expected to be very large. This class is thread safe using "synchronized".
 */
public class ConnectionCache implements Runnable {

    /**
     * Holds the password cache as key/value pairs. Keys are formed as
     * [Host][Port] or [Realm]@[Host][Port].
     */
    public String[] cacheKeys;


    /** Retrieves the cached password associated with [Realm@][Host][Port] */
    public synchronized String getPassword(String host, int port, String realm) {
        // Example: host "h", port 8080 gives key "h8080", and with realm "r" it gives "r@h8080".
        // The array holds key/value pairs from index 0.
        return HttpURLConnectionImpl.findHeader(cacheKeys, 0,
                (realm == null) ? "" + host + port : "" + realm + '@' + host + port);
    }


    /** Stores the password under [Host][Port] and, with a realm, under [Realm]@[Host][Port] */
    public synchronized void storePassword(String host, int port, String realm, String auth) {
        // The key without a realm is always written, so a later request without a realm also finds
        // the password.
        String rf = "" + host + port;
        cacheKeys = HttpURLConnectionImpl.putHeader(cacheKeys, 0, rf, auth, true);

        if (realm != null)
            cacheKeys = HttpURLConnectionImpl.putHeader(cacheKeys, 0, realm + '@' + rf, auth, true);
    }

    /* Removes the cached password stored under [Realm@][Host][Port]. */
    public synchronized void removePassword(String host, int port, String realm) {
        HttpURLConnectionImpl.removeHeader(cacheKeys, 0,
                (realm == null) ? "" + host + port : "" + realm + '@' + host + port);
    }


    // Cached HTTP Connections

    public HttpConnection[] entries;

    /**
     * Null while no cleaner runs. putConnection starts one, and run() clears it on exit.
     */
    public Thread cleanerThread;


    /** Creates an empty connection cache */
    public ConnectionCache() {
        // Each slot heads a list, chained by nextCached, of idle connections to one host, port and
        // scheme.
        entries = new HttpConnection[16];
        cacheKeys = new String[32];
    }


    /** Removes all connections and passwords from the cache (used when the properties are reloaded) */
    public synchronized void clear() {
        // Long.MAX_VALUE makes every connection count as expired, so each is closed and removed.
        evictExpired(Long.MAX_VALUE);
        int i = cacheKeys.length;
        while (--i >= 0)
            cacheKeys[i] = null;
    }


    /** Returns a connection from the cache or null if not found. */
    public synchronized HttpConnection getConnection(String host, int port, int defaultPort) {
        int len = entries.length;

        HttpConnection conn;
        // The scan stops at the first empty slot.
        for (int i = 0; i < len && (conn = entries[i]) != null; ++i) {
            if (conn.host.equals(host) && conn.port == port &&
                    conn.defaultPort == defaultPort) {
                // Hands out the head of the list. The next connection becomes the new head.
                if ((entries[i] = conn.nextCached) != null)
                    conn.nextCached = null;
                else {    // Packs the list: the last used slot fills the hole
                    while (--len > i && entries[len] == null);
                    entries[i] = entries[len];
                    entries[len] = null;
                }
                return conn;
            }
        }
        return null;
    }


    /** Inserts a connection into the cache. */
    public synchronized void putConnection(HttpConnection conn) {
        int oldLen, i;

        // Appends the connection to the appropriate entry list
        HttpConnection conn2;
        // Finds the list for this host, port and scheme, or the first empty slot.
        for (i = 0, oldLen = entries.length; i < oldLen && (conn2 = entries[i]) != null; ++i) {
            if (conn2.host.equals(conn.host) && conn2.port == conn.port &&
                    conn2.defaultPort == conn.defaultPort)
                break;
        }
        // Every slot is taken and none matched: the table doubles, and i becomes the first new
        // slot.
        if (i == oldLen) {  // Need to expand the holding table
            HttpConnection[] entries2 = new HttpConnection[i * 2];
            System.arraycopy(entries, 0, entries2, 0, i);
            entries = entries2;
        }
        // The connection is pushed onto the front, so the most recently released is reused first.
        conn.nextCached = entries[i];
        entries[i] = conn;

        // Starts the cleaner thread if it is not running.
        if (cleanerThread == null) {
            // Runs run() below, at priority MAX_PRIORITY - 2.
            cleanerThread = new Thread(this, "Keep-Alive-Cache");
            cleanerThread.setPriority(Thread.MAX_PRIORITY - 2);
            cleanerThread.start();
        }
    }


    /** Removes the expired entries from the cache. */
    public synchronized int evictExpired(long now) {
        int len = entries.length;
        int i = 0;

        while (i < len && entries[i] != null) {
            HttpConnection conn = entries[i];
            HttpConnection prev = null;
            HttpConnection conn2;
            do {
                conn2 = conn.nextCached;
                // Every connection in the list is checked, not only the head.
                if (conn.keepAliveExpiry <= now) {
                    // Unlinks the expired connection from its list
                    if (prev == null)
                        entries[i] = conn2;
                    else
                        prev.nextCached = conn2;
                    conn.nextCached = null;
                    if (HttpConnection.traceLevel > 1)
                        HttpConnection.traceStream.println("HTTP: CACHE timeout " + conn.host + ":" +
                                conn.port);
                    conn.close();
                } else
                    prev = conn;
                conn = conn2;
            } while (conn2 != null);
            if (entries[i] == null) {
                while (--len > i && entries[len] == null);
                entries[i] = entries[len];
                entries[len] = null;
            } else
                ++i;
        }
        // The number of lists still holding connections. Zero ends the cleaner thread.
        return i;
    }


    /** A separate thread that periodically cleans up the cache from expired entries. */
    public synchronized void run() {
        do {
            try {
                // wait() releases the cache lock, so the cache stays usable between the 5-second
                // checks.
                wait(5000L);
            } catch (InterruptedException ignored) {
            }
        } while (evictExpired(System.currentTimeMillis()) != 0);
        // Set while still holding the lock, so the next putConnection starts a new thread.
        cleanerThread = null;   // Cache is empty
    }

}

/*
 * Keeps a static cache of SSL sessions as doubly linked lists, one per bucket 0 or 1, with the
 * newest entry at the head. find scans bucket 0 for a live entry matching address, port, context,
 * protocol version and an enabled cipher suite, or builds a new uncached one. retain links the
 * entry in or marks it in use and sets session.connected, and release reverses that. Each bucket
 * tracks its size, its idle count (entries with refCount 0) and a limit that setLimit enforces by
 * dropping the oldest idle entries. Scans unlink expired entries as they pass them.
 */
package unnamed;

import java.net.InetAddress;

public class SessionCacheEntry
{
    public byte[] sessionData;
    public Certificate2 peerCertificate;
    public Certificate2 localCertificate;
    public InetAddress address;
    public int contextId;
    public int version;
    /**
     * No code in the class assigns this, so every entry lives in bucket 0.
     */
    private int bucket = 0;
    private int refCount;
    private boolean cached;
    public boolean valid = true;
    private long expiryTime;
    /**
     * Per-bucket limit on idle entries; a limit of 0 makes release remove every entry instead of
     * keeping it.
     */
    private static int[] maxEntries = {100, 100};
    private SessionCacheEntry next;
    private SessionCacheEntry previous;
    private static SessionCacheEntry[] buckets = new SessionCacheEntry[2];
    private static int[] idleCounts = new int[2];
    private int port;
    public byte[] secret;
    public int useCount;
    private static int[] sizes = new int[2];
    public short cipherSuite;

    public static void remove(SessionCacheEntry e)
    {
        // Called from the synchronized methods, which hold the class lock while the shared lists
        // are edited; an entry that is not cached is only marked invalid.
        e.valid = false;

        if (e.cached)
        {
            sizes[e.bucket]--;

            if ( e.refCount <= 0 ) 
            { 
                idleCounts[ e.bucket ]--; 
            }

            if (e.previous != null)
            {
                e.previous.next = e.next;
            }
            else
            {
                buckets[e.bucket] = e.next;
            }

            if (e.next != null)
            {
                e.next.previous = e.previous;
            }

            e.next = null;
            e.previous = null;
            e.cached = false;
        }
    }

    public static synchronized void retain(SessionCacheEntry e,
                                           SslSession session)
    {
        // An entry with no session data, or one marked invalid, is dropped rather than cached;
        // session.connected stays unset, so a later release removes it too.
        if ((e.sessionData == null) || !e.valid)
        {
            remove(e);

            return;
        }

        int i = e.bucket;

        if (e.cached)
        {
            if (e.refCount++ == 0)
            {
                idleCounts[i]--;
            }
        }
        else
        {
            // New entries go to the head, so the tail holds the longest-cached ones, which
            // setLimit trims first; refCount starts at 1, so the entry is not idle.
            if (buckets[i] != null)
            {
                buckets[i].previous = e;
            }

            e.next = buckets[i];
            buckets[i] = e;
            
            e.previous = null;
            e.cached = true;
            e.refCount = 1;
            sizes[i]++;
        }

        session.connected = true;
    }

    public static synchronized boolean release(SessionCacheEntry e,
                                               SslSession session,
                                               boolean good)
    {
        if (!session.connected)
        {
            remove(e);

            return false;
        }

        session.connected = false;

        // Invalid, failed, uncached or expired entries, and any entry in a bucket whose limit is
        // 0, are removed.
        if (!e.valid ||
            !good ||
            !e.cached || 
            (maxEntries[e.bucket] <= 0) ||
            (System.currentTimeMillis() >= e.expiryTime))
        {
            remove(e);

            return false;
        }
        else
        {
            int i = e.bucket;

            if (--e.refCount == 0)
            {
                // When the last user leaves, the entry becomes idle; trimming back to the same
                // limit can remove this very entry, which is why e.valid is returned.
                if (++idleCounts[i] > maxEntries[i])
                {
                    setLimit(i, maxEntries[i]);
                }
            }

            return e.valid;
        }
    }

    public SessionCacheEntry(int contextId,
                             InetAddress address,
                             int port,
                             int lifetimeMillis)
    {
        // For example, lifetimeMillis 60000 makes the entry expire one minute after construction;
        // entries returned by find keep their original expiry.
        this.expiryTime = System.currentTimeMillis() +
          lifetimeMillis;
        this.port = port;
        this.contextId = contextId;
        this.address = address;
    }

    public static synchronized SessionCacheEntry find(SSLContext home,
                                                     InetAddress address,
                                                     int port,
                                                     int lifetimeMillis)
    {
        SessionCacheEntry e;
        int i = 0;
        int ssIDs = home.suiteIds.length;
        long now = System.currentTimeMillis();

        e = buckets[i];

        while (e != null)
        {
            if (now >= e.expiryTime)
            {
                SessionCacheEntry ne = e.next;

                remove(e);
                e = ne;

                continue;
            }

            // Only bucket 0 is searched; port 0 on either side matches any port, version 512 needs
            // ssl2Enabled, 768 needs ssl3Enabled, and cipherSuite must appear in home.suiteIds.
            if ( ((e.port == port) ||
                  (e.port == 0) ||
                  (port == 0)) &&
                 (e.address.equals(address)) &&
                 (home.contextId == e.contextId) &&
                 (((e.version == 512) &&
                   (home.ssl2Enabled)) ||
                  ((e.version == 768) &&
                   (home.ssl3Enabled))))
            {
                //
                // Verify cipher suites
                //

                for (int j = 0; j < ssIDs; j++)
                {
                    if (home.suiteIds[j] ==
                        e.cipherSuite)
                    {
                        e.useCount++;

                        return e;
                    }
                }
            }

            e = e.next;
        }

        // A miss yields a fresh entry that joins the cache only when retain is called.
        e = new SessionCacheEntry(home.contextId,
                                  address,
                                  port,
                                  lifetimeMillis);

        return e;
    }

    public void finalize()
    {
        // Zeroes the secret bytes before the entry is reclaimed.
        if (secret != null)
        {
            int len = secret.length;

            while (--len >= 0)
            {
                secret[len] = 0;
            }
        }
    }

    public static synchronized void setLimit(int bucket,
                                             int count)
    {
        // Only buckets 0 and 1 exist and the limit can't be negative; anything else throws
        // StoreException(1).
        if ((bucket != 0) && (bucket != 1) || (count < 0))
        {
            throw new StoreException(1);
        }

        if (idleCounts[bucket] > count)
        {
            //
            // Trim from end....
            //

            SessionCacheEntry e,
              last = null;
            long now = System.currentTimeMillis();
            int j = 0;

            e = buckets[bucket];

            while (e != null)
            {
                if (now >= e.expiryTime)
                {
                    SessionCacheEntry ne = e.next;

                    remove(e);
                    e = ne;

                    continue;
                }

                if (e.refCount <= 0)
                {
                    j++;
                }

                last = e;
                e = e.next;
            }

            //
            // Now work backwards....
            //

            e = last;

            // Walks from the tail toward the head, removing idle entries until j reaches count;
            // in-use entries are skipped. For example, head A (in use), then idle B, C, D with
            // count 1: D and C go, B stays.
            while ((j > count) && (e != null))
            {
                if (e.refCount <= 0)
                {
                    SessionCacheEntry ne = e.previous;

                    remove(e);
                    e = ne;

                    j--;
                }
                else
                {
                    e = e.previous;
                }
            }
        }

        maxEntries[bucket] = count;
    }
}

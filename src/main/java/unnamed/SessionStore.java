/*
 * Holds certificates and their revocation lists, and converts the whole store to and from bytes.
 * restore parses bytes, adds each certificate through lookupOrCopy with flags 1, then locates each
 * parsed certificate. save writes the prefix, every object's encoding, a marker, then each
 * object's trusted revocation entries and an end marker. Direct puts through putEntry always
 * throw.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

public class SessionStore extends ObjectStore
{
    private static final byte[] cachedBytes = CL3.latin1Bytes("");

    public SessionStore()
    {
    }

    public void putEntry(String label,
                         byte[] application,
                         byte[] value)
    {
        throw new StoreException(1);
    }

    public Certificate2 lookupOrCopy(Certificate2 c,
                                        String alias)
    {
        // Any status other than 0 throws StoreException(1); copies handed back carry flags 1.
        if ((c.status != 0) || (c.status == 5))
        {
            throw new StoreException(1);
        }

        Certificate2 ne = super.lookupOrCopy(c, alias);

        ne.flags = 1;

        return ne;
    }

    public synchronized void restore(byte[] data)
      throws StoreException
    {
        Object[] contents = null;

        contents = Asn1Encoder.parse(data);

        if (contents == null)
        {
            throw new StoreException(2);
        }

        Object o;
        int i;
        int len = contents.length;

        for (i = 0; i < len; i++)
        {
            if (((o = contents[i]) != null) &&
                (o instanceof Certificate2))
            {
                //
                // Restore the certificate, but don't verify it.
                //

                setFlags(lookupOrCopy( (Certificate2) o, null),
                         1);

            }
        }

        // Runs only after all certificates are added; a StoreException from locate is swallowed,
        // so one bad item doesn't stop the rest.
        for (i = 0; i < len; i++)
        {
            if (((o = contents[i]) != null) &&
                (o instanceof ParsedCertificate))
            {
                try
                {
                    locate( (ParsedCertificate) o, true);
                }
                catch (StoreException e)
                {
                }
            }
        }
    }

    public synchronized byte[] save()
      throws StoreException
    {
        // Starts at 3 KB per object: with objectCount 2 that is 6144 bytes, and with 0 it is
        // empty, so the first check grows it.
        byte[] ba = new byte[3 * 1024 * objectCount];
        int l = 0;
        int p = -1;
        int f = 0;
        ParsedCertificate[] list = null;
        int k = 0;
        byte[] source = cachedBytes;

        for (;;)
        {
            int n = (source == null) ? 0 : source.length;

            // Room for the source and the 4 bytes of the revocation list marker.
            if ((l + n + 4) >= ba.length)
            {
                // Grows by the pending source plus 10 KB; for example, l 6000 and n 500 against
                // 6144 gives 16884.
                byte[] newBa = new byte[ba.length + n + 1024 * 10];

                System.arraycopy(ba, 0, newBa, 0, l);
                ba = newBa;
            }

            if (n > 0)
            {
                System.arraycopy(source, 0, ba, l, source.length);
            }

            l += n;

            // Each object's encoding is fetched here and copied at the top of the next pass.
            if (f < objectCount)
            {
                source = objects[f++].getEncoded();

                continue;
            }

            if (p < 0)
            {
                // Write revocation list marker....

                CL3.writeInt(0xa180, ba, l);
                l += 4;
                p = 0;
            }

            // The next trusted CRL of this or a later certificate; untrusted ones are skipped.
            source = null;

            while (source == null)
            {
                // A null or used-up list moves on to the next object's revocations; once none
                // remain, the output is finished.
                if ((list == null) || (k >= list.length))
                {
                    if (p >= objectCount)
                    {
                        //
                        // Write the end of file marker....
                        //

                        byte[] newBa = new byte[l + 10];

                        // The result is cut to the data plus 10 bytes, with '1' at offset l + 2
                        // and the other trailing bytes left at 0.
                        System.arraycopy(ba, 0, newBa, 0, l);
                        newBa[l + 2] = '1';

                        return newBa;
                    }

                    k = 0;
                    list = objects[p++].getRevocations();
                }
                else if (list[k++].trusted)
                {
                    source = list[k - 1].getEncoded();
                }
            }
        }
    }
}

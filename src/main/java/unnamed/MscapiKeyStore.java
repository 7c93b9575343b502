/*
 * Keeps a list of MscapiEntry objects that mirror certificates in several system stores and key
 * pairs held in CSPs, all reached through the native MSCAPI calls. refreshEntries queries the
 * sources chosen by flag bits, and parseKeyEntries turns each length-prefixed reply into entries.
 * Key-pair records are matched to store-1 certificates by public key, and everything is merged
 * into the inherited objects array by encoding. findOrCopy, setFlags, setLabel and remove write
 * changes back to MSCAPI before updating that array, while signWithKey and exportPrivateKey use an
 * entry's provider, container and keySpec. In updateEntry, bit 0x1 means store 2 or 3, 0x4 store
 * 1, 0x8 the CSP key pair, 0x10 store 4, and any other bits (or none) store 5.
 */
package unnamed;

import com.ibm.km.sslite.CL3;
import com.ibm.sslite.nat.MSCAPI;

import java.math.BigInteger;

/*************************************
  MscapiKeyStore holds the necessary mechanisms for accessing the
  keystore objects in Microsoft(R) MSCAPI.  Certificates can be
  added to and removed from the certificate database, and signatures
  readily created using keys from the CSPs.
 *************************************/
public class MscapiKeyStore extends ObjectStore {

    /*
      CSP (Cryptographic Service Provider) to use as a keystore
    */
    public String providerName;

    // Reads count length-prefixed blobs starting at offset into blobs;
    // an empty blob is stored as null.  Returns the offset after the
    // last blob read.
    private static int readBlobs(byte[] data, int offset, byte[][] blobs,
                                 int count) {
        // Because this is a do-while, one blob is read even when count is 0; the callers pass 1 or
        // 2.
        int i = 0;
        do {
            int length;
            if ((length = CL3.readIntLE(data, offset)) != 0)
                System.arraycopy(data, offset + 4,
                                 blobs[i] = new byte[length], 0, length);
            else
                blobs[i] = null;
            // Each blob uses its length plus the 4-byte length field; e.g. a 3-byte blob at offset
            // 10 moves offset to 17, and an empty one moves it by 4.
            offset += length + 4;
        } while (++i < count);
        return offset;
    }

    // Adds the certificate to a system store and returns the two blobs
    // MSCAPI hands back for it
    private static byte[][] addCertToStore(byte[] encoded, String provider,
                                           String container, int keySpec,
                                           String friendlyName, int store)
        throws StoreException {
        byte[][] addResult;
        try {
            // This throw is inside the try, so like any failure of the native call it surfaces as
            // StoreException(1) from the catch.
            if (MSCAPI.noMSCAPI)
                throw new StoreException(1);
            byte[] getResult = MSCAPI.addCertToStore(encoded, provider,
                                                     container, keySpec,
                                                     friendlyName, store);
            // The reply holds two length-prefixed blobs; updateEntry later passes them as the
            // certificate handle and the store handle to rename and delete calls.
            readBlobs(getResult, 0, addResult = new byte[2][], 2);
        }
        catch (Throwable t) {
            throw new StoreException(1);
        }
        return addResult;
    }

    /*************************************
     parseKeyEntries takes blobs from MSCAPI and creates MscapiEntry
     objects from the contents.
     *************************************/
    private MscapiEntry[] parseKeyEntries(byte[] queryResult,
                                          MscapiEntry[] oldEntries, int flags) {
        // The first little-endian int is the record count. Slots stay null for records that only
        // complete an old entry or whose entry cannot be built, so callers test each slot for
        // null.
        MscapiEntry[] entries =
            new MscapiEntry[CL3.readIntLE(queryResult, 0)];
        int offset = 4, nextOffset, nameLength, keyLength;
        CL3 publicKey;
        byte[][] trailer = new byte[1][];

        for (int i = 0; i < entries.length; i++) {

            // A non-null oldEntries, even an empty array, selects the key-pair record layout:
            // provider, container name and modulus, each length-prefixed, then a keySpec int and
            // an exponent int. A null oldEntries selects the certificate layout in the else
            // branch.
            if (oldEntries != null) {

                nextOffset = offset + 4;
                String provider = new String(queryResult, nextOffset,
                                             nameLength =
                                             CL3.readIntLE(queryResult, offset));
                offset = nextOffset + nameLength;
                nextOffset = offset + 4;
                String keyPairName = new String(queryResult, nextOffset,
                                                nameLength =
                                                CL3.readIntLE(queryResult, offset));
                offset = nextOffset + nameLength;
                BigInteger[] key = new BigInteger[2];
                nextOffset = offset + 4;
                byte[] keyBytes;
                System.arraycopy(queryResult, nextOffset,
                                 keyBytes = new byte[CL3.readIntLE(queryResult, offset)],
                                 0, keyBytes.length);
                // Signum 1 reads the modulus bytes as unsigned, so a leading high bit does not
                // make it negative.
                key[0] = new BigInteger(1, keyBytes);
                offset = nextOffset + keyBytes.length;
                int keySpecifier = CL3.readIntLE(queryResult, offset);
                key[1] = BigInteger.valueOf(CL3.readIntLE(queryResult, offset + 4));
                // Steps past the keySpec and exponent ints just read.
                offset += 8;

                // A key pair that matches an old entry only completes that entry
                byte[] encodedKey = CL3.encodeRsaPublicKey(key);
                publicKey =
                    CL3.importKey(CL3.FORMAT_SPKI, encodedKey, 0, encodedKey.length);

                // The match uses the public key because a key-pair record carries no certificate;
                // an old entry already at status 2 keeps its provider, container and keySpec.
                int j = 0;
                for (; j < oldEntries.length; j++)
                    if (oldEntries[j] != null &&
                        CL3.compareKeys(publicKey, oldEntries[j].publicKey) == CL3.SAME_PUBLIC_KEY) {
                        if (oldEntries[j].status != 2) {
                            oldEntries[j].provider = provider;
                            oldEntries[j].container = keyPairName;
                            oldEntries[j].keySpec = keySpecifier;
                            oldEntries[j].status = 2;
                        }
                        break;
                    }

                // A matched record leaves entries[i] null, so the same key pair is not listed
                // twice.
                if (j < oldEntries.length) continue;

                try {
                    // The container name doubles as the nickname of a key-only entry.
                    entries[i] = new MscapiEntry(this, publicKey,
                                                 keyPairName, provider,
                                                 keyPairName, keySpecifier);
                }
                catch (Exception e) {
                    // The record was fully consumed above, so skipping keeps the next offset right
                    // and leaves this slot null.
                    continue;
                }
            }
            else {
                byte[][] blobs;
                // The first blob is the certificate encoding. It is saved before the next call,
                // which reuses the array and overwrites slot 0 with the first of the two handle
                // blobs kept in entry.blobs.
                offset = readBlobs(queryResult, offset,
                                   blobs = new byte[2][], 1);
                byte[] encoded = blobs[0];
                offset = readBlobs(queryResult, offset, blobs, 2);
                try {
                    // nameLength is read while building the arguments, before the constructor
                    // runs; a zero length gives a null nickname.
                    entries[i] =
                        new MscapiEntry(this, encoded,
                                        ((nameLength = CL3.readIntLE(queryResult,
                                                             offset)) != 0) ?
                                        new String(queryResult, offset + 4,
                                                   nameLength) : null, blobs);
                }
                catch (Exception e) {
                    // Skip the rest of the record (name, key pair fields, trailing blob), so the
                    // records after it stay aligned
                    offset += CL3.readIntLE(queryResult, offset) + 4;
                    // With provider length p and container length c, the key fields take p + c +
                    // 12 bytes (two length fields and the keySpec). With p = 0 they take a fixed
                    // 12, as on the normal path.
                    offset += (keyLength = CL3.readIntLE(queryResult, offset)) != 0 ?
                        keyLength + 12 + CL3.readIntLE(queryResult, offset + keyLength + 4) : 12;
                    offset = readBlobs(queryResult, offset, trailer, 1);
                    continue;
                }
                offset += nameLength + 4;
                // A non-zero provider length marks a certificate whose key pair sits in a CSP,
                // which gives it status 2. Otherwise the fixed 12 bytes of empty key fields are
                // skipped.
                if ((keyLength = CL3.readIntLE(queryResult, offset)) != 0) {
                    entries[i].provider = new String(queryResult, offset + 4,
                                                     keyLength);
                    offset += keyLength + 4;
                    entries[i].container = new String(queryResult, offset + 4,
                                                      keyLength =
                                                      CL3.readIntLE(queryResult,
                                                            offset));
                    offset += keyLength + 4;
                    entries[i].keySpec = CL3.readIntLE(queryResult, offset);
                    offset += 4;
                    entries[i].status = 2;
                }
                else offset += 12;
                // Every certificate record ends with one trailer blob, read into a shared one-slot
                // array.
                offset = readBlobs(queryResult, offset, trailer, 1);

                // A non-zero flags argument names the store the records came from and overrides
                // the trailer. With 0 (store 5), the flags come from the trailer's first 4 bytes
                // when it has at least 4.
                if (flags != 0)
                    entries[i].flags = flags;
                else if (trailer[0] != null &&
                         trailer[0].length >= 4)
                    entries[i].flags = CL3.readInt(trailer[0], 0);
                // This continue skips the shared assignment below, which applies only to new
                // key-pair entries.
                continue;
            }
            // Key-only entries get the caller's flags, which refreshEntries sets to 8.
            entries[i].flags = flags;
        }
        return entries;
    }

    // operation 0 renames the certificate, 1 deletes it, 2 only removes
    // it from the system stores selected by flags
    private synchronized void updateEntry(Certificate2 cert, String newName,
                                          int flags, int operation)
        throws StoreException {
        byte[] handle = null, storeHandle = null;
        // The cast means the certificate must be an entry of this store. Entries built from a key
        // pair alone have no blobs and pass null handles.
        MscapiEntry entry = (MscapiEntry)requireOwned(cert);
        if (entry.blobs != null) {
            handle = entry.blobs[0];
            storeHandle = entry.blobs[1];
        }
        try {
            // The mask 0xffffffe2 keeps every bit except 0x1, 0x4, 0x8 and 0x10, so store 5 is
            // touched when flags is 0 or holds any such other bit.
            if (flags == 0 || (flags & 0xffffffe2) != 0) {
                if (operation == 0)
                    MSCAPI.setFriendlyName(newName, handle,
                                           storeHandle, 5);
                else
                    MSCAPI.deleteCertFromStore(handle, storeHandle,
                                               5);
            }

            // For bits 0x4 and 0x8, renaming an entry that has bit 0x8 is refused. Deleting
            // removes the key pair from its container and, only with bit 0x4, the certificate from
            // store 1. Operation 2 takes this delete path too.
            if ((flags & 0x0c) != 0) {
                if (operation == 0) {
                    if ((flags & 8) != 0)
                        throw new StoreException(1);
                    MSCAPI.setFriendlyName(newName, handle,
                                           storeHandle, 1);
                }
                else {
                    MSCAPI.deleteKeyPair(entry.provider, entry.container);
                    if ((flags & 4) != 0)
                        MSCAPI.deleteCertFromStore(handle, storeHandle,
                                                   1);
                }
            }
            // Store 2 is chosen when the issuer certificate has the same encoding (self-issued),
            // store 3 otherwise; setFlags uses the same test.
            if ((flags & 1) != 0) {
                if (operation == 0)
                    MSCAPI.setFriendlyName(newName, handle, storeHandle,
                                           cert.sameEncoding(cert.getIssuerCert()) ?
                                           2 :
                                           3);
                else
                    MSCAPI.deleteCertFromStore(handle, storeHandle,
                                               cert.sameEncoding(cert.getIssuerCert()) ?
                                               2 :
                                               3);
            }
            if ((flags & 0x10) != 0) {
                if (operation == 0)
                    MSCAPI.setFriendlyName(newName,
                                           handle,
                                           storeHandle,
                                           4);
                else
                    MSCAPI.deleteCertFromStore(handle,
                                               storeHandle,
                                               4);
            }
        }
        catch (Throwable t) {
            // Any native failure, including the rename refusal above, is reported as
            // StoreException(1).
            throw new StoreException(1);
        }

        // changeLabel and remove; operation 2 leaves the object list alone
        if (operation == 0)
            super.setLabel(cert, newName);
        else if (operation == 1)
            super.remove(cert);
    }


    /**
     * Rebuilds the object list from MSCAPI. Flag bits choose the sources as in updateEntry, and -1
     * selects all of them, store 5 included.
     */
    private synchronized void refreshEntries(int flags, String[] providers)
        throws StoreException {
        // Slot 0 takes the key-pair query reply, and slots 1 to 5 take the replies of stores 1 to
        // 5.
        byte[][] blobs = new byte[6][];
        // Both start as the same empty array, so the loops below do nothing for sources not
        // queried. An empty httpsCerts passed to parseKeyEntries still selects the key-pair
        // layout.
        MscapiEntry[] keys = new MscapiEntry[0], httpsCerts = keys;
        // The old entries are dropped, not updated, and the list is refilled from the replies
        // below.
        objectCount = 0;

        // Zero out the slots
        for (int i = 0; i < objects.length; i++)
            objects[i] = null;

        try {
            if ((flags & 4) != 0) {
                blobs[1] = MSCAPI.queryCerts(1);
                httpsCerts = parseKeyEntries(blobs[1], null, 4);
                // A store-1 certificate whose record has no key pair forces the key-pair query, so
                // parseKeyEntries can complete it by public-key match.
                if ((flags & 8) == 0)
                    for (int i = 0; i < httpsCerts.length; i++)
                        if (httpsCerts[i] != null &&
                            httpsCerts[i].status != 2) {
                            flags |= 8;
                            break;
                        }
            }

            // blobs[0] is always null here, since the array was just allocated. A providers array
            // limits the query to those CSPs.
            if ((flags & 8) != 0 && blobs[0] == null) {
                if (providers == null)
                    blobs[0] = MSCAPI.queryKeyPairs();
                else
                    blobs[0] = MSCAPI.queryKeyPairsFromCSPs(providers);
            }

            // Bit 0x1 covers both store 2 and store 3.
            if ((flags & 1) != 0) {
                blobs[2] = MSCAPI.queryCerts(2);
                blobs[3] = MSCAPI.queryCerts(3);
            }

            if ((flags & 0x10) != 0)
                blobs[4] = MSCAPI.queryCerts(4);

            // Store 5 is read only on a full refresh.
            if (flags == -1)
                blobs[5] = MSCAPI.queryCerts(5);
        }
        catch (Throwable t) {
            // A failure here leaves the list empty, because objectCount was already reset.
            throw new StoreException(1);
        }

        // Make entries for key pairs
        if (blobs[0] != null)
            keys = parseKeyEntries(blobs[0], httpsCerts, 8);

        // Add the certificates of store 1 that have their key pair
        for (int i = 0; i < httpsCerts.length; i++)
            if (httpsCerts[i] != null &&
                httpsCerts[i].status == 2)
                addObject(httpsCerts[i]);

        // Add key pairs from the CSPs that are not listed yet
        if ((flags & 8) != 0)
            for (int i = 0; i < keys.length; i++)
                if (keys[i] != null) {
                    // Scans the list from the end by encoding; j < 0 means no listed object has
                    // the same encoding.
                    int j = objectCount;
                    while (--j >= 0)
                        if (keys[i].sameEncoding(objects[j]))
                            break;
                    if (j < 0)
                        addObject(keys[i]);
                }

        // Add other certs from other stores, merging the flags of known ones
        for (int i = 2; i <= 5; i++)
            if (blobs[i] != null) {
                // Stores 2 and 3 are parsed with flag 1, store 4 with 0x10 and store 5 with 0, so
                // store-5 entries take their flags from their trailers.
                keys = parseKeyEntries(blobs[i], null, i < 4 ? 1 :
                                       (i == 4 ? 0x10 : 0));
                for (int j = 0; j < keys.length; j++)
                    if (keys[j] != null) {
                        int k = objectCount;
                        while (--k >= 0)
                            if (keys[j].sameEncoding(objects[k]))
                                break;
                        // An entry already listed only gains this store's bits; e.g. a store-1
                        // entry with 0x4 that is also found in store 4 ends with 0x14.
                        if (k >= 0)
                            objects[k].flags |= keys[j].flags;
                        else
                            addObject(keys[j]);
                    }
            }
    }

    public synchronized Certificate2 lookupOrCopy(Certificate2 src, String name)
        throws StoreException {
        // Calls with existingOnly false, so a certificate not found is copied in.
        return findOrCopy(src, name, false);
    }

    /*************************************
     findOrCopy returns a MscapiEntry object for the given
     certificate, either by finding it in the store, or by copying
     it into the store if the parameter is not an MscapiEntry
     *************************************/
    public synchronized Certificate2 findOrCopy(Certificate2 matchCert,
                                                String name, boolean existingOnly)
        throws StoreException {

        // Not applicable?
        if (matchCert == null || matchCert.info == this ||
            matchCert.keyKind != 1 ||
            (matchCert.status != 0 &&
             (matchCert instanceof MscapiEntry || existingOnly)))
            throw new StoreException(1);

        // An object with the same encoding is returned as it is. With existingOnly it is returned
        // only if it has a key pair (status 2).
        int i = objectCount;
        // An exact-encoding match is returned as found. With existingOnly, only entries with a key
        // pair are wanted, so a match with another status gives null.
        while (--i >= 0)
            if (matchCert.sameEncoding(objects[i])) {
                // Only get entries with a key pair on request
                if (existingOnly && objects[i].status !=
                    2)
                    return null;
                return objects[i];
            }

        // We don't have this object already, look for its key pair
        if (matchCert.status == 0) {
            // Only a certificate without key material (status 0) is paired with a key-only entry
            // (status 5) that has the same public key.
            for (i = objectCount; --i >= 0;) {
                MscapiEntry entry = (MscapiEntry)objects[i];

                // A key-only entry with the same public key is replaced by
                // an entry holding the certificate and the key pair
                if (entry.status == 5 && CL3.compareKeys(matchCert.publicKey,
                                               entry.publicKey) == CL3.SAME_PUBLIC_KEY) {
                    // The key pair's nickname is kept when no name is given, and the certificate
                    // is added to store 1 bound to that entry's container.
                    if (name == null) name = entry.name;
                    MscapiEntry cert =
                        new MscapiEntry(this, matchCert.encoded,
                                        name, addCertToStore(matchCert.encoded,
                                                             entry.provider,
                                                             entry.container,
                                                             entry.keySpec,
                                                             name,
                                                             1));
                    // Removes the key-only entry by shifting the tail down one. E.g. objectCount 5
                    // and i 2 leave objectCount 4 and move slots 3 and 4 to 2 and 3; when i is the
                    // last slot, only the count drops.
                    if (i != --objectCount)
                        System.arraycopy(objects, i + 1, objects, i,
                                         objectCount - i);
                    cert.provider = entry.provider;
                    cert.container = entry.container;
                    cert.keySpec = entry.keySpec;
                    cert.status = 2;
                    cert.flags = 4;
                    addObject(cert);
                    // Clearing info detaches the replaced key-only entry from this store.
                    entry.info = null;
                    return cert;
                }
            }
        }

        // Only existing entries were requested
        if (existingOnly)
            return null;

        // Copy the certificate, and its key pair if it has one, into MSCAPI
        MscapiEntry entry;
        // A certificate without a key goes to store 5 with no provider or container.
        if (matchCert.status == 0)
            entry = new MscapiEntry(this, matchCert.encoded, name,
                                    addCertToStore(matchCert.encoded,
                                                   null, null, 0, name,
                                                   5));
        else {

            // "SSLite-" plus the current time in base 36
            String keyPairName =
                new StringBuffer().append("SSLite-")
                .append(Long.toString(System.currentTimeMillis(),
                                      36)).toString();

            // Part 0 supplies both its bytes and its bit length, and part 1 is passed as an int;
            // the remaining parts are passed as byte arrays.
            BigInteger[] keyParts = matchCert.getPrivateKeyIntegers();

            try {
                // When a value is stored for the source certificate, the import uses the password
                // variant.
                byte[] pwd = (byte[])getValue(matchCert, false);
                if (pwd != null)
                    MSCAPI.importKeyPairPwd(providerName, keyPairName,
                                            1, keyParts[0]
                                            .toByteArray(),
                                            keyParts[0].bitLength(),
                                            (int)keyParts[1].longValue(),
                                            keyParts[2].toByteArray(),
                                            keyParts[3].toByteArray(),
                                            keyParts[4].toByteArray(),
                                            keyParts[5].toByteArray(),
                                            keyParts[6].toByteArray(),
                                            keyParts[7].toByteArray(), pwd);
                else
                    MSCAPI.importKeyPair(providerName, keyPairName,
                                         1, keyParts[0]
                                         .toByteArray(),
                                         keyParts[0].bitLength(),
                                         (int)keyParts[1].longValue(),
                                         keyParts[2].toByteArray(),
                                         keyParts[3].toByteArray(),
                                         keyParts[4].toByteArray(),
                                         keyParts[5].toByteArray(),
                                         keyParts[6].toByteArray(),
                                         keyParts[7].toByteArray());
            }
            catch (Exception e) {
                // Messages starting with "SSLRuntimeException" carry a two-digit code right after
                // those 19 characters. E.g. "SSLRuntimeException07: ..." gives code 7, and any
                // other failure gives code 1.
                throw new StoreException(String.valueOf(e.getMessage())
                                         .startsWith("SSLRuntimeException") ?
                                         Integer.parseInt(e.getMessage()
                                                          .substring(19, 21)) :
                                         1);
            }
            // A status-5 source is key-only, so the new entry is key-only too, built from the
            // source signing key re-imported as SPKI. Otherwise the certificate goes to store 1,
            // bound to the new container, with status 2 and flag 0x4.
            if (matchCert.status == 5) {
                byte[] signingKey = CL3.exportKey(matchCert.signingKey, CL3.FORMAT_SPKI);
                entry = new MscapiEntry(this, CL3.importKey(CL3.FORMAT_SPKI,
                                                    signingKey, 0,
                                                    signingKey.length), name,
                                        providerName, keyPairName,
                                        1);
            }
            else {
                entry = new MscapiEntry(this,
                                        matchCert.encoded, name,
                                        addCertToStore(matchCert.encoded,
                                                       providerName,
                                                       keyPairName,
                                                       1, name,
                                                       1));
                entry.provider = providerName;
                entry.container = keyPairName;
                entry.keySpec = 1;
                entry.status = 2;
                entry.flags = 4;
            }
        }
        return addObject(entry);
    }

    /*************************************
     signWithKey finds the private key corresponding to a given
     certificate and signs a given hash.
     *************************************/
    public static synchronized byte[]
        signWithKey(byte[] messageDigest, int ofs, int len, MscapiEntry entry, int alg)
        throws Exception   {
        // Copies the requested slice so the native call gets an array holding only the hash. Being
        // static synchronized, this method and exportPrivateKey lock the class, so signing and
        // export run one at a time across all stores.
        byte[] hashedData = new byte[len];
        System.arraycopy(messageDigest, ofs, hashedData, 0, len);
        // A value stored for the entry, looked up through its owning store, selects the
        // password-checking sign call.
        byte[] pwd = (byte[])entry.info.getValue(entry, true);
        if (pwd != null)
            return (MSCAPI.verifyAndSign
                    (entry.provider, entry.container, entry.keySpec,
                     hashedData, len, alg, pwd));
        else
            return MSCAPI.sign
                (entry.provider, entry.container, entry.keySpec, hashedData,
                 len, alg);
    }

    // Reads the private key of the entry from its CSP and splits it into
    // its components
    public static synchronized byte[] exportPrivateKey(MscapiEntry entry)
        throws Exception
    {
        // The same value lookup as in signWithKey; it is passed to the export even when null.
        byte[] pwd = (byte[])entry.info.getValue(entry, true);
        byte[] oldKey = MSCAPI.getPrivateKey(entry.provider, entry.container,
                                             entry.keySpec, pwd);

        // Pull it apart
        int offset, len = oldKey.length, elemLen = (len - 4) / 9,
            keyLen = elemLen * 2;
        // The blob holds 9 equal elements plus a 4-byte field, and parts 0 and 2 take two elements
        // each. For a 580-byte blob, elemLen is 64: part 0 is bytes 0-127, part 1 the 4 bytes at
        // 128, part 2 bytes 132-259, and parts 3 to 7 are 64 bytes each from 260.
        byte[][] key = new byte[8][];
        // offset only takes 0 and 2, which puts part 2 at 2*(elemLen+2), that is keyLen plus the
        // 4-byte part 1.
        for (offset = 0; offset < 3; offset += 2) {
            System.arraycopy(oldKey, offset * (elemLen + 2),
                             key[offset] = new byte[keyLen], 0,
                             keyLen);
        }
        System.arraycopy(oldKey, keyLen, key[1] = new byte[4], 0, 4);
        // o2 starts after parts 0 to 2 (4*elemLen + 4) and advances by one element per part.
        for (int i = 3, o2 = elemLen * 4 + 4; i < 8; i++, o2 += elemLen) {
            System.arraycopy(oldKey, o2, key[i] = new byte[elemLen], 0,
                             elemLen);
        }
        return CL3.encodeRsaPrivateKey(key);
    }

    /*************************************
     MscapiKeyStore() constructs a connection to a particular
     cryptographic service provider
     *************************************/
    public MscapiKeyStore(String providerName) throws StoreException {
        // A store cannot be built without the native MSCAPI layer. providerName chooses the CSP
        // for imports, key generation and random bytes.
        if (MSCAPI.noMSCAPI)
            throw new StoreException(1);
        this.providerName = providerName;
    }

    // Get all of the CSPs installed
    public static String[] listProviders() throws StoreException {
        try {
            if (MSCAPI.noMSCAPI)
                throw new StoreException(1);
            byte[] result = MSCAPI.queryProviders();
            // The reply holds a count, then strings each preceded by a 4-byte length; ofs points
            // at the string data, so its length sits at ofs - 4. E.g. count 2 with lengths 3 and 5
            // puts the first string at 8-10 and the second length at 11, with its data at 15-19.
            String[] providerList = new String[CL3.readIntLE(result, 0)];
            for (int last, i = 0, ofs = 8; i < providerList.length;
                 ofs += last + 4, i++)
                providerList[i] =
                    new String(result, ofs,
                               last = CL3.readIntLE(result, ofs - 4));
            return providerList;
        }
        catch (Throwable e) { throw new StoreException(1); }
    }

    /*************************************
     *********************************
     * Public methods below. *********
     *********************************
     *************************************/

    /*************************************
     refreshAll() reloads the entries from all of the system stores
     and from the key pairs of the CSPs.
     *************************************/
    public void refreshAll() throws StoreException {
        // -1 sets every flag bit, so all stores are read, and a null providers list queries key
        // pairs from every CSP.
        refreshEntries(-1, null);
    }

    /*************************************
     remove a key from the store and from any containing system stores
     *************************************/
    public void remove(Certificate2 c) throws StoreException {
        // The entry's current flags choose where it is deleted from, including its CSP key pair
        // when bit 0x4 or 0x8 is set, before it leaves the list.
        updateEntry(c, null, c.flags, 1);
    }

    /*************************************
     setLabel() method to set the name of a certificate.
     *************************************/
    public synchronized void setLabel(Certificate2 c, String name)
        throws StoreException {
        // Renaming follows the entry's flags, and updateEntry refuses an entry that has bit 0x8.
        updateEntry(c, name, c.flags, 0);
    }

    /*************************************
     setFlags(Certificate2 cert, int flags) moves the certificate out of
     the system stores whose flag bits are cleared and into those whose
     flag bits are newly set.
     *************************************/
    public void setFlags(Certificate2 cert, int flags)
        throws StoreException {
        // requireOwned rejects a certificate of another store before anything changes.
        if (requireOwned(cert).flags == flags)
            return;
        // The bits being cleared. Example: old 0x05 and new 0x11 give old^new = 0x14, so
        // 0x04 is cleared and 0x10 is newly set.
        int cleared = cert.flags & (cert.flags ^ flags);
        // Old flags of 0 mean store 5, so such an entry is first removed from store 5. Operation 2
        // keeps the list entry, but a cleared 0x4 or 0x8 also deletes the CSP key pair.
        if (cleared != 0 || cert.flags == 0)
            updateEntry(cert, null, cleared, 2);
        try {
            int otherFlags;
            // Bits outside 0x1, 0x4, 0x8 and 0x10, or no bits at all, put the certificate into
            // store 5, and any such other bits are written to its record as a 4-byte flag word.
            if ((otherFlags = flags & 0xffffffe2) != 0 || flags == 0) {
                byte[][] handles = addCertToStore(cert.encoded, null, null, 0, cert.name,
                                                  5);
                if (otherFlags != 0) {
                    byte[] flagWord = new byte[4];
                    CL3.writeInt(otherFlags, flagWord, 0);
                    MSCAPI.setFlags(flagWord, handles[0], handles[1],
                                    5);
                }
            }

            // Only newly set bits add the certificate to a store: with old 0x05 and new 0x11,
            // flags & (old ^ new) is 0x10, so only store 4 is added. A newly set 0x8 adds nothing.
            if (((flags & (cert.flags ^ flags)) & 4) != 0)
                MSCAPI.addCertToStore(cert.encoded, null, null, 0, cert.name,
                                      1);
            if (((flags & (cert.flags ^ flags)) & 1) != 0)
                MSCAPI.addCertToStore(cert.encoded, null, null, 0, cert.name,
                                      cert.sameEncoding(cert.getIssuerCert()) ?
                                      2 :
                                      3);
            if (((flags & (cert.flags ^ flags)) & 16) != 0)
                MSCAPI.addCertToStore(cert.encoded, null, null, 0, cert.name,
                                      4);
            // cert.flags changes only after every native call has succeeded.
            cert.flags = flags;
        }
        catch (Throwable t) {
            throw new StoreException(1);
        }
    }

    /***************************************
     Adds the CRL to the certificate that issued it. A CRL to keep
     with the store is not supported by this store.
     ***************************************/
    public Certificate2 locate(ParsedCertificate crl, boolean keep)
        throws StoreException {
        // Keeping a CRL with the store is refused; otherwise the inherited lookup runs with keep
        // false.
        if (keep) throw new StoreException(1);
        return super.locate(crl, false);
    }

    /*************************************
     Data entries are not supported
     *************************************/
    public void putEntry(String label, byte[] application, byte[] value) {
        // Always throws StoreException(1), whatever the arguments.
        throw new StoreException(1);
    }

    /*************************************
     createKey generates an RSA key pair of bitSize bits in the
     provider and returns a Certificate2 object for it.
     *************************************/
    public synchronized Certificate2 createKey(int keyType, int bitSize,
                                               byte[] keyData, String keyName) {

        // Only RSA key pairs allowed
        if (keyType != 1 || bitSize <= 0 ||
            (bitSize % 8) != 0)
            throw new StoreException(1);

        // The CSP container is named from the current time in base 36, while keyName becomes only
        // the entry's nickname.
        String name = new StringBuffer().append("SSLite-")
            .append(Long.toString(System.currentTimeMillis(),
                                  36)).toString();
        // Generate the key
        byte[] key = null;
        try {
            key = MSCAPI.generateKeyPair(providerName, name,
                                         1, bitSize);
        }
        catch (Exception e) {
            throw new StoreException(1);
        }

        // The first 4 bytes hold the public exponent, followed by the
        // modulus in big-endian form.
        BigInteger[] key2 = new BigInteger[2];
        // The modulus is read as unsigned; e.g. for bitSize 2048 it is the 256 bytes after the
        // 4-byte exponent.
        key2[1] = BigInteger.valueOf(CL3.readIntLE(key, 0));
        byte[] modulus;
        System.arraycopy(key, 4, modulus = new byte[bitSize / 8], 0,
                         modulus.length);
        key2[0] = new BigInteger(1, modulus);
        key = CL3.encodeRsaPublicKey(key2);
        MscapiEntry newKey = new MscapiEntry(this,
                                             CL3.importKey(CL3.FORMAT_SPKI,
                                                        key, 0, key.length),
                                             keyName, providerName, name,
                                             1);
        // Flag 0x8 marks an entry that exists only as a CSP key pair.
        newKey.flags = 8;
        return addObject(newKey);
    }

    /*************************************
     Return a number of random bytes.
     *************************************/
    public byte[] getRandomBytes(int numBytes) {
        try {
            return MSCAPI.generateRandom(providerName, numBytes);
        }
        catch (Throwable t) {
            // Failure gives null instead of an exception, so callers must check the result.
            return null;
        }
    }
}

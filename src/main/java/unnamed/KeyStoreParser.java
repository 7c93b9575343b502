/*
 * Read-only store that extracts private keys from a password-protected key database and
 * certificates from a separate buffer. When dbBytes is given, load hashes the password with the 16
 * bytes before "global-salt", decrypts the bytes before "password-check" in a copy and compares
 * them with that text, then scans for keyEntryMarker, locates each entry's salt, decrypts the key
 * in place and registers it. It then scans buffer for DER certificates with their alias and flag
 * words. Any failure other than a StoreException ends in StoreException(2).
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.UnsupportedEncodingException;

public class KeyStoreParser extends ObjectStore implements ReadOnlyStore {

    private static final byte[] keyEntryMarker = DerParser.toBytes("");
    private static final byte[] globalSalt;
    private static final byte[] versionTag;
    private static final byte[] passwordCheck;
    private static final byte[] reservedMarker;
    private static final byte[] certStoreMarker;
    
    static {
        try {
            globalSalt = "global-salt".getBytes("latin1");
            versionTag = "Version".getBytes("latin1");
            passwordCheck = "password-check".getBytes("latin1");
            reservedMarker = "".getBytes("latin1");
            certStoreMarker = "".getBytes("latin1");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Returns the first index at or after pos where pattern occurs whole in data, or -1; e.g. "ab"
     * in "xxab" from 0 gives 2.
     */
    private static int indexOf(byte[] pattern, byte[] data, int pos) {
        int n = pattern.length;
        for (int i = pos, limit = data.length - n; i <= limit; i++) {
            if (data[i] == pattern[0]) {
                boolean identical = true;
                for (int j = 1; j < n; j++) {
                    if (data[i + j] != pattern[j]) {
                        identical = false;
                        break;
                    }
                }
                if (identical) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Decrypts b[offset..offset+len) in place. tmp holds the password hash and salt at 0, HMAC
     * outputs at 20..60, and an HMAC message from 60 with the salt at 60 and again at 80, hence
     * length 80 + size.
     */
    private static void deriveKey(byte[] sha1Password, byte[] saltBuffer, int pos, int size, int iterationCount, byte[] b, int offset, int len) {
        int i;
    
        byte[] tmp = new byte[20 + 60 + size];
            System.arraycopy(sha1Password, 0, tmp, 0, 20);
            System.arraycopy(saltBuffer, pos, tmp, 20, size);
        CL3.sha1(null, tmp, 0, tmp.length - 60, tmp, 0);

            while (--iterationCount > 0) {                // iterationCount times
            CL3.sha1(null, tmp, 0, 20, tmp, 0);    
            }
        
            System.arraycopy(saltBuffer, pos, tmp, 60, size);
            System.arraycopy(saltBuffer, pos, tmp, 80, size);
    
        CL3 cl3 = null;    
        for (i = 0; i < 2; i++) {
            // Each round HMACs 20 + size bytes from tmp[60] into tmp[20 + 20*i], then HMACs
            // tmp[60..80) over itself, so round two's message begins with that output.
            cl3 = CL3.hmacContext(cl3, CL3.SHA1, tmp, 0, 20);
                CL3.hmac(cl3, tmp, 60, 20 + size, tmp, 20 + i * 20);
            cl3 = CL3.hmacContext(cl3, CL3.SHA1, tmp, 0, 20);
            CL3.hmac(cl3, tmp, 60, 20, tmp, 60);
        }
        
            // The 24 bytes from tmp[20] form the key; tmp from offset 52 is passed to the
            // decryption as well.
            cl3 = CL3.desKey(tmp, 20, 24);
            CL3.desCbc(cl3, CL3.CBC_DECRYPT, tmp, 52, b, offset, b, offset, len);
    }

    private String readString(byte[] buffer, int offset, int length) {
        // length -1 means measure to the first zero byte; 'a','b',0,0 with length 4 also yields
        // "ab" once trailing zeros are stripped.
        if (length == -1) {        // zero-terminated
            length = 0;
            while (buffer[offset + length] != 0) length++;
        }
        while ((length > 0) && (buffer[offset + length - 1] == 0)) {
            // strip trailing zeros
            length--;
        }
        if (length <= 0) {
            return null;
        }
        try {
    	    for (int i = offset, limit = offset + length; i < limit; i++) {
                // reject control characters
    	        if ((buffer[i] & 255) < 32) {
    	            return null;
    	    	    }
    	    }
            return new String(buffer, offset, length, "UTF8");
        }
        catch (UnsupportedEncodingException e) {
            return new String(buffer, offset, length);
        }
    }

    public void putEntry(String label, byte[] application, byte[] value) {
        throw new StoreException(1);
    }

    public void load(byte[] buffer, byte[] dbBytes, String password) {

        // A database without a password is refused with code 3; buffer alone needs no password.
        if ((dbBytes != null) && (password == null)) {
            throw new StoreException(3);
        }
        try {
           // Decryption works in place, so the copy leaves the caller's array unchanged.
           byte[] db = (dbBytes == null) ? null : dbBytes.clone();
           if ((db != null) && (password != null)) {
               int saltOffset, versionOffset, passwordCheckOffset;
               if (((saltOffset = indexOf(globalSalt, db, 0)) < 0) ||
                   ((versionOffset = indexOf(versionTag, db, 0)) < 0) ||
                   ((passwordCheckOffset = indexOf(passwordCheck, db, 0)) < 0)) {
                    throw new StoreException(2);
               }
               
               byte[] temp = new byte[16 + password.length()];    
               byte[] pshaPassword = new byte[20];
   
               // key = hash(salt(16) + password)
               System.arraycopy(db, saltOffset - 16, temp, 0, 16);
               int passwordLength = password.length();
               for (int i = 0; i < passwordLength; i++) {
                  // Only the low 8 bits of each char are used.
                  temp[16 + i] = (byte)password.charAt(i);
               }
               CL3.sha1(null, temp, 0, temp.length, pshaPassword, 0);
       
               // decrypt "password-check"
               deriveKey(pshaPassword, db, passwordCheckOffset - 45, 16, 1, db, passwordCheckOffset - 16, 16);
               
               // compare with the plaintext "password-check"
               for (int i = 0; i < passwordCheck.length; i++) {
                   // deriveKey decrypted the 16 bytes ending at the tag, using 16 salt bytes from
                   // 45 before it; their start must now spell "password-check".
                   if (passwordCheck[i] != db[passwordCheckOffset + i - 16]) {
                       throw new StoreException(3);
                   }
               }
           
               int i = 0;
               // Searching from i + 1 moves past the previous hit; after a key is read, i points
               // at its last byte.
               while ((i = indexOf(keyEntryMarker, db, i + 1)) > 0) {
                   int checkBits = CL3.readInt(db, i + 13);
                   if ((checkBits != 0x300D0408) && (checkBits != 0x30150410)) {  // only 2 patterns are allowed
                       continue;
                   }
                   // The low byte of either accepted word gives saltSize 8 or 16.
                   int saltSize = checkBits & 0xff;
                   // Candidates run backwards from i - saltSize - 7 to i - 255; the first whose
                   // saltSize bytes equal those at i + 17 is checked further.
                   int j = i - (saltSize + 6);
                   inner:
                   while (true) {        // test all hypotheses about the salt position
                       j--;
                       if (j <= i - 256) {
                           break;
                       }
                       for (int k = 0; k < saltSize; k++) {
                           if (db[j + k] != db[i + 17 + k]) {
                               continue inner;
                           }
                       }

                       // The match needs 3 at j - 3 and saltSize at j - 2, and the three bytes
                       // after the copy at i + 17 must read 0x020101; otherwise this marker is
                       // abandoned.
                       if ((db[j - 3] != 3) || (db[j - 2] != saltSize) ||
                           (CL3.readInt(db, i + 17 + saltSize, 3) != 0x00020101)) {
                           break;
                       }
                       DerParser[] data = new DerParser[1];
                       DerParser.parse("04[0]", db, i + 17 + 3 + saltSize, -1, data);
                       
                       deriveKey(pshaPassword, db, j, saltSize, 1, db, data[0].offset, data[0].length);        // now 'data[0]' references decrypted key

                       try {
                           DerParser.parse("30[0+]", db, data[0].offset, -1, data);        // check decrypted key
                       }
                       catch (Exception e) {
                           // A result that does not parse sends the search on to the next lower
                           // candidate.
                           continue;
                       }
                       try {
                           byte[] keyBytes = new byte[data[0].length];
                           System.arraycopy(db, data[0].offset, keyBytes, 0, keyBytes.length);

                           // With the salt exactly 9 bytes before the marker (marker 500, salt
                           // 491) the alias is null; otherwise it is the zero-terminated string at
                           // j + 8.
                           String alias = (i - j - 9 == 0) ? null : readString(db, j + 8, -1);
                           lookupOrCopy(new Certificate2(null, keyBytes, alias), alias);
                       }
                       catch (Exception e) {
                       }
                       i = data[0].offset + data[0].length - 1;
                       break;
                   }
               }
           }
           if (indexOf(certStoreMarker, buffer, 0) >= 0) {
    
               int certLength;
               String alias;
               int varLength;
                   int flags;
                   int extraFlags;
    
               // now, scan for certificates: from 4, where the length word at i-4 can be read, to the
               // last position with 4 bytes left for the tag and length read at i..i+3
                   for (int i = 4; i < buffer.length - 3; i++) {    
                if (buffer[i] == 0x30) {
                    int b1;
                    if (((b1 = buffer[i + 1]) == -127) || (b1 == -126)) {
                        if ((certLength = CL3.readShort(buffer, i - 4)) > 127) {
                            int algIdLength;
                            // b1 & 3 gives 1 or 2 length bytes; 2 + those + the length read must
                            // equal certLength, e.g. 30 82 03 10 gives 2 + 2 + 784 = 788.
                            if (((algIdLength = b1 & 3) + CL3.readInt(buffer, i + 2, algIdLength) + 2) == certLength) {
                             try {
                                 // The alias follows the certificate, its length in the word at i
                                 // - 2.
                                 alias = readString(buffer, i + certLength, varLength = CL3.readShort(buffer, i - 2));
                                 byte[] certBytes = new byte[certLength];
                                 System.arraycopy(buffer, i, certBytes, 0, certLength);
                                       Certificate2 thisCert = lookupOrCopy(new Certificate2(certBytes, alias), alias);
                                 
                                 int caFlags = CL3.readShort(buffer, i - 10);
                                 int eeFlags = CL3.readShort(buffer, i - 8);
                                 flags = caFlags | eeFlags | CL3.readShort(buffer, i - 6);
                                 // Value 1 when the OR of the three words hits mask 0x630, 2 when
                                 // caFlags has bit 0, 16 when eeFlags has bit 0; caFlags 0x11
                                 // alone gives 3.
                                 extraFlags = ((flags & 0x630) != 0) ? 1 : 0;
                                 if ((caFlags & 1) != 0) {
                                     extraFlags = extraFlags | 2;
                                 }
                                 if ((eeFlags & 1) != 0) {
                                     extraFlags = extraFlags | 16;
                                 }
                                 setFlags(thisCert, getFlags(thisCert) | extraFlags);
                                 
                                 // Skips the certificate and alias; a failure leaves i unchanged,
                                 // so scanning resumes at the next byte.
                                 i += certLength;
                                 i += varLength;
                             }
                             catch (Exception e) {
                             }
                         }
                     }
                 }
             }
           }
           // Reached only when certStoreMarker occurs in buffer; otherwise load ends in
           // StoreException(2), even after key entries were registered.
           return;
           }
        }
        catch (StoreException e) {
            throw e;
        }
        catch (Exception e) {
        }
        throw new StoreException(2);
    }
}

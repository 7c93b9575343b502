/*
 * Read-only store for one binary key file format: load checks three fixed header words, verifies
 * the password against a stored hash, then walks fixed-length entries from offset 80, decrypts any
 * encrypted key part and registers each certificate with lookupOrCopy under its alias. A
 * StoreException raised while loading keeps its code; any other failure, or a header mismatch,
 * ends in StoreException(1).
 */
package unnamed;

import com.ibm.km.sslite.CL3;

public class AltKeyStoreParser extends ObjectStore implements ReadOnlyStore {

    public void putEntry(String label, byte[] application, byte[] value) {
        throw new StoreException(1);
    }

    public void load(byte[] buffer, String password) {
        try {
              if ((CL3.readInt(buffer, 0, 4) == 927466242) &&        // signature
                (CL3.readInt(buffer, 8, 4) == 1479880761) &&
                (CL3.readInt(buffer, 12, 4) == 1262835968)) {
                
                if (password == null) {
                    throw new StoreException(3);
                }
                // Scratch buffer for hash input: header plus password, or password plus data[5],
                // must fit in 256 bytes, or the copy throws and load ends in StoreException(1).
                byte[] temp = new byte[256];
                byte[] unipwd = password.getBytes("");
                
                // common key
                System.arraycopy(buffer, 0, temp, 0, 48);
                System.arraycopy(unipwd, 0, temp, 48, unipwd.length);
                // Hashes the 48 header bytes followed by the password bytes into temp[0..16),
                // which must equal buffer[48..64).
                CL3.md5(null, temp, 0, 48 + unipwd.length, temp, 0);
    
                if (!CL3.regionMatches(temp, 0, buffer, 48, 16)) {        // password verification
                       throw new StoreException(3);
                }
                int entryLength = CL3.readInt(buffer, 16, 4);
                int numberOfEntries = CL3.readInt(buffer, 20, 4);
                
                int offset = 80;
    
                DerParser[] data = new DerParser[8];
                
                // Runs numberOfEntries times from offset 80, advancing by entryLength; a count of
                // zero or less reads nothing and returns normally.
                for (int i = -1; ++i < numberOfEntries; offset += entryLength) {
    
                    int certLength = CL3.readInt(buffer, offset + 8, 4);

                    // reading an entry
                    byte[] keyData = null;
                    
                    DerParser.parse("", buffer, offset + 12, certLength, data);
        
                       if (data[1].tag == 0xA2) {        // [2] encrypted entry
                    
                        // Re-parses the [2] contents into the same array, so data[1] and data[2]
                        // used below refer to this inner parse.
                        DerParser.parse("", buffer, data[1].offset, data[1].length, data);
                        
                        if (data[4].oidHash() != -863830055) {
                               throw new StoreException(23);
                        }
                        int iterationCount = (Integer)data[6].value;
                        byte[] b = new byte[16];                    
                        
                        System.arraycopy(unipwd, 0, temp, 0, unipwd.length);
                        System.arraycopy(buffer, data[5].offset, temp, unipwd.length, data[5].length);
    
                        CL3.md5(null, temp, 0, unipwd.length + data[5].length, temp, 0);

                        // With iterationCount 3 this runs twice, giving three digests in all; a
                        // count of 1 or less keeps the single digest above.
                        while (--iterationCount > 0) {
                            CL3.md5(null, temp, 0, 16, temp, 0);
                        }
       
                        keyData = new byte[data[7].length];
                        CL3.desCbc(CL3.desKey(temp, 0, 8), CL3.CBC_DECRYPT, temp, 8, buffer, data[7].offset,
                              keyData, 0, keyData.length);    
    
                        // The last byte says how many trailing bytes to drop: 24 bytes ending in 5
                        // leave 19; a value above the length makes the size negative and the load
                        // fails.
                        int cutLength = keyData[keyData.length - 1];
                        byte[] compact = new byte[keyData.length - cutLength];
                        System.arraycopy(keyData, 0, compact, 0, compact.length);
                        keyData = compact;
                    }
                    else if (data[1].tag != 0xA1) {
                        throw new StoreException(23);
                    }
        
                    byte[] certBytes = new byte[data[1].length];
                    System.arraycopy(buffer, data[1].offset, certBytes, 0, certBytes.length);

                    String alias = (String)data[2].value;
                    
                    lookupOrCopy(new Certificate2(certBytes, keyData, alias), alias);
        
                }
                return;
            }
    
        }
         catch (StoreException e) {
            throw e;    
        }
        catch (Exception e) {
        }
        throw new StoreException(1);
    }
}

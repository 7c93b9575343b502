/*
 * Exercises the MSCAPI natives end to end from Java, with each test reading the byte blobs they
 * return. setUp points the natives at a temporary directory and keeps the one provider they
 * report. It then uses keytool to make a 1024-bit RSA key and a self-signed certificate, whose
 * entry and DER encoding the tests share. The nested In reader walks each blob with one moving
 * offset, so every test must read fields in exactly the order the native wrote them. The tests
 * cover generating, listing and deleting a key pair, importing a JDK key and signing with it, and
 * adding, labelling, flagging and removing a certificate in a store.
 */
package com.ibm.sslite.nat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Windows CryptoAPI natives of MSCAPI on the stand-in library (stubs/mscapi). */
class MSCAPITest {

    @TempDir
    static Path dir;
    /**
     * Provider name taken from queryProviders in setUp and passed to every key and signing call.
     */
    static String provider;
    static KeyStore.PrivateKeyEntry entry;
    static byte[] der;

    // Reads the natives' blobs: little-endian ints, length-prefixed byte strings
    static class In {
        /**
         * Whole blob; the reader never copies or changes it.
         */
        final byte[] b;
        /**
         * Read offset, advanced by each read and checked against the blob length to prove nothing
         * is left over.
         */
        int o;
        In(byte[] b) { this.b = b; }
        /**
         * Moves the offset first and then reads the four bytes behind it, so from o = 0 it decodes
         * bytes 0..3 little-endian and leaves o = 4.
         */
        int i() { o += 4; return ByteBuffer.wrap(b, o - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
        /**
         * Reads a length n, then copies the next n bytes. A length running past the end makes
         * copyOfRange pad with zeros, and a later read past the end throws.
         */
        byte[] b() { int n = i(); o += n; return Arrays.copyOfRange(b, o - n, o); }
        /**
         * Decodes with the platform default charset.
         */
        String s() { return new String(b()); }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Set before any MSCAPI call in this class.
        System.setProperty("mscapi.dir", dir.toString());
        assertFalse(MSCAPI.noMSCAPI);
        In in = new In(MSCAPI.queryProviders());
        // The provider blob starts with a count; exactly one provider is expected.
        assertEquals(1, in.i());
        provider = in.s();
        String ks = dir.resolve("k.p12").toString();
        // Uses keytool from the running JDK. Its output is discarded, so a failure shows only as a
        // nonzero exit status.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                                       "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA",
                                       "-dname", "CN=Test", "-alias", "k", "-validity", "30", "-keystore",
                                       ks, "-storetype", "PKCS12", "-storepass", "secret")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        entry = (KeyStore.PrivateKeyEntry)store.getEntry("k",
                                                         new KeyStore.PasswordProtection("secret".toCharArray()));
        der = entry.getCertificate().getEncoded();
    }

    @Test
    void generatedKeyPairIsListed() throws Exception {
        // The returned blob is a 4-byte little-endian public exponent followed by the 128-byte
        // modulus of the 1024-bit key, as the asserts below check.
        byte[] key = MSCAPI.generateKeyPair(provider, "gen", 1, 1024);
        assertEquals(4 + 128, key.length);
        In in = new In(MSCAPI.queryKeyPairs());
        int found = 0;
        // Every field of every record is read, even for other containers, so that the offset stays
        // aligned on the next record.
        for (int n = in.i(); n > 0; n--) {
            String prov = in.s(), container = in.s();
            byte[] modulus = in.b();
            int spec = in.i(), e = in.i();
            if (container.equals("gen")) {
                found++;
                assertEquals(provider, prov);
                assertArrayEquals(Arrays.copyOfRange(key, 4, key.length), modulus);
                assertEquals(1, spec);
                assertEquals(new In(key).i(), e);
            }
        }
        assertEquals(1, found);
        assertEquals(16, MSCAPI.generateRandom(provider, 16).length);
        MSCAPI.deleteKeyPair(provider, "gen");
        // After deleting, the listing for this provider must report a count of zero.
        assertEquals(0, new In(MSCAPI.queryKeyPairsFromCSPs(new String[] { provider })).i());
    }

    @Test
    void importedKeyPairWithCertificateSigns() throws Exception {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey)entry.getPrivateKey();
        // toByteArray gives big-endian two's-complement bytes, which may carry a leading zero
        // byte, so the bit length is passed separately.
        MSCAPI.importKeyPair(provider, "imp", 1, k.getModulus().toByteArray(), k.getModulus().bitLength(),
                             k.getPublicExponent().intValue(), k.getPrivateExponent().toByteArray(),
                             k.getPrimeP().toByteArray(), k.getPrimeQ().toByteArray(),
                             k.getPrimeExponentP().toByteArray(), k.getPrimeExponentQ().toByteArray(),
                             k.getCrtCoefficient().toByteArray());
        // The reply holds two length-prefixed handles that identify the certificate in later
        // calls.
        In handles = new In(MSCAPI.addCertToStore(der, provider, "imp", 1, "Alice", 1));
        byte[] h0 = handles.b(), h1 = handles.b();
        // Record layout: count, certificate DER, both handles, friendly name, provider, container,
        // key spec, then a final length-prefixed field that is empty here.
        In in = new In(MSCAPI.queryCerts(1));
        assertEquals(1, in.i());
        assertArrayEquals(der, in.b());
        assertArrayEquals(h0, in.b());
        assertArrayEquals(h1, in.b());
        assertEquals("Alice", in.s());
        assertEquals(provider, in.s());
        assertEquals("imp", in.s());
        assertEquals(1, in.i());
        assertEquals(0, in.i());
        // The whole blob must have been consumed.
        assertEquals(in.b.length, in.o);

        byte[] data = "signed data".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
        // A 20-byte SHA-1 hash is signed natively. The JDK's SHA1withRSA must then accept the
        // signature for the certificate's public key.
        byte[] signature = MSCAPI.sign(provider, "imp", 1, hash, 20, 0x8004);
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(entry.getCertificate());
        v.update(data);
        assertTrue(v.verify(signature));

        // n[128] e[4] d[128] p q dp dq qinv [64 each]
        byte[] priv = MSCAPI.getPrivateKey(provider, "imp", 1, null);
        // 580 bytes: n 128, e 4, d 128, then five 64-byte CRT values. So d sits at 132..260 and
        // qinv at 516..580.
        assertEquals(9 * 64 + 4, priv.length);
        // The magnitude is read as unsigned so that a high first byte does not make it negative.
        assertEquals(k.getPrivateExponent(), new BigInteger(1, Arrays.copyOfRange(priv, 132, 260)));
        assertEquals(k.getCrtCoefficient(), new BigInteger(1, Arrays.copyOfRange(priv, 516, 580)));
        MSCAPI.deleteCertFromStore(h0, h1, 1);
        MSCAPI.deleteKeyPair(provider, "imp");
    }

    @Test
    void labelFlagsAndDelete() throws Exception {
        // With no provider or container, the certificate is added to store 5 without a key.
        In handles = new In(MSCAPI.addCertToStore(der, null, null, 0, null, 5));
        byte[] h0 = handles.b(), h1 = handles.b(), flags = { 0, 0, 0, 0x20 };
        MSCAPI.setFriendlyName("Bob", h0, h1, 5);
        MSCAPI.setFlags(flags, h0, h1, 5);
        In in = new In(MSCAPI.queryCerts(5));
        assertEquals(1, in.i());
        assertArrayEquals(der, in.b());
        in.b();
        in.b();
        assertEquals("Bob", in.s());
        // The three zeros are the empty provider and container strings (zero length prefixes) and
        // a key spec of 0. The field after them is the flags byte string.
        assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { in.i(), in.i(), in.i() });
        assertArrayEquals(flags, in.b());
        MSCAPI.deleteCertFromStore(h0, h1, 5);
        assertEquals(0, new In(MSCAPI.queryCerts(5)).i());
        // A second delete of the same handles must fail, and the message names the error.
        Exception e = assertThrows(Exception.class, () -> MSCAPI.deleteCertFromStore(h0, h1, 5));
        assertEquals("SSLRuntimeException01", e.getMessage());
    }
}

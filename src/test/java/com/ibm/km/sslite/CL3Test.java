/*
 * Checks CL3's static primitives against published test vectors and against the JDK's own
 * providers. It covers MD2, MD5 and SHA-1 digests and their MD5+SHA-1 concatenation, HMAC, DES,
 * triple DES, RC2 and RC4 in place, the big- and little-endian byte helpers, and RSA and DSA keys
 * in each import and export format. Several tests finish the same context twice to show that
 * producing output neither consumes nor disturbs it, so one context can serve many messages. RSA
 * and DSA keys are generated fresh in each run, so those tests compare with the JDK's signatures
 * and encodings rather than with fixed bytes.
 */
package com.ibm.km.sslite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CL3Test {

    /**
     * HexFormat.of() writes lowercase hex with no separators, so results compare directly with the
     * expected strings, and parseHex reads those strings back.
     */
    private static final HexFormat HEX = HexFormat.of();

    // self-signed certificate with a 512-bit RSA key
    private static final String CERT = "MIIBbzCCARmgAwIBAgIUWhXeRbmKwtULmYDBxFCqUVtmAIMwDQYJKoZIhvcNAQELBQAwDDEKMAgGA1UEAwwBdDAeFw0yNjEyMTUyMjEwMTlaFw0zNjEyMTIy"
            + "MjEwMTlaMAwxCjAIBgNVBAMMAXQwXDANBgkqhkiG9w0BAQEFAANLADBIAkEAshsJtPd/NvRdyTLWSfEhm2tfI3hgf1gN6cdtYUJ3kfc30bTYjiNulqN0xmlB"
            + "oMStdXdpiheBONlrK7d2c2PoIQIDAQABo1MwUTAdBgNVHQ4EFgQUi2DT8PmBrSCu8KD4E66qE23CbqEwHwYDVR0jBBgwFoAUi2DT8PmBrSCu8KD4E66qE23C"
            + "bqEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAANBACJvEtxL8062gj/7S4efX/SBhCCjwzg6mq+3D1RMuANP4iGjYHvuXHEi+PQy8FL9pKAUDzu2"
            + "9lY7pa5DqmLelTg=";

    /**
     * ISO-8859-1 maps each character to exactly one byte, so the ASCII messages become the exact
     * bytes the vectors were computed over, and decrypted bytes turn back into the same string.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String hex(byte[] b) {
        return HEX.formatHex(b);
    }

    @Test
    void digestsMatchPublishedVectors() {
        byte[] abc = b("abc");
        assertEquals("da853b0d3f88d99b30283a69e6ded6bb", hex(CL3.digest(CL3.MD2, 0, abc, 0, 3, null, 0)));   // RFC 1319
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(CL3.digest(CL3.MD5, 0, abc, 0, 3, null, 0)));   // RFC 1321
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";                                        // FIPS 180-1
        assertEquals(sha1, hex(CL3.digest(CL3.SHA1, 0, abc, 0, 3, null, 0)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72" + sha1, hex(CL3.digest(CL3.MD5_SHA1, 0, abc, 0, 3, null, 0)));
        // md5Sha1 writes the same 36 bytes at offset 2, so a 38-byte buffer keeps its first two
        // bytes zero, as the expected string shows.
        byte[] out = new byte[38];
        CL3.md5Sha1(null, abc, 0, 3, out, 2);
        assertEquals("0000900150983cd24fb0d6963f7d28e17f72" + sha1, hex(out));
    }

    @Test
    void producingADigestLeavesTheContextAsItWas() {
        CL3 md5 = CL3.md5Context(null), sha = CL3.sha1Context(null);
        CL3.md5(md5, b("a"), 0, 1, null, 0);
        CL3.sha1(sha, b("a"), 0, 1, null, 0);
        // One 20-byte buffer serves both hashes; MD5 fills only its first 16 bytes, hence the copy
        // before comparing.
        byte[] out = new byte[20];
        for (int i = 0; i < 2; i++) {
            CL3.md5(md5, b("bc"), 0, 2, out, 0);
            assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Arrays.copyOf(out, 16)));
            CL3.sha1(sha, b("bc"), 0, 2, out, 0);
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(out));
        }
        // a context handed back is reset
        md5 = CL3.md5Context(md5);
        CL3.md5(md5, b("abc"), 0, 3, out, 0);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Arrays.copyOf(out, 16)));
    }

    @Test
    void hmacMatchesRfc2202AndStaysReusable() {
        byte[] key = new byte[20], out = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        CL3 md5 = CL3.hmacContext(null, CL3.MD5, key, 0, 16);
        CL3 sha = CL3.hmacContext(null, CL3.SHA1, key, 0, 20);
        for (int i = 0; i < 2; i++) {
            CL3.hmac(md5, b("Hi "), 0, 3, null, 0);
            CL3.hmac(md5, b("There"), 0, 5, out, 0);
            assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(Arrays.copyOf(out, 16)));
            CL3.hmac(sha, b("Hi There"), 0, 8, out, 0);
            assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hex(out));
        }
        byte[] msg = b("what do ya want for nothing?");
        // Passing the SHA-1 context back to hmacContext rekeys it with "Jefe" instead of making a
        // new one.
        CL3.hmac(CL3.hmacContext(sha, CL3.SHA1, b("Jefe"), 0, 4), msg, 0, msg.length, out, 0);
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(out));
        // a zero-length key
        CL3.hmac(CL3.hmacContext(null, CL3.MD5, key, 0, 0), key, 0, 0, out, 0);
        assertEquals("74e6f7298a9c2d168935f58c001bad88", hex(Arrays.copyOf(out, 16)));
    }

    @Test
    void desCbcMatchesFips81InPlaceAndChainsTheIv() {
        byte[] key = HEX.parseHex("0123456789abcdef"), iv = HEX.parseHex("1234567890abcdef");
        byte[] buf = b("Now is the time for all ");
        String ct = "e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6";
        CL3 des = CL3.desKey(key, 0, 8);
        CL3.desCbc(des, CL3.CBC_ENCRYPT, iv, 0, buf, 0, buf, 0, 24);
        assertEquals(ct, hex(buf));
        assertEquals("683788499a7c05f6", hex(iv));
        iv = HEX.parseHex("1234567890abcdef");
        // Decrypting 16 bytes and then 8 bytes with the same IV array restores the plaintext only
        // because the first call leaves the second ciphertext block in the IV for the third block.
        CL3.desCbc(des, CL3.CBC_DECRYPT, iv, 0, buf, 0, buf, 0, 16);
        CL3.desCbc(des, CL3.CBC_DECRYPT, iv, 0, buf, 16, buf, 16, 8);
        assertEquals("Now is the time for all ", new String(buf, StandardCharsets.ISO_8859_1));
        // DES-EDE3 with three equal keys is single DES
        byte[] key3 = HEX.parseHex("0123456789abcdef0123456789abcdef0123456789abcdef");
        buf = b("Now is the time for all ");
        CL3.desCbc(CL3.desKey(key3, 0, 24), CL3.CBC_ENCRYPT, HEX.parseHex("1234567890abcdef"), 0, buf, 0, buf, 0, 24);
        assertEquals(ct, hex(buf));
    }

    @Test
    void rc2AndRc4MatchPublishedVectors() {
        // RFC 2268: 16-byte key, 64 effective bits; CBC with a zero IV over one block is ECB
        byte[] buf = new byte[8];
        // The last argument is the effective key length in bits, separate from the 16-byte key
        // length. With a zero IV, one CBC block over the zero buffer equals plain ECB.
        CL3 rc2 = CL3.rc2Key(HEX.parseHex("88bca90e90875a7f0f79c384627bafb2"), 0, 16, 64);
        CL3.rc2Cbc(rc2, CL3.CBC_ENCRYPT, new byte[8], 0, buf, 0, buf, 0, 8);
        assertEquals("1a807d272bbe5db1", hex(buf));
        // RFC 6229, 40-bit key: the stream continues across calls
        CL3 rc4 = CL3.rc4Key(HEX.parseHex("0102030405"), 0, 5);
        byte[] s = new byte[16];
        // Encrypting zeros leaves the keystream itself in s. Two 8-byte calls must match the first
        // 16 keystream bytes, so the key object keeps its stream position between calls.
        CL3.rc4(rc4, s, 0, s, 0, 8);
        CL3.rc4(rc4, s, 8, s, 8, 8);
        assertEquals("b2396305f03dc027ccc3524a0a1118a8", hex(s));
    }

    @Test
    void byteHelpers() {
        // Worked example: 131329 is 0x020101, written big-endian as three bytes at index 1, and
        // 0x8005 goes to index 4, giving 00 02 01 01 80 05. The first four bytes read
        // little-endian give 0x01010200, and readShort returns 0x8005 unsigned, not negative.
        byte[] b = new byte[6];
        CL3.writeInt(131329, b, 1, 3);
        CL3.writeShort(0x8000 | 5, b, 4);
        assertEquals("000201018005", hex(b));
        assertEquals(131329, CL3.readInt(b, 1, 3));
        assertEquals(0x8005, CL3.readShort(b, 4));
        assertEquals(0x01010200, CL3.readIntLE(b, 0));
        // Without a length, writeInt and readInt use four bytes, so -2 becomes ff ff ff fe and
        // reads back signed. The buffer is then ff ff ff fe 80 05. Its bytes 3 to 5 (fe 80 05)
        // match the other array from index 1, while bytes 2 and 3 (ff fe) differ from bytes 3 and
        // 4 (fe 80).
        CL3.writeInt(-2, b, 0);
        assertEquals(-2, CL3.readInt(b, 0));
        assertTrue(CL3.regionMatches(b, 3, HEX.parseHex("00fe8005"), 1, 3));
        assertFalse(CL3.regionMatches(b, 2, b, 3, 2));
    }

    @Test
    void rsaKeysInEachFormatSignVerifyAndEncrypt() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        // The JDK's PKCS#8 key is imported, then exported as PKCS#1 and as SubjectPublicKeyInfo.
        // The SPKI must equal the JDK's public-key encoding byte for byte.
        CL3 priv = CL3.importKey(CL3.FORMAT_PKCS8, pkcs8, 0, pkcs8.length);
        byte[] pkcs1 = CL3.exportKey(priv, CL3.FORMAT_PKCS1), spki = CL3.exportKey(priv, CL3.FORMAT_SPKI);
        assertArrayEquals(kp.getPublic().getEncoded(), spki);
        // Each importer checks its format, so PKCS#1 bytes given to the PKCS#8 importer throw, and
        // so does the reverse.
        assertThrows(RuntimeException.class, () -> CL3.importKey(CL3.FORMAT_PKCS8, pkcs1, 0, pkcs1.length));
        assertThrows(RuntimeException.class, () -> CL3.importKey(CL3.FORMAT_PKCS1, pkcs8, 0, pkcs8.length));
        CL3 priv1 = CL3.importKey(CL3.FORMAT_PKCS1, pkcs1, 0, pkcs1.length), pub = CL3.importKey(CL3.FORMAT_SPKI, spki, 0, spki.length);
        // PKCS#1 exported back to PKCS#8 reproduces the JDK's encoding exactly. compareKeys tells
        // a public key that matches a private key apart from two equal public keys.
        assertArrayEquals(pkcs8, CL3.exportKey(priv1, CL3.FORMAT_PKCS8));
        assertEquals(CL3.KEY_PAIR_MATCH, CL3.compareKeys(pub, priv1));
        assertEquals(CL3.SAME_PUBLIC_KEY, CL3.compareKeys(pub, CL3.importKey(CL3.FORMAT_SPKI, spki, 0, spki.length)));
        assertEquals(CL3.KEY_RSA_PRIVATE, CL3.keyType(priv));
        assertEquals(CL3.KEY_RSA_PUBLIC, CL3.keyType(pub));
        assertEquals(128, CL3.keySizeBytes(priv));
        assertEquals(1024, CL3.keySizeBits(pub));

        byte[] data = b("signed data"), sig = new byte[128];
        // The flags combine a hash id, RSA_HASH_INPUT (hash the data first) and PKCS#1 padding,
        // and the signature fills the 128-byte modulus length. The JDK's SHA1withRSA accepting it
        // shows the DigestInfo is laid out the standard way. The same signature fails under MD5
        // because the embedded hash differs.
        CL3.rsaSign(priv, CL3.SHA1 | CL3.RSA_HASH_INPUT | CL3.RSA_PAD_PKCS1, null, data, 0, data.length, sig, 0);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(kp.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(sig));
        assertTrue(CL3.rsaVerify(pub, CL3.SHA1 | CL3.RSA_HASH_INPUT | CL3.RSA_PAD_PKCS1, null, data, 0, data.length, sig, 0, 128));
        assertFalse(CL3.rsaVerify(pub, CL3.MD5 | CL3.RSA_HASH_INPUT | CL3.RSA_PAD_PKCS1, null, data, 0, data.length, sig, 0, 128));
        // MD5 and SHA-1 of the data, signed as given
        CL3.rsaSign(priv, CL3.MD5_SHA1 | CL3.RSA_HASH_INPUT | CL3.RSA_PAD_PKCS1, null, data, 0, data.length, sig, 0);
        byte[] both = CL3.digest(CL3.MD5_SHA1, 0, data, 0, data.length, null, 0);
        assertTrue(CL3.rsaVerify(pub, CL3.RSA_RAW_INPUT | CL3.RSA_PAD_PKCS1, null, both, 0, 36, sig, 0, 128));

        // ServerKeyExchange vectors n, e
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
        // toByteArray keeps a sign byte, so a 1024-bit modulus gives 129 bytes. Each value follows
        // a two-byte big-endian length, so for exponent 65537 the buffer is 4 + 129 + 3 = 136
        // bytes.
        byte[] n = k.getModulus().toByteArray(), e = k.getPublicExponent().toByteArray();
        byte[] ske = new byte[4 + n.length + e.length];
        CL3.writeShort(n.length, ske, 0);
        System.arraycopy(n, 0, ske, 2, n.length);
        CL3.writeShort(e.length, ske, 2 + n.length);
        System.arraycopy(e, 0, ske, 4 + n.length, e.length);
        CL3 temp = CL3.importKey(CL3.FORMAT_KEY_EXCHANGE, ske, 0, ske.length);
        byte[] secret = new byte[48], enc = new byte[CL3.keySizeBytes(temp)], dec = new byte[128];
        // Only the 46 bytes from offset 2 are random; the first two stay zero. rsaDecrypt strips
        // the padding and returns the message length, 48, with the secret at the start of dec.
        CL3.fillRandom(null, secret, 2, 46);
        CL3.rsaEncrypt(temp, CL3.RSA_PAD_PKCS1, null, secret, 0, 48, enc, 0);
        assertEquals(48, CL3.rsaDecrypt(priv, CL3.RSA_PAD_PKCS1, null, enc, 0, enc.length, dec, 0));
        assertArrayEquals(secret, Arrays.copyOf(dec, 48));
    }

    @Test
    void mscapiKeyPartsAndModulusBecomeKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        BigInteger[] v = { k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
                           k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
        byte[][] parts = new byte[8][];
        for (int i = 0; i < 8; i++) {
            // Each value is left-padded to a fixed width: 128 bytes for the modulus and the
            // private exponent, 4 for the public exponent, and 64 for the five half-size values.
            // When toByteArray adds a sign byte, only the low w bytes are kept.
            int w = i == 1 ? 4 : i == 0 || i == 2 ? 128 : 64;
            byte[] m = v[i].toByteArray(), p = new byte[w];
            int l = Math.min(m.length, w);
            System.arraycopy(m, m.length - l, p, w - l, l);
            parts[i] = p;
        }
        byte[] e = parts[1];
        // For example, 65537 padded to 00 01 00 01 becomes 01 00 01 00. The other parts stay
        // big-endian, and encodeRsaPrivateKey must still rebuild the JDK's PKCS#8 encoding
        // exactly.
        for (int i = 0; i < 2; i++) {   // the exponent is a little-endian int
            byte t = e[i];
            e[i] = e[3 - i];
            e[3 - i] = t;
        }
        assertArrayEquals(k.getEncoded(), CL3.encodeRsaPrivateKey(parts));
        // encodeRsaPublicKey builds an SPKI from the modulus and exponent as BigIntegers, as
        // TokenKey does for a token key, and the result must pair with the private key.
        byte[] spki = CL3.encodeRsaPublicKey(new BigInteger[] { v[0], v[1] });
        CL3 priv = CL3.importKey(CL3.FORMAT_PKCS8, k.getEncoded(), 0, k.getEncoded().length);
        assertEquals(CL3.KEY_PAIR_MATCH, CL3.compareKeys(CL3.importKey(CL3.FORMAT_SPKI, spki, 0, spki.length), priv));
    }

    @Test
    void dsaSignaturesDerAndRaw() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        CL3 priv = CL3.importKey(CL3.FORMAT_PKCS8, pkcs8, 0, pkcs8.length);
        byte[] spki = CL3.exportKey(priv, CL3.FORMAT_SPKI);
        assertArrayEquals(kp.getPublic().getEncoded(), spki);
        CL3 pub = CL3.importKey(CL3.FORMAT_SPKI, spki, 0, spki.length);
        assertEquals(0, CL3.keyType(pub));
        byte[] data = b("signed data"), sig = new byte[CL3.keySizeBytes(priv)];
        // With DSA_DER the signature is a DER sequence of r and s whose length varies. dsaSign
        // returns that length, and both verifiers read only that many bytes of the buffer.
        int len = CL3.dsaSign(priv, CL3.DSA_HASH_INPUT | CL3.DSA_DER, null, data, 0, data.length, sig, 0);
        Signature jdk = Signature.getInstance("SHA1withDSA");
        jdk.initVerify(kp.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(sig, 0, len));
        assertTrue(CL3.dsaVerify(pub, CL3.DSA_HASH_INPUT | CL3.DSA_DER, null, data, 0, data.length, sig, 0, len));
        // a 20-byte digest, r and s side by side
        byte[] digest = CL3.digest(CL3.SHA1, 0, data, 0, data.length, null, 0);
        assertEquals(40, CL3.dsaSign(priv, CL3.DSA_DIGEST_INPUT, null, digest, 0, 20, sig, 0));
        assertTrue(CL3.dsaVerify(pub, CL3.DSA_DIGEST_INPUT, null, digest, 0, 20, sig, 0, 40));
        digest[0] ^= 1;
        assertFalse(CL3.dsaVerify(pub, CL3.DSA_DIGEST_INPUT, null, digest, 0, 20, sig, 0, 40));
    }

    @Test
    void certificateGivesItsPublicKeyAndWrongFormatsThrow() {
        byte[] cert = Base64.getDecoder().decode(CERT);
        // Importing the certificate yields its public key; 64 bytes is the length of the 512-bit
        // modulus.
        CL3 key = CL3.importKey(CL3.FORMAT_CERTIFICATE, cert, 0, cert.length);
        assertEquals(64, CL3.keySizeBytes(key));
        byte[] spki = CL3.exportKey(key, CL3.FORMAT_SPKI);
        // The exported SPKI must appear verbatim in the certificate, found by trying every offset.
        boolean found = false;
        for (int i = 0; i + spki.length <= cert.length && !found; i++)
            found = CL3.regionMatches(cert, i, spki, 0, spki.length);
        assertTrue(found);
        // A certificate is not a bare SPKI and an SPKI is not a certificate, so each importer
        // rejects the other's bytes.
        assertThrows(RuntimeException.class, () -> CL3.importKey(CL3.FORMAT_SPKI, cert, 0, cert.length));
        assertThrows(RuntimeException.class, () -> CL3.importKey(CL3.FORMAT_CERTIFICATE, spki, 0, spki.length));
    }
}

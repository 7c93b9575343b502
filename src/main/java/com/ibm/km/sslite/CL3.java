package com.ibm.km.sslite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static crypto toolbox on the JDK. A CL3 object is an opaque handle that the callers hand back:
 * a digest or HMAC context, a symmetric key or cipher state, or an RSA/DSA/DH key.
 * A null handle where a random generator may be passed selects the shared generator.
 */
public final class CL3 {

    /** Hash ids (low 3 bits of a mode): MD2, MD5, SHA-1, MD5 followed by SHA-1 (36 bytes). */
    public static final int MD2 = 1, MD5 = 2, SHA1 = 3, MD5_SHA1 = 4;
    /** RSA modes: hash the input with the id in the low 3 bits / input as given; PKCS#1 v1.5 padding / the other padding (PKCS#1 v1.5 here too). */
    public static final int RSA_HASH_INPUT = 0x10, RSA_RAW_INPUT = 0x20, RSA_PAD_PKCS1 = 0x40, RSA_PAD_ALT = 0x80;
    /** DSA modes: SHA-1 over the input / input is a 20-byte digest; DER SEQUENCE{r,s} signature. */
    public static final int DSA_HASH_INPUT = 0x100, DSA_DIGEST_INPUT = 0x200, DSA_DER = 0x400;
    /** CBC encrypt / decrypt. */
    public static final int CBC_ENCRYPT = 11, CBC_DECRYPT = 12;
    /** Results of compareKeys: the public key belongs to the private key / same public key. */
    public static final int KEY_PAIR_MATCH = 21, SAME_PUBLIC_KEY = 22;
    /** Key formats: SubjectPublicKeyInfo, PKCS#8, PKCS#1 RSAPrivateKey, X.509 certificate, ServerKeyExchange params. */
    public static final int FORMAT_SPKI = 31, FORMAT_PKCS8 = 32, FORMAT_PKCS1 = 33, FORMAT_CERTIFICATE = 34, FORMAT_KEY_EXCHANGE = 35;
    /** Key types from keyType: RSA public, RSA private. */
    public static final int KEY_RSA_PUBLIC = 41, KEY_RSA_PRIVATE = 42;
    /** Version string of this implementation. */
    public static final String VERSION = "CL3 on JDK " + System.getProperty("java.version");

    private static final SecureRandom RANDOM = new SecureRandom();

    private MessageDigest md;
    private Mac mac;
    private Cipher cipher;
    private String alg;
    private byte[] key;
    private int bits;
    private PublicKey pub;
    private PrivateKey priv;

    private CL3() {
    }

    /* ---- byte and integer helpers ---- */

    /** Big-endian reads and writes of 4 bytes, of 2 bytes, or of n bytes. */
    public static int readInt(byte[] b, int off) {
        return readInt(b, off, 4);
    }

    public static int readInt(byte[] b, int off, int n) {
        int r = 0;
        for (int i = 0; i < n; i++)
            r = (r << 8) | (b[off + i] & 0xff);
        return r;
    }

    public static int readShort(byte[] b, int off) {
        return readInt(b, off, 2);
    }

    /** Little-endian 32-bit read, for blobs from the MSCAPI natives. */
    public static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static void writeInt(int val, byte[] b, int off) {
        writeInt(val, b, off, 4);
    }

    public static void writeShort(int val, byte[] b, int off) {
        writeInt(val, b, off, 2);
    }

    public static void writeInt(int val, byte[] b, int off, int n) {
        for (int i = n - 1; i >= 0; i--, val >>>= 8)
            b[off + i] = (byte) val;
    }

    public static boolean regionMatches(byte[] x, int xo, byte[] y, int yo, int len) {
        return Arrays.equals(x, xo, xo + len, y, yo, yo + len);
    }

    public static byte[] latin1Bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /* ---- digests ---- */

    private static String hashName(int id) {
        switch (id) {
            case MD2: return "MD2";
            case MD5: return "MD5";
            case SHA1: return "SHA-1";
        }
        throw new IllegalArgumentException("hash id " + id);
    }

    private static CL3 digestContext(CL3 ctx, String name) {
        if (ctx != null && ctx.md != null && ctx.md.getAlgorithm().equals(name)) {
            ctx.md.reset();
            return ctx;
        }
        CL3 h = new CL3();
        try {
            h.md = MessageDigest.getInstance(name);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return h;
    }

    /** A fresh MD5 context (the given one reset, if any). */
    public static CL3 md5Context(CL3 ctx) {
        return digestContext(ctx, "MD5");
    }

    /** A fresh SHA-1 context (the given one reset, if any). */
    public static CL3 sha1Context(CL3 ctx) {
        return digestContext(ctx, "SHA-1");
    }

    // ctx null: one-shot; out null: absorb; else write the digest of state and data, context unchanged.
    private static void hash(CL3 ctx, String name, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            MessageDigest m = ctx == null ? MessageDigest.getInstance(name) : ctx.md;
            if (out == null) {
                m.update(in, off, len);
                return;
            }
            if (ctx != null)
                m = (MessageDigest) m.clone();
            m.update(in, off, len);
            m.digest(out, outOff, m.getDigestLength());
        } catch (GeneralSecurityException | CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void md5(CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) {
        hash(ctx, "MD5", in, off, len, out, outOff);
    }

    public static void sha1(CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) {
        hash(ctx, "SHA-1", in, off, len, out, outOff);
    }

    /** MD5 then SHA-1 of the input, 36 bytes. */
    public static void md5Sha1(CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff) {
        hash(null, "MD5", in, off, len, out, outOff);
        hash(null, "SHA-1", in, off, len, out, outOff + 16);
    }

    /** One-shot digest by hash id; a new array when out is null. */
    public static byte[] digest(int hashId, int zero, byte[] in, int off, int len, byte[] out, int outOff) {
        int size = hashId == MD5_SHA1 ? 36 : hashId == SHA1 ? 20 : 16;
        if (out == null) {
            out = new byte[size];
            outOff = 0;
        }
        if (hashId == MD5_SHA1)
            md5Sha1(null, in, off, len, out, outOff);
        else
            hash(null, hashName(hashId), in, off, len, out, outOff);
        return out;
    }

    /* ---- HMAC ---- */

    /** HMAC context (MD5 HMAC-MD5, SHA1 HMAC-SHA1); ctx, if given, is re-keyed. An empty key acts as one zero byte. */
    public static CL3 hmacContext(CL3 ctx, int hashId, byte[] k, int off, int len) {
        CL3 h = ctx != null ? ctx : new CL3();
        try {
            String name = hashId == MD5 ? "HmacMD5" : "HmacSHA1";
            h.mac = Mac.getInstance(name);
            h.mac.init(len == 0 ? new SecretKeySpec(new byte[1], name) : new SecretKeySpec(k, off, len, name));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return h;
    }

    /** HMAC update; with out, also write the MAC, leaving the context ready for a new message. */
    public static void hmac(CL3 hmac, byte[] in, int off, int len, byte[] out, int outOff) {
        hmac.mac.update(in, off, len);
        if (out != null) {
            try {
                hmac.mac.doFinal(out, outOff);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /* ---- random ---- */

    public static void fillRandom(CL3 rng, byte[] buf, int off, int len) {
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, buf, off, len);
    }

    public static void seedRandom(CL3 rng, byte[] seed, int off, int len) {
        RANDOM.setSeed(Arrays.copyOfRange(seed, off, off + len));
    }

    /* ---- symmetric ciphers ---- */

    private static CL3 secret(String alg, byte[] k, int off, int len, int bits) {
        CL3 h = new CL3();
        h.alg = alg;
        h.key = Arrays.copyOfRange(k, off, off + len);
        h.bits = bits;
        return h;
    }

    /** RC4 key; the stream state continues across calls. */
    public static CL3 rc4Key(byte[] k, int off, int len) {
        CL3 h = secret("ARCFOUR", k, off, len, 0);
        try {
            h.cipher = Cipher.getInstance("ARCFOUR");
            h.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h.key, "ARCFOUR"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
        return h;
    }

    public static void rc4(CL3 rc4, byte[] in, int inOff, byte[] out, int outOff, int len) {
        try {
            rc4.cipher.update(in, inOff, len, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DES key (8 bytes) or DES-EDE3 key (24 bytes). */
    public static CL3 desKey(byte[] k, int off, int len) {
        return secret(len == 8 ? "DES" : "DESede", k, off, len, 0);
    }

    /** RC2 key with the given effective key bits. */
    public static CL3 rc2Key(byte[] k, int off, int len, int effectiveBits) {
        return secret("RC2", k, off, len, effectiveBits);
    }

    // CBC without padding, in place allowed; the last ciphertext block goes back into iv.
    private static void cbc(CL3 k, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        try {
            Cipher c = Cipher.getInstance(k.alg + "/CBC/NoPadding");
            c.init(mode == CBC_ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k.key, k.alg),
                   k.bits != 0 ? new RC2ParameterSpec(k.bits, iv, ivOff) : new IvParameterSpec(iv, ivOff, 8));
            byte[] last = mode == CBC_ENCRYPT || len < 8 ? null : Arrays.copyOfRange(in, inOff + len - 8, inOff + len);
            c.doFinal(in, inOff, len, out, outOff);
            if (len >= 8)
                System.arraycopy(last != null ? last : out, last != null ? 0 : outOff + len - 8, iv, ivOff, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void desCbc(CL3 desKey, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        cbc(desKey, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

    public static void rc2Cbc(CL3 rc2Key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len) {
        cbc(rc2Key, mode, iv, ivOff, in, inOff, out, outOff, len);
    }

    /** Wipes a symmetric key. */
    public static void destroyKey(CL3 k) {
        if (k != null) {
            if (k.key != null)
                Arrays.fill(k.key, (byte) 0);
            k.cipher = null;
        }
    }

    /* ---- key objects ---- */

    private static CL3 keyHandle(PublicKey pub, PrivateKey priv) {
        CL3 h = new CL3();
        h.pub = pub;
        h.priv = priv;
        return h;
    }

    // The first algorithm that takes the spec.
    private static java.security.Key generate(KeySpec spec, boolean isPrivate, String... algs) {
        for (String name : algs) {
            try {
                KeyFactory kf = KeyFactory.getInstance(name);
                return isPrivate ? kf.generatePrivate(spec) : kf.generatePublic(spec);
            } catch (GeneralSecurityException e) {
                // next algorithm
            }
        }
        throw new IllegalArgumentException("key format");
    }

    // A private handle also carries its public key.
    private static CL3 privateHandle(PrivateKey k) {
        KeySpec spec;
        if (k instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
            spec = new RSAPublicKeySpec(r.getModulus(), r.getPublicExponent());
        } else {
            DSAParams p = ((DSAPrivateKey) k).getParams();
            spec = new DSAPublicKeySpec(p.getG().modPow(((DSAPrivateKey) k).getX(), p.getP()), p.getP(), p.getQ(), p.getG());
        }
        return keyHandle((PublicKey) generate(spec, false, k.getAlgorithm()), k);
    }

    /** Imports a key in the given format; a wrong format throws an unchecked exception. */
    public static CL3 importKey(int format, byte[] enc, int off, int len) {
        byte[] b = Arrays.copyOfRange(enc, off, off + len);
        switch (format) {
            case FORMAT_CERTIFICATE:
                try {
                    return keyHandle(CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(b)).getPublicKey(), null);
                } catch (GeneralSecurityException e) {
                    throw new IllegalArgumentException(e);
                }
            case FORMAT_SPKI:
                return keyHandle((PublicKey) generate(new X509EncodedKeySpec(b), false, "RSA", "DSA"), null);
            case FORMAT_PKCS8:
                return privateHandle((PrivateKey) generate(new PKCS8EncodedKeySpec(b), true, "RSA", "DSA"));
            case FORMAT_PKCS1: {
                BigInteger[] i = readIntegers(b, 9);
                if (i[0].signum() != 0)
                    throw new IllegalArgumentException("key format");
                return privateHandle((PrivateKey) generate(
                        new RSAPrivateCrtKeySpec(i[1], i[2], i[3], i[4], i[5], i[6], i[7], i[8]), true, "RSA"));
            }
            case FORMAT_KEY_EXCHANGE: {
                // vectors of 2-byte length + unsigned integer: RSA n,e or DH p,g,Ys
                BigInteger[] i = new BigInteger[3];
                int n = 0;
                for (int p = 0; p < len; n++) {
                    int l = readShort(b, p);
                    i[n] = new BigInteger(1, Arrays.copyOfRange(b, p + 2, p += 2 + l));
                }
                if (n == 2)
                    return keyHandle((PublicKey) generate(new RSAPublicKeySpec(i[0], i[1]), false, "RSA"), null);
                return keyHandle((PublicKey) generate(new DHPublicKeySpec(i[2], i[0], i[1]), false, "DH"), null);
            }
        }
        throw new IllegalArgumentException("key format " + format);
    }

    /** Exports a key: FORMAT_SPKI SubjectPublicKeyInfo (also from a private handle), FORMAT_PKCS8 PKCS#8, FORMAT_PKCS1 PKCS#1 RSAPrivateKey. */
    public static byte[] exportKey(CL3 k, int format) {
        if (format == FORMAT_SPKI)
            return k.pub.getEncoded();
        if (format == FORMAT_PKCS8)
            return k.priv.getEncoded();
        if (format == FORMAT_PKCS1) {
            RSAPrivateCrtKey r = (RSAPrivateCrtKey) k.priv;
            return writeIntegers(BigInteger.ZERO, r.getModulus(), r.getPublicExponent(), r.getPrivateExponent(),
                    r.getPrimeP(), r.getPrimeQ(), r.getPrimeExponentP(), r.getPrimeExponentQ(), r.getCrtCoefficient());
        }
        throw new IllegalArgumentException("key format " + format);
    }

    /** {modulus, public exponent} as SubjectPublicKeyInfo. */
    public static byte[] encodeRsaPublicKey(BigInteger[] k) {
        return ((PublicKey) generate(new RSAPublicKeySpec(k[0], k[1]), false, "RSA")).getEncoded();
    }

    /**
     * RSA private key parts n, e, d, p, q, dP, dQ, qInv as PKCS#8. The numbers are unsigned big-endian;
     * e is a 4-byte little-endian int, as the other ints of the MSCAPI blobs.
     */
    public static byte[] encodeRsaPrivateKey(byte[][] k) {
        BigInteger[] i = new BigInteger[8];
        for (int j = 0; j < 8; j++)
            i[j] = j == 1 ? BigInteger.valueOf(readIntLE(k[1], 0) & 0xffffffffL) : new BigInteger(1, k[j]);
        return generate(new RSAPrivateCrtKeySpec(i[0], i[1], i[2], i[3], i[4], i[5], i[6], i[7]), true, "RSA").getEncoded();
    }

    public static int keyType(CL3 k) {
        if (k.pub instanceof RSAKey)
            return k.priv != null ? KEY_RSA_PRIVATE : KEY_RSA_PUBLIC;
        return 0;
    }

    private static BigInteger modulus(CL3 k) {
        if (k.pub instanceof RSAKey)
            return ((RSAKey) k.pub).getModulus();
        if (k.pub instanceof DHKey)
            return ((DHKey) k.pub).getParams().getP();
        return ((java.security.interfaces.DSAKey) k.pub).getParams().getP();
    }

    /** Modulus size in bytes. */
    public static int keySizeBytes(CL3 k) {
        return (modulus(k).bitLength() + 7) / 8;
    }

    /** Modulus size in bits. */
    public static int keySizeBits(CL3 k) {
        return modulus(k).bitLength();
    }

    /** KEY_PAIR_MATCH when k2 is the private key of k1's public key, SAME_PUBLIC_KEY when both hold the same public key, else 0. */
    public static int compareKeys(CL3 k1, CL3 k2) {
        if (!Arrays.equals(k1.pub.getEncoded(), k2.pub.getEncoded()))
            return 0;
        return k2.priv != null ? KEY_PAIR_MATCH : SAME_PUBLIC_KEY;
    }

    /* ---- RSA and DSA ---- */

    // PKCS#1 v1.5; with RSA_HASH_INPUT the input is hashed by the id in the low 3 bits (MD5_SHA1: MD5 and SHA-1, no DigestInfo).
    private static Signature rsaSignature(int mode) throws GeneralSecurityException {
        int id = mode & 7;
        return Signature.getInstance((mode & RSA_HASH_INPUT) != 0 && id != MD5_SHA1 ? hashName(id).replace("-", "") + "withRSA" : "NONEwithRSA");
    }

    private static byte[] rsaInput(int mode, byte[] in, int off, int len) {
        return (mode & RSA_HASH_INPUT) != 0 && (mode & 7) == MD5_SHA1 ? digest(MD5_SHA1, 0, in, off, len, null, 0) : Arrays.copyOfRange(in, off, off + len);
    }

    /** RSA signature of keySizeBytes(key) bytes. */
    public static void rsaSign(CL3 rsaPriv, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            Signature s = rsaSignature(mode);
            s.initSign(rsaPriv.priv);
            s.update(rsaInput(mode, in, off, len));
            s.sign(out, outOff, keySizeBytes(rsaPriv));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean rsaVerify(CL3 rsaPub, int mode, CL3 rng, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen) {
        try {
            Signature s = rsaSignature(mode);
            s.initVerify(rsaPub.pub);
            s.update(rsaInput(mode, data, off, len));
            return s.verify(sig, sigOff, sigLen);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // RSA PKCS#1 v1.5 encryption with a public key, decryption with a private key.
    private static int rsaCipher(int op, java.security.Key k, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(op, k, RANDOM);
            return c.doFinal(in, off, len, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA private-key decryption; returns the length of the plaintext. */
    public static int rsaDecrypt(CL3 rsaPriv, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) {
        return rsaCipher(Cipher.DECRYPT_MODE, rsaPriv.priv, in, off, len, out, outOff);
    }

    /** RSA public-key encryption, keySizeBytes(key) bytes. */
    public static void rsaEncrypt(CL3 rsaPub, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) {
        rsaCipher(Cipher.ENCRYPT_MODE, rsaPub.pub, in, off, len, out, outOff);
    }

    // DSA_HASH_INPUT: SHA-1 over the input, DSA_DIGEST_INPUT: a 20-byte digest; DSA_DER: DER SEQUENCE{r,s}, else r and s side by side.
    private static Signature dsaSignature(int mode) throws GeneralSecurityException {
        return Signature.getInstance(((mode & DSA_HASH_INPUT) != 0 ? "SHA1withDSA" : "NONEwithDSA") + ((mode & DSA_DER) != 0 ? "" : "inP1363Format"));
    }

    /** DSA signature; returns its length. */
    public static int dsaSign(CL3 dsaPriv, int mode, CL3 rng, byte[] in, int off, int len, byte[] out, int outOff) {
        try {
            Signature s = dsaSignature(mode);
            s.initSign(dsaPriv.priv, RANDOM);
            s.update(in, off, len);
            return s.sign(out, outOff, out.length - outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean dsaVerify(CL3 dsaPub, int mode, CL3 rng, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen) {
        try {
            Signature s = dsaSignature(mode);
            s.initVerify(dsaPub.pub);
            s.update(data, off, len);
            return s.verify(sig, sigOff, sigLen);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // DER: SEQUENCE of INTEGERs.
    private static BigInteger[] readIntegers(byte[] b, int count) {
        BigInteger[] r = new BigInteger[count];
        int[] p = {0};
        if (b[0] != 0x30)
            throw new IllegalArgumentException("key format");
        readLength(b, p);
        for (int i = 0; i < count; i++) {
            if (b[p[0]] != 2)
                throw new IllegalArgumentException("key format");
            int l = readLength(b, p);
            r[i] = new BigInteger(Arrays.copyOfRange(b, p[0], p[0] += l));
        }
        return r;
    }

    // Skips the tag at p[0], returns the length and leaves p[0] at the content.
    private static int readLength(byte[] b, int[] p) {
        int l = b[++p[0]] & 0xff;
        p[0]++;
        if (l > 0x80) {
            int n = l & 0x7f;
            l = readInt(b, p[0], n);
            p[0] += n;
        }
        return l;
    }

    private static byte[] writeIntegers(BigInteger... ints) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BigInteger i : ints)
            writeTlv(body, 2, i.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, 0x30, body.toByteArray());
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int l = content.length;
        if (l >= 0x80) {
            int n = l > 0xffff ? 3 : l > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(l >>> (8 * i));
        } else {
            out.write(l);
        }
        out.write(content, 0, l);
    }
}

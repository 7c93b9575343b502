/*
 * Stand-in for Windows CryptoAPI, not the real thing: the native library "mscapi" (stubs/mscapi/mscapi.c)
 * hands every native of MSCAPI to the static method here of the same name and signature. Providers,
 * certificate stores 1-5 and key containers are plain files in the folder that the system property
 * mscapi.dir names (default ~/.mscapi); names in file names are URL-encoded:
 *   providers/<provider>/<container>.properties   spec, key (PKCS#8, Base64), pwd (SHA-1 of the password)
 *   store<N>/<SHA-1 of the certificate, hex>.properties   cert (DER, Base64), name, provider, container,
 *                                                         spec, extra (Base64, the flag word of store 5)
 * The first use makes one provider. Results have the layouts MscapiKeyStore parses: ints 4 bytes
 * little-endian, byte strings and strings as int length + bytes; numbers unsigned big-endian. The two
 * handles of a certificate are its SHA-1 hash and the store it was added to. Errors throw an
 * Exception with the message "SSLRuntimeException" + two digits.
 */
package com.ibm.sslite.nat;

import java.io.*;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.*;

/**
 * Keeps no state in memory: each public method resolves dir() again and reads or writes the
 * properties files, so its results follow the current mscapi.dir and any change made on disk. Keys
 * are RSA, stored as PKCS#8 and rebuilt by parse on every use; before returning a key, key checks
 * that the stored spec matches and fails with code 1 otherwise. Certificate calls turn a handle
 * and a store number into a file path through cert, which fails with code 1 for a null handle or a
 * store outside 1 to 5.
 */
public class MscapiHost {

    static final String DEFAULT_PROVIDER = "Microsoft Enhanced Cryptographic Provider v1.0";

    // A result blob: little-endian ints, length-prefixed byte strings
    static class Out extends ByteArrayOutputStream {
        Out i(int v) { write(v); write(v >> 8); write(v >> 16); write(v >> 24); return this; }
        Out raw(byte[] b) { write(b, 0, b.length); return this; }
        Out b(byte[] b) { return b == null ? i(0) : i(b.length).raw(b); }
        Out s(String s) { return b(s == null ? null : s.getBytes()); }
    }

    static Exception error(int code) {
        return new Exception(String.format("SSLRuntimeException%02d", code));
    }

    static File dir() {
        return new File(System.getProperty("mscapi.dir",
                                           System.getProperty("user.home") + File.separator + ".mscapi"));
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String[] list(File d, String suffix) {
        List<String> names = new ArrayList<>();
        for (String n : Objects.requireNonNullElse(d.list(), new String[0]))
            if (n.endsWith(suffix))
                names.add(dec(n.substring(0, n.length() - suffix.length())));
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    static String[] providers() {
        File d = new File(dir(), "providers");
        if (list(d, "").length == 0)
            new File(d, enc(DEFAULT_PROVIDER)).mkdirs();
        return list(d, "");
    }

    // Folder of a provider; null names the first one
    static File provider(String name) throws Exception {
        File d = new File(dir(), "providers/" + enc(name == null ? providers()[0] : name));
        if (!d.isDirectory())
            throw error(1);
        return d;
    }

    static Properties load(File f) throws Exception {
        if (!f.isFile())
            throw error(1);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    static void save(Properties p, File f) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); }
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    static byte[] sha1(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-1").digest(b); }

    // Unsigned big-endian, exactly len bytes
    static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray(), r = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    static BigInteger big(byte[] b) { return new BigInteger(1, b); }

    static File container(String provider, String container) throws Exception {
        return new File(provider(provider), enc(container) + ".properties");
    }

    static void saveKey(String provider, String container, int spec, PrivateKey key, byte[] pwd)
        throws Exception {
        Properties p = new Properties();
        p.setProperty("spec", Integer.toString(spec));
        p.setProperty("key", b64(key.getEncoded()));
        if (pwd != null)
            p.setProperty("pwd", b64(sha1(pwd)));
        save(p, container(provider, container));
    }

    // The key of a container; a key saved with a password needs that password (code 3)
    static RSAPrivateCrtKey key(String provider, String container, int spec, byte[] pwd) throws Exception {
        Properties p = load(container(provider, container));
        if (Integer.parseInt(p.getProperty("spec")) != spec)
            throw error(1);
        if (p.getProperty("pwd") != null && (pwd == null || !p.getProperty("pwd").equals(b64(sha1(pwd)))))
            throw error(3);
        return parse(p);
    }

    static RSAPrivateCrtKey parse(Properties p) throws Exception {
        return (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(p.getProperty("key"))));
    }

    static File cert(byte[] handle, int store) throws Exception {
        if (handle == null || store < 1 || store > 5)
            throw error(1);
        return new File(dir(), "store" + store + "/" + HexFormat.of().formatHex(handle) + ".properties");
    }

    public static byte[] queryProviders() throws Exception {
        String[] names = providers();
        Out out = new Out().i(names.length);
        for (String n : names)
            out.s(n);
        return out.toByteArray();
    }

    public static byte[] queryKeyPairs() throws Exception {
        return queryKeyPairsFromCSPs(providers());
    }

    public static byte[] queryKeyPairsFromCSPs(String[] csps) throws Exception {
        Out records = new Out();
        int count = 0;
        for (String csp : csps)
            for (String name : list(provider(csp), ".properties")) {
                Properties p = load(container(csp, name));
                RSAPrivateCrtKey k = parse(p);
                records.s(csp).s(name).b(unsigned(k.getModulus(), (k.getModulus().bitLength() + 7) / 8))
                    .i(Integer.parseInt(p.getProperty("spec"))).i(k.getPublicExponent().intValue());
                count++;
            }
        return new Out().i(count).raw(records.toByteArray()).toByteArray();
    }

    public static byte[] generateKeyPair(String provider, String container, int spec, int bits)
        throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        KeyPair kp = g.generateKeyPair();
        saveKey(provider, container, spec, kp.getPrivate(), null);
        RSAPrivateCrtKey k = (RSAPrivateCrtKey)kp.getPrivate();
        return new Out().i(k.getPublicExponent().intValue()).raw(unsigned(k.getModulus(), bits / 8))
            .toByteArray();
    }

    public static void importKeyPair(String provider, String container, int spec, byte[] n, int bits,
                                     int e, byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq,
                                     byte[] qinv) throws Exception {
        importKeyPairPwd(provider, container, spec, n, bits, e, d, p, q, dp, dq, qinv, null);
    }

    public static void importKeyPairPwd(String provider, String container, int spec, byte[] n, int bits,
                                        int e, byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq,
                                        byte[] qinv, byte[] pwd) throws Exception {
        saveKey(provider, container, spec, KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateCrtKeySpec(big(n), BigInteger.valueOf(e & 0xffffffffL), big(d), big(p),
                                             big(q), big(dp), big(dq), big(qinv))), pwd);
    }

    public static void deleteKeyPair(String provider, String container) throws Exception {
        if (!container(provider, container).delete())
            throw error(1);
    }

    public static byte[] sign(String provider, String container, int spec, byte[] hash, int len,
                              int algId) throws Exception {
        return verifyAndSign(provider, container, spec, hash, len, algId, null);
    }

    // PKCS#1 v1.5 over the DigestInfo of CALG_MD5 (0x8003) or CALG_SHA1 (0x8004), or over the raw
    // 36-byte MD5||SHA-1 hash of CALG_SSL3_SHAMD5 (0x8008); the hash length must fit the algorithm
    public static byte[] verifyAndSign(String provider, String container, int spec, byte[] hash,
                                       int len, int algId, byte[] pwd) throws Exception {
        String prefix = algId == 0x8003 ? "3020300c06082a864886f70d020505000410" :
            algId == 0x8004 ? "3021300906052b0e03021a05000414" : "";
        if (len != (algId == 0x8003 ? 16 : algId == 0x8004 ? 20 : algId == 0x8008 ? 36 : -1))
            throw error(11);
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(key(provider, container, spec, pwd));
        s.update(HexFormat.of().parseHex(prefix));
        s.update(hash, 0, len);
        return s.sign();
    }

    // n[2e] e[4] d[2e] p[e] q[e] dp[e] dq[e] qinv[e], e = bits/16, unsigned big-endian
    public static byte[] getPrivateKey(String provider, String container, int spec, byte[] pwd)
        throws Exception {
        RSAPrivateCrtKey k = key(provider, container, spec, pwd);
        int e = (k.getModulus().bitLength() + 15) / 16;
        return new Out().raw(unsigned(k.getModulus(), 2 * e)).i(k.getPublicExponent().intValue())
            .raw(unsigned(k.getPrivateExponent(), 2 * e)).raw(unsigned(k.getPrimeP(), e))
            .raw(unsigned(k.getPrimeQ(), e)).raw(unsigned(k.getPrimeExponentP(), e))
            .raw(unsigned(k.getPrimeExponentQ(), e)).raw(unsigned(k.getCrtCoefficient(), e)).toByteArray();
    }

    public static byte[] generateRandom(String provider, int n) throws Exception {
        provider(provider);
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    // Adds or replaces the certificate; a provider links it to that key container
    public static byte[] addCertToStore(byte[] der, String provider, String container, int spec,
                                        String name, int store) throws Exception {
        byte[] handle = sha1(der);
        File f = cert(handle, store);
        Properties p = f.isFile() ? load(f) : new Properties();
        p.setProperty("cert", b64(der));
        if (name != null)
            p.setProperty("name", name);
        if (provider != null) {
            p.setProperty("provider", provider);
            p.setProperty("container", container);
            p.setProperty("spec", Integer.toString(spec));
        }
        save(p, f);
        return new Out().b(handle).b(new Out().i(store).toByteArray()).toByteArray();
    }

    public static byte[] queryCerts(int store) throws Exception {
        String[] names = list(new File(dir(), "store" + store), ".properties");
        Out out = new Out().i(names.length);
        for (String n : names) {
            byte[] handle = HexFormat.of().parseHex(n);
            Properties p = load(cert(handle, store));
            out.b(Base64.getDecoder().decode(p.getProperty("cert"))).b(handle).b(new Out().i(store).toByteArray())
                .s(p.getProperty("name"));
            if (p.getProperty("provider") != null)
                out.s(p.getProperty("provider")).s(p.getProperty("container"))
                    .i(Integer.parseInt(p.getProperty("spec")));
            else
                out.i(0).i(0).i(0);
            out.b(p.getProperty("extra") == null ? null : Base64.getDecoder().decode(p.getProperty("extra")));
        }
        return out.toByteArray();
    }

    public static void setFriendlyName(String name, byte[] handle, byte[] storeHandle, int store)
        throws Exception {
        File f = cert(handle, store);
        Properties p = load(f);
        if (name == null)
            p.remove("name");
        else
            p.setProperty("name", name);
        save(p, f);
    }

    public static void setFlags(byte[] flagWord, byte[] handle, byte[] storeHandle, int store)
        throws Exception {
        File f = cert(handle, store);
        Properties p = load(f);
        p.setProperty("extra", b64(flagWord));
        save(p, f);
    }

    public static void deleteCertFromStore(byte[] handle, byte[] storeHandle, int store) throws Exception {
        if (!cert(handle, store).delete())
            throw error(1);
    }
}

/*
 * Exercises the key store over the native Windows certificate binding, each test in an empty
 * temporary folder handed over through the "mscapi.dir" property. Objects enter the store either
 * through createKey or by copying a certificate from a keytool-made PKCS#12 file. Every
 * persistence check reads them back through reopened(), a second store on the same provider,
 * rather than through the first store's own arrays.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.sslite.nat.MSCAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The "Windows providers" jobs through MscapiKeyStore on the CryptoAPI stand-in (stubs/mscapi), a fresh folder each test. */
class MscapiKeyStoreTest {

    @TempDir
    Path dir;
    MscapiKeyStore store;

    @BeforeEach
    void open() throws Exception {
        // Set before the store opens; opensTheProvidersStores then expects the store to hold no
        // objects.
        System.setProperty("mscapi.dir", dir.toString());
        // Stops here if the native binding reports itself unavailable, before any store call is
        // made.
        assertFalse(MSCAPI.noMSCAPI);
        // As the start argument "Windows Providers" opens it
        store = (MscapiKeyStore)SslUtil.openKeyStore("Windows Providers");
    }

    MscapiKeyStore reopened() {
        // A new object on the same provider name, refreshed, so assertions see what was stored
        // rather than objects the first store cached.
        MscapiKeyStore again = new MscapiKeyStore(store.providerName);
        again.refreshAll();
        return again;
    }

    /** A PKCS#12 key pair with its SHA1withRSA certificate, as a PKCS#12 token of the program holds it. */
    Certificate2 pkcs12Key(String cn) throws Exception {
        Path file = dir.resolve(cn + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-dname", "CN=" + cn,
                "-alias", cn, "-validity", "30", "-keystore", file.toString(),
                "-storetype", "PKCS12", "-storepass", "secret").redirectErrorStream(true).start();
        // Drains the merged output so keytool cannot stall on a full pipe before waitFor returns.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        ObjectStore p12 = (ObjectStore)KeyStoreHelper.loadKeyStore(Files.readAllBytes(file), "secret", null);
        return p12.getCertificates(4)[0];
    }

    @Test
    void opensTheProvidersStores() {
        assertEquals(1, MscapiKeyStore.listProviders().length);
        assertEquals(MscapiKeyStore.listProviders()[0], store.providerName);
        assertEquals(0, store.objectCount);
    }

    @Test
    void generatedKeyIsListedAfterReopening() {
        Certificate2 key = store.createKey(1, 1024, null, "gen");
        assertEquals(5, key.status);
        MscapiKeyStore again = reopened();
        // After reopening, the generated key must come back as the only object, flagged 8 and with
        // the same encoding.
        assertEquals(1, again.objectCount);
        assertEquals(8, again.objects[0].flags);
        assertTrue(key.sameEncoding(again.objects[0]));
    }

    @Test
    void labelIsKept() throws Exception {
        // lookupOrCopy returns the store's own copy, and the later setLabel and setFlags calls are
        // made on that copy, not on the argument.
        Certificate2 copy = store.lookupOrCopy(new Certificate2(pkcs12Key("lab").encoded, "lab"), "lab");
        store.setLabel(copy, "renamed");
        assertEquals("renamed", copy.name);
        assertEquals("renamed", reopened().objects[0].name);
    }

    @Test
    void trustFlagsAreKept() throws Exception {
        Certificate2 copy = store.lookupOrCopy(new Certificate2(pkcs12Key("ca").encoded, "ca"), "ca");
        // Each value, 1, then 0x21, then 0x10, must survive a reopen, including the writes made
        // after the certificate has been linked to itself as issuer.
        store.setFlags(copy, 1);
        assertEquals(1, reopened().objects[0].flags);
        copy.getIssuerCert(); // the details dialog links the self-signed CA to itself
        store.setFlags(copy, 0x21);
        assertEquals(0x21, reopened().objects[0].flags);
        store.setFlags(copy, 0x10);
        assertEquals(0x10, reopened().objects[0].flags);
    }

    @Test
    void deletedEntriesAreGone() throws Exception {
        store.remove(store.createKey(1, 1024, null, "gone"));
        store.remove(store.lookupOrCopy(new Certificate2(pkcs12Key("del").encoded, "del"), "del"));
        assertEquals(0, store.objectCount);
        assertEquals(0, reopened().objectCount);
    }

    @Test
    void unreadableRecordLeavesTheNextOneReadable() throws Exception {
        byte[] der = pkcs12Key("ok").encoded, bad = {0};
        // the stand-in lists a store by the SHA-1 of each certificate: the bad record must come first
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Under unsigned byte comparison the loop keeps changing the single byte until its digest
        // sorts no higher than the good certificate's; the byte wraps from 127 to -128, so all 256
        // values can be tried.
        while (Arrays.compareUnsigned(sha1.digest(bad), sha1.digest(der)) > 0)
            bad[0]++;
        // Written straight through the native binding, so the store meets the unreadable record
        // only when it lists the folder.
        MSCAPI.addCertToStore(bad, null, null, 0, "bad", 5);
        store.lookupOrCopy(new Certificate2(der, "ok"), "ok");
        MscapiKeyStore again = reopened();
        assertEquals(1, again.objectCount);
        assertEquals("ok", again.objects[0].name);
    }

    @Test
    void windowsKeySignsWhatTheJdkVerifies() throws Exception {
        Certificate2 key = store.createKey(1, 1024, null, "signer");
        // Reuses the check shared with the token test: both hash modes of the new key must verify
        // with the JDK.
        Pkcs11TokenTest.assertJdkVerifiesBothModes(key, "signed by the provider".getBytes());
    }
}

/*
 * Runs each token operation against a SoftHSM2 token that PKCS11Test builds afresh in the test's
 * temporary folder, reached through Pkcs11Token by library path and label. Most tests log in with
 * loadObjects and the user PIN. A reset followed by another loadObjects is how a test reopens the
 * token to check that a change was stored, while the SO PIN tests call changeSoPin and initPin
 * without a user login. wrongPin captures the code of a refused login, and
 * assertJdkVerifiesBothModes is also used by the Windows store test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hardware-token jobs through Pkcs11Token on a fresh SoftHSM2 token (label "test", SO PIN 1234,
 * user PIN 5678) for each test, opened as "pkcs11:<library>:test" names it.
 */
class Pkcs11TokenTest {
    static final String LIB = PKCS11Test.LIB;

    @TempDir
    Path dir;
    Pkcs11Token token;

    @BeforeEach
    void makeToken() throws Exception {
        PKCS11Test.makeSoftHsmToken(dir);
        // The name is the library path, a colon, then the token label.
        token = new Pkcs11Token(LIB + ":test");
    }

    @AfterEach
    void close() {
        // token stays null if makeToken fails before the assignment.
        if (token != null) {
            token.close();
        }
    }

    static int wrongPin(Pkcs11Token token, String pin) {
        // loadObjects must throw; the code is returned for the caller to compare, 0xA0 in each use
        // here.
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> token.loadObjects(pin));
        return e.getCode();
    }

    /** A PKCS#12 key pair with its SHA1withRSA certificate, as a PKCS#12 token of the program holds it. */
    Certificate2 pkcs12Key() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-dname", "CN=Imported",
                "-alias", "imp", "-validity", "30", "-keystore", dir.resolve("k.p12").toString(),
                "-storetype", "PKCS12", "-storepass", "secret").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        ObjectStore p12 = (ObjectStore)KeyStoreHelper.loadKeyStore(Files.readAllBytes(dir.resolve("k.p12")), "secret", null);
        Certificate2[] keys = p12.getCertificates(4);
        assertEquals(1, keys.length);
        assertEquals(2, keys[0].status);
        return keys[0];
    }

    @Test
    void opensWithUserPinAndShowsInfo() {
        token.loadObjects("5678");
        assertNotNull(token.session);
        assertEquals(0, token.objectCount);
        assertTrue(token.isTokenPresent());
        assertTrue(token.toString().contains("test"), token.toString());
    }

    @Test
    void wrongPinIsRefused() {
        assertEquals(0xA0, wrongPin(token, "0000"));
        // A refused login leaves no session behind.
        assertNull(token.session);
    }

    @Test
    void generatedKeyIsListedAfterReopening() {
        token.loadObjects("5678");
        Certificate2 key = token.createKey(1, 1024, null, "gen");
        // A generated key has status 5 and flag 8 at once, and the same flag, name and encoding
        // must come back after the reset and a new login.
        assertEquals(5, key.status);
        assertEquals(8, key.flags);
        token.reset();
        token.loadObjects("5678");
        assertEquals(1, token.objectCount);
        assertEquals("gen", token.objects[0].name);
        assertEquals(8, token.objects[0].flags);
        assertTrue(key.sameEncoding(token.objects[0]));
    }

    @Test
    void deletedKeyIsGoneFromTheToken() {
        token.loadObjects("5678");
        token.remove(token.createKey(1, 1024, null, "gone"));
        assertEquals(0, token.objectCount);
        token.reset();
        token.loadObjects("5678");
        assertEquals(0, token.objectCount);
    }

    @Test
    void changedUserPinOpensTheToken() {
        token.loadObjects("5678");
        // changePin is called while logged in with the current user PIN; after the reset the old
        // PIN is refused and only the new one opens the token.
        token.changePin("5678", "8765");
        token.reset();
        assertEquals(0xA0, wrongPin(token, "5678"));
        token.loadObjects("8765");
    }

    @Test
    void changedSoPinIsNeededForTheUnblock() {
        token.changeSoPin("1234", "4321");
        // The old SO PIN is refused with the same code as a wrong user PIN.
        assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> token.initPin("1234", "1111")).getCode());
        token.initPin("4321", "1111");
        token.loadObjects("1111");
    }

    @Test
    void unblockSetsANewUserPinAndKeepsTheSoPin() {
        // initPin, given the SO PIN, replaces the user PIN 5678 with 2222; the final changeSoPin
        // with 1234 as the old PIN shows the SO PIN is unchanged.
        token.initPin("1234", "2222");
        assertEquals(0xA0, wrongPin(token, "5678"));
        token.loadObjects("2222");
        token.reset();
        token.changeSoPin("1234", "1234");
    }

    @Test
    void importedPublicKeyIsRefusedAndNotListed() throws Exception {
        token.loadObjects("5678");
        byte[] spki = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        // A bare SubjectPublicKeyInfo decodes to status 6; the token refuses to store it and its
        // object count stays 0.
        Certificate2 pub = (Certificate2)SslUtil.decodeObject(spki, null, null);
        assertEquals(6, pub.status);
        assertThrows(TokenException.class, () -> token.lookupOrCopy(pub, "pub"));
        assertEquals(0, token.objectCount);
    }

    /** key's SHA-1 and MD5 RSA signatures of data verify with the JDK. */
    static void assertJdkVerifiesBothModes(Certificate2 key, byte[] data) throws Exception {
        // The JDK public key is rebuilt from the key's X.509 SubjectPublicKeyInfo bytes.
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getPublicKeyBytes()));
        for (int mode : new int[] {Certificate2.HASH_SHA1, Certificate2.HASH_MD5}) {
            // Each mode is signed by key.sign and checked with the JDK algorithm using the same
            // hash.
            Signature v = Signature.getInstance(mode == Certificate2.HASH_SHA1 ? "SHA1withRSA" : "MD5withRSA");
            v.initVerify(pub);
            v.update(data);
            assertTrue(v.verify(key.sign(data, 0, data.length, mode)));
        }
    }

    @Test
    void tokenKeySignsWhatTheJdkVerifies() throws Exception {
        token.loadObjects("5678");
        Certificate2 key = token.createKey(1, 1024, null, "signer");
        byte[] data = "signed on the token".getBytes();
        assertJdkVerifiesBothModes(key, data);
        // A mode other than the two hash constants is refused with StoreException.
        assertThrows(StoreException.class, () -> key.sign(data, 0, data.length, 5));
    }
}

/*
 * Runs the com.ibm.pkcs11 calls that Pkcs11Token relies on against a real SoftHSM2 module, and
 * skips every test when the library is not installed. Before each test, makeSoftHsmToken builds a
 * new token in a temporary directory and points the module at it through the process environment.
 * The module is then loaded and initialized, and the slot holding that token is picked, as
 * Pkcs11Token picks one. After each test the module is finalized, so no login or session carries
 * over. The tests cover library and token info, login errors, key generation and signing,
 * creating, finding, relabelling and destroying objects, both ways of setting the user PIN, and
 * how initialize and finalize are counted.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.pkcs11.nat.NativePKCS11;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The com.ibm.pkcs11 API as Pkcs11Token uses it, on a fresh SoftHSM2 token (label "test", SO PIN
 * 1234, user PIN 5678) for each test.
 */
public class PKCS11Test {
    /**
     * Tests are skipped, not failed, where this library file is missing.
     */
    public static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * JUnit gives each test a new directory, so each test starts from a token with no objects and
     * the original PINs.
     */
    @TempDir
    Path dir;
    PKCS11 module;
    PKCS11Slot slot;

    /** A SoftHSM2 token labelled "test" (SO PIN 1234, user PIN 5678) in dir, which this process's module will use. */
    public static void makeSoftHsmToken(Path dir) throws Exception {
        assumeTrue(new File(LIB).exists(), "softhsm2 is not installed");
        Path conf = dir.resolve("softhsm2.conf");
        Files.createDirectory(dir.resolve("tokens"));
        // The config points SoftHSM2 at the tokens directory inside dir and keeps its objects in
        // files there.
        Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
        ProcessBuilder pb = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                "--so-pin", "1234", "--pin", "5678").redirectErrorStream(true);
        pb.environment().put("SOFTHSM2_CONF", conf.toString());
        // The tool's error stream is merged into its output. The output is read to the end before
        // waiting, so a full pipe cannot stall the tool, and it is shown as the message if the
        // exit code is not 0.
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // The module reads SOFTHSM2_CONF from the process environment in C_Initialize.
        NativeLibrary.getInstance("c").getFunction("setenv").invokeInt(new Object[] {"SOFTHSM2_CONF", conf.toString(), 1});
    }

    @BeforeEach
    void makeToken() throws Exception {
        makeSoftHsmToken(dir);
        module = new NativePKCS11(LIB);
        module.libInitialize();
        // As Pkcs11Token picks a slot by label
        for (PKCS11Slot s : module.getSlotList(false)) {
            if (s.getInfo().tokenPresent() && s.getTokenInfo().label().indexOf("test") >= 0) {
                slot = s;
                break;
            }
        }
        assertNotNull(slot);
    }

    @AfterEach
    void finish() {
        // module stays null when makeSoftHsmToken skipped the test, and then there is nothing to
        // finalize.
        if (module != null) {
            module.libFinalize();
        }
    }

    PKCS11Session userSession() {
        // login(false, ...) logs in the normal user; true, as in
        // initPinAsSecurityOfficerSetsTheUserPin, logs in the security officer.
        PKCS11Session session = slot.openSession(6, null, null);
        session.login(false, "5678");
        return session;
    }

    /** The token objects, walked as Pkcs11Token.loadObjects does. */
    static List<PKCS11Object> tokenObjects(PKCS11Session session) {
        List<PKCS11Object> found = new ArrayList<>();
        // A null template matches every object the session can see, and findObject returns null at
        // the end. findObjectsFinal closes the search so another can start. Objects whose
        // CKA_TOKEN is false live only in the session and are dropped.
        session.findObjectsInit(null, null);
        PKCS11Object obj;
        while ((obj = session.findObject()) != null) {
            if (obj.getBoolAttributeValue(1 /* CKA_TOKEN */)) {
                found.add(obj);
            }
        }
        session.findObjectsFinal();
        return found;
    }

    @Test
    void infoDescribesLibrarySlotAndToken() {
        // Pkcs11Token.toString and getTokenPinStatus
        assertTrue(module.toString().contains("SoftHSM"), module.toString());
        assertTrue(slot.getInfo().toString().contains("TOKEN_PRESENT"), slot.getInfo().toString());
        int flags = slot.getTokenInfo().flags();
        assertEquals(0x408, flags & 0x408, "TOKEN_INITIALIZED and USER_PIN_INITIALIZED");
        assertEquals(0, flags & 0x770000, "no PIN count low, final try or locked");
        assertTrue(slot.getTokenInfo().toString().contains("USER_PIN_INITIALIZED"));
    }

    @Test
    void loginRejectsWrongPinWithItsCode() {
        // A wrong PIN fails with PIN_INCORRECT but leaves the session able to log in. Logging in
        // again on the same session gives USER_ALREADY_LOGGED_IN.
        PKCS11Session session = slot.openSession(6, null, null);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> session.login(false, "0000"));
        assertEquals(PKCS11Exception.PIN_INCORRECT, e.getCode());
        session.login(false, "5678");
        e = assertThrows(PKCS11Exception.class, () -> session.login(false, "5678"));
        assertEquals(PKCS11Exception.USER_ALREADY_LOGGED_IN, e.getCode());
    }

    @Test
    void generatedKeyPairIsListedAndSigns() throws Exception {
        PKCS11Session session = userSession();
        // The templates of Pkcs11Token.createKey
        PKCS11Object[] pair = session.generateKeyPair(0, null,
                new int[] {3, 289, 290, 1},
                new Object[] {"signer", Integer.valueOf(1024), BigInteger.valueOf(65537), PKCS11Object.FALSE},
                new int[] {3, 259, 1, 2, 264},
                new Object[] {"signer", PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE});
        BigInteger modulus = pair[0].getBigIntegerAttributeValue(288 /* CKA_MODULUS */);
        assertEquals(1024, modulus.bitLength());
        // The ID is the SHA-1 of the modulus as toByteArray gives it, which for a 1024-bit modulus
        // includes a leading zero byte (129 bytes). It is set after generation and read back from
        // the token object.
        byte[] id = MessageDigest.getInstance("SHA-1").digest(modulus.toByteArray());
        pair[1].setAttributeValue(258 /* CKA_ID */, id);

        // Only the private key is a token object (the public one has CKA_TOKEN false).
        List<PKCS11Object> objects = tokenObjects(session);
        assertEquals(1, objects.size());
        PKCS11Object key = objects.get(0);
        assertEquals(PKCS11Object.PRIVATE_KEY.intValue(), key.getIntAttributeValue(0 /* CKA_CLASS */));
        assertEquals(PKCS11Object.RSA.intValue(), key.getIntAttributeValue(256 /* CKA_KEY_TYPE */));
        assertArrayEquals(id, key.getByteArrayAttributeValue(258));
        assertEquals("signer", key.getStringAttributeValue(3));
        assertEquals(modulus, key.getBigIntegerAttributeValue(288));

        // CKM_RSA_PKCS over a SHA-1 DigestInfo taken from the middle of a buffer
        byte[] data = "data to sign".getBytes();
        byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        // The 15-byte prefix and 20-byte hash sit at offset 3 with 5 spare bytes after them. The
        // JDK verifier builds the same DigestInfo itself, so it accepts the result only if sign
        // uses exactly offset 3 and length 35.
        byte[] buffer = new byte[3 + prefix.length + 20 + 5];
        System.arraycopy(prefix, 0, buffer, 3, prefix.length);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(data), 0, buffer, 3 + prefix.length, 20);
        byte[] signature = session.sign(1, key, buffer, 3, prefix.length + 20);

        Signature verifier = Signature.getInstance("SHA1withRSA");
        // The public key is rebuilt from the modulus and the public exponent read from the
        // private-key object, which must therefore match the 65537 of the public template.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(modulus, key.getBigIntegerAttributeValue(290 /* CKA_PUBLIC_EXPONENT */))));
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void certificateAndDataObjectsAreFoundRelabelledAndDestroyed() {
        PKCS11Session session = userSession();
        byte[] id = new byte[20];
        Arrays.fill(id, (byte) 7);
        // The value is a short DER item, not a real certificate, and it must come back unchanged.
        byte[] der = {0x30, 0x03, 0x02, 0x01, 0x05};
        // The templates of Pkcs11Token.createCertificateObject and createDataObject; a label
        // prefixed with 0x81 as prefixLabelFlags writes it.
        PKCS11Object cert = session.createObject(
                new int[] {0, 128, 1, 258, 3, 257, 129, 130, 17},
                new Object[] {PKCS11Object.CERTIFICATE, PKCS11Object.X_509, PKCS11Object.TRUE, id, "\u0081peer",
                        new byte[] {0x30, 0x00}, new byte[] {0x30, 0x00}, new byte[] {0x02, 0x01, 0x05}, der});
        PKCS11Object data = session.createObject(new int[] {0, 1, 2, 16, 3, 17},
                new Object[] {PKCS11Object.DATA, PKCS11Object.TRUE, PKCS11Object.TRUE, new byte[] {1}, "cfg", new byte[] {2, 3}});
        // Type -1 leaves the label out, as for an empty name
        PKCS11Object unnamed = session.createObject(new int[] {0, 1, 2, 16, -1, 17},
                new Object[] {PKCS11Object.DATA, PKCS11Object.TRUE, PKCS11Object.TRUE, new byte[] {4}, "", new byte[] {5}});

        List<PKCS11Object> objects = tokenObjects(session);
        assertEquals(3, objects.size());
        // The token holds three objects: one certificate and two data objects. The data objects
        // are told apart by label, since the one created without a label reads back with an empty
        // one.
        int certs = 0, datas = 0;
        for (PKCS11Object obj : objects) {
            int objClass = obj.getIntAttributeValue(0);
            if (objClass == PKCS11Object.CERTIFICATE.intValue()) {
                certs++;
                assertEquals(PKCS11Object.X_509.intValue(), obj.getIntAttributeValue(128));
                assertEquals("\u0081peer", obj.getStringAttributeValue(3));
                assertArrayEquals(id, obj.getByteArrayAttributeValue(258));
                assertArrayEquals(der, obj.getByteArrayAttributeValue(17));
            } else if (objClass == PKCS11Object.DATA.intValue()) {
                datas++;
                String label = obj.getStringAttributeValue(3);
                byte[] application = obj.getByteArrayAttributeValue(16);
                assertEquals(label.isEmpty() ? 4 : 1, application[0]);
                assertEquals(label.isEmpty() ? 1 : 2, obj.getByteArrayAttributeValue(17).length);
            }
        }
        assertEquals(1, certs);
        assertEquals(2, datas);

        // The label can be rewritten in place, prefix byte included.
        cert.setAttributeValue(3, "\u0083renamed");
        assertEquals("\u0083renamed", cert.getStringAttributeValue(3));

        cert.destroy();
        data.destroy();
        assertEquals(1, tokenObjects(session).size());
        // The destroyed object's handle is no longer valid, so reading through it throws
        // OBJECT_HANDLE_INVALID.
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> cert.getIntAttributeValue(0));
        assertEquals(PKCS11Exception.OBJECT_HANDLE_INVALID, e.getCode());
        unnamed.destroy();
        assertEquals(0, tokenObjects(session).size());
    }

    @Test
    void setPinChangesTheUserPin() {
        // Pkcs11Token.changePin on the loaded session
        userSession().setPIN("5678", "1111");
        // closeAllSessions ends the login, so the old PIN is tried on a new session and must fail.
        slot.closeAllSessions();
        PKCS11Session session = slot.openSession(6, null, null);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> session.login(false, "5678"));
        assertEquals(PKCS11Exception.PIN_INCORRECT, e.getCode());
        session.login(false, "1111");
    }

    @Test
    void initPinAsSecurityOfficerSetsTheUserPin() {
        // Pkcs11Token.initPin
        PKCS11Session so = slot.openSession(6, null, null);
        so.login(true, "1234");
        // Logged in as security officer, initPIN sets the user PIN without knowing the old one.
        so.initPIN("2222");
        slot.closeAllSessions();
        PKCS11Session session = slot.openSession(6, null, null);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> session.login(false, "5678"));
        assertEquals(PKCS11Exception.PIN_INCORRECT, e.getCode());
        session.login(false, "2222");
    }

    @Test
    void finalizeIsCountedPerModuleAndSafeTwice() {
        // A second instance on the same module, as ResourceOpenDialog makes one per visit
        PKCS11 second = new NativePKCS11(LIB);
        second.libInitialize();
        second.libFinalize();
        second.libFinalize();
        assertTrue(module.getSlotList(false).length > 0, "the first instance still works");

        // The first instance is still initialized, so initializing it again fails with
        // CRYPTOKI_ALREADY_INITIALIZED.
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> module.libInitialize());
        assertEquals(PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED, e.getCode());

        // The repeated finalize does not throw, which also keeps the finalize in finish from
        // failing. Only after this do calls fail with CRYPTOKI_NOT_INITIALIZED.
        module.libFinalize();
        module.libFinalize();
        e = assertThrows(PKCS11Exception.class, () -> module.getSlotList(false));
        assertEquals(PKCS11Exception.CRYPTOKI_NOT_INITIALIZED, e.getCode());
    }
}

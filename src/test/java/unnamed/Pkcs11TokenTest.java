package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jna.NativeLibrary;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PKCS#11 token store on a fresh SoftHSM2 token: generate a key, sign with it, find it again, remove it. */
class Pkcs11TokenTest
{
  static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

  @Test
  void keyOnTheToken(@TempDir Path dir) throws Exception
  {
    assumeTrue(new File(LIB).exists(), "softhsm2 is not installed");
    Path conf = dir.resolve("softhsm2.conf");
    Files.createDirectory(dir.resolve("tokens"));
    Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
    ProcessBuilder pb = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "store",
                                           "--so-pin", "1234", "--pin", "5678").redirectErrorStream(true);
    pb.environment().put("SOFTHSM2_CONF", conf.toString());
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    NativeLibrary.getInstance("c").getFunction("setenv").invokeInt(new Object[] {"SOFTHSM2_CONF", conf.toString(), 1});

    Pkcs11Token token = new Pkcs11Token(LIB + ":store");
    try {
      token.loadObjects("5678");
      Certificate2 key = token.createKey(1, 1024, null, "signer");
      assertEquals(5, key.status);
      assertEquals(8, token.getFlags(key));

      byte[] data = "to be signed".getBytes();
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getPublicKeyBytes())));
      verifier.update(data);
      assertTrue(verifier.verify(key.sign(data, 0, data.length, Certificate2.PAD_MODE_C)));

      token.loadObjects("5678");
      assertEquals(1, token.objectCount);
      Certificate2 found = token.getCertificates(8)[0];
      assertEquals("signer", found.name);
      token.remove(found);
      token.loadObjects("5678");
      assertEquals(0, token.objectCount);
    }
    finally {
      token.close();
    }
  }
}

/*
 * Reads a '|' separated list of keyring definitions, builds one store per entry according to its
 * type prefix, and registers each store as a handler on the shared SocketConnection.config
 * context, which is created on first use. Each entry is handled on its own, so a failing entry is
 * traced with its password masked and the loop goes on to the next one. hidePassword repeats the
 * colon parsing of loadKeyRings, so the logged text masks exactly the part used as the password.
 * As an SSLContext, the class also answers certificate callbacks and traces the peer certificate
 * at higher trace levels.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Loads keyrings and logs peer certificates.
 */
public class KeyRingLoader extends SSLContext
    {
    /**
     * Loads the keyrings of a '|' separated list of "type:file" or
     * "type:file:password" definitions.
     */
    public static void loadKeyRings (String keyRings)
        {
        // Reassigned for every entry; only the store built for the current token is registered.
        ObjectStore store = null;
        // With false the '|' delimiters are not returned as tokens, and empty segments such as
        // "a||b" yield no token.
        StringTokenizer tokens = new StringTokenizer (keyRings, "|", false);
        while (tokens.hasMoreTokens ())
            {
            // Declared outside the try so that the catch block can include the entry in its trace.
            String token = null;
            try
                {
                int colon;
                // The type must be at least two characters, so the first colon must sit at index 2
                // or later; "x:file" and ":file" fall to the wrong-definition trace.
                if ((colon = (token = tokens.nextToken ()).indexOf (':')) > 1)
                    {
                    String keyStoreType = token.substring (0, colon).trim ();
                    String lowerCaseType = keyStoreType.toLowerCase ();
                    String fileOrAlias = token.substring (colon + 1).trim ();
                    String password = null;
                    // The search starts at index 2 of the remainder, so a colon at index 1, as in
                    // "C:\keys.p12", stays part of the file name; "jks:keys.jks:secret" gives file
                    // "keys.jks" and password "secret".
                    if ((colon = fileOrAlias.indexOf (':', 2)) > 0)
                        {
                        password = fileOrAlias.substring (colon + 1).trim ();
                        fileOrAlias = fileOrAlias.substring (0, colon).trim ();
                        }
                    // pkcs12 and pkcs7 files are read directly, pkcs11 and mscapi
                    // are opened by name, any other type is loaded as a java.security.KeyStore
                    if (lowerCaseType.equals ("pkcs12"))
                      {
                      // The whole file is read into memory before parsing.
                      byte [] p12 = SslUtil.readFileBytes (fileOrAlias);
                      store = new ConfigurableToken ();
                      ((ConfigurableToken)store).load (p12, password);
                      }
                    else
                    if (lowerCaseType.equals ("pkcs7"))
                      {
                      byte [] p7b = SslUtil.readFileBytes (fileOrAlias);
                      store = new SessionStore ();
                      ((SessionStore)store).restore (p7b);
                      }
                    else
                    if (lowerCaseType.equals ("pkcs11"))
                      {
                      store = new Pkcs11Token (fileOrAlias);
                      ((Pkcs11Token)store).loadObjects (password);
                      }
                    else
                    if (lowerCaseType.equals ("mscapi"))
                      {
                      store = new MscapiKeyStore (fileOrAlias);
                      ((MscapiKeyStore)store).refreshAll ();
                      }
                    else
                      {
                      // Other types keep their original case for KeyStore.getInstance; an unknown
                      // type throws here and is handled by the catch below.
                      KeyStore keyStore = KeyStore.getInstance (keyStoreType);
                      // A missing password is passed as null rather than an empty char array.
                      keyStore.load (
                          new ByteArrayInputStream (SslUtil.readFileBytes (fileOrAlias)), (password == null) ? null : password.toCharArray ());
                      store = new CertificateStore ();
                      ((CertificateStore)store).loadKeyStore (keyStore, password);
                      }
                    // The shared context is created lazily, and every successfully loaded entry
                    // adds one handler to it.
                    if (SocketConnection.config == null)
                        SocketConnection.config = new SSLContext ();
                    SocketConnection.config.addHandler (store);
                    if (HttpConnection.traceLevel > 0)
                        HttpConnection.traceStream.println
                            ("HTTPS: KeyRing " + hidePassword (token));
                    }
                else
                  if (HttpConnection.traceLevel > 0)
                    HttpConnection.traceStream.println
                        ("HTTPS: Wrong KeyRing definition " + token);
                }
            catch (Exception exception)
                {
                // Any exception, including a missing file, only traces the entry, and loading
                // continues with the next token.
                if (HttpConnection.traceLevel > 0)
                    HttpConnection.traceStream.println
                        ("HTTPS: Wrong KeyRing " + hidePassword (token) + ", Exception " + exception);
                }
            }
        }

    // Returns the keyring definition with its password part masked for logging
    private static String hidePassword (String token)
        {
        // The token is null only when no entry had been taken yet.
        if (token == null)
            return null;
        int colon = token.indexOf (':');
        // Mirrors the loadKeyRings parsing, so "pkcs11:slot:1234" becomes "pkcs11:slot:***" with
        // parts trimmed; entries without a password come back unchanged.
        if (colon > 1)
            {
            String fileOrAlias = token.substring (colon + 1).trim ();
            int passwordColon = fileOrAlias.indexOf (':', 2);
            if (passwordColon > 0)
                return token.substring (0, colon).trim () + ":" + fileOrAlias.substring (0, passwordColon).trim () + ":***";
            }
        return token;
        }

    /**
     * Accepts a certificate only if its validation reported no error.
     *
     * @return true if the certificate was validated without error
     */
    public boolean onExpiredCertificate (Object configurator, Certificate2 certificate, Certificate2 issuerCertificate, StoreException exception)
        {
        // A certificate is accepted only when no validation exception was passed in.
        return exception == null;
        }

    /**
     * Logs the subject and validity of the peer certificate when tracing,
     * and accepts it.
     *
     * @param configurator the connection configurator
     * @param certificate the peer certificate
     * @return always true
     */
    public boolean isTrusted (Object configurator, Certificate2 certificate)
        {
        // Certificate details are traced only from trace level 2 upward, while keyring traces
        // start at level 1.
        if (HttpConnection.traceLevel > 1)
            {
            DerCursor derCursor = certificate.getSubject ();
            Date [] dates;
            HttpConnection.traceStream.println
                ("HTTPS: Peer Certificate\n" +
                    derCursor.findStringByIndex (316532, 0) + " " +
                    derCursor.findStringByIndex (316540, 0) + " " +
                    derCursor.findStringByIndex (316539, 0) + "\n" +
                    "Valid From: " + (dates = certificate.getValidity ())[0] + "" + dates [1]);
            }
        // Every peer certificate is accepted, whether or not it was traced.
        return true;
        }
    }

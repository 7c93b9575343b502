/*
 * Starts a JDK HTTPS server limited to SSLv2Hello and SSLv3 and a plain HTTP server on loopback,
 * both serving the same fixed body at /cert.der. The project's client is then driven through URLs
 * built with its own https Handler. The server key is a keytool-made 1024-bit RSA key signed with
 * SHA1withRSA, and its certificate bytes are kept so tests can trust or compare them. Client trust
 * comes from a static configuration set through SocketConnection.setConfig and shared by the
 * tests. Hand-written ServerSockets supply replies the JDK server won't send, and the connection
 * cache's eviction is checked on its own.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLParameters;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fetches through the project's own HTTP/SSL 3.0 client from JDK servers on loopback. */
class SslClientTest {

	static final byte[] BODY = "certificate bytes\n".getBytes();
	static final String LOOP = InetAddress.getLoopbackAddress().getHostAddress();

	@TempDir
	static Path dir;
	static HttpsServer https;
	static HttpServer http;
	static byte[] serverCert;

	@BeforeAll
	static void start() throws Exception {
		// SSL 3.0 and SHA-1 back on the JDK side, before its first use of JSSE.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
		// Cleared as well because the server certificate is a 1024-bit key signed with
		// SHA1withRSA.
		Security.setProperty("jdk.certpath.disabledAlgorithms", "");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA",
				"-keysize", "1024", "-sigalg", "SHA1withRSA", "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", "srv.p12", "-storepass", "secret", "-keypass", "secret").directory(dir.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("srv.p12").toFile())) {
			ks.load(in, "secret".toCharArray());
		}
		// Kept as DER so tests can place it in a trust store or compare it with what the client
		// retrieved.
		serverCert = ks.getCertificate("srv").getEncoded();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("SSLv3");
		jsse.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port; tests read it back through
		// getAddress().getPort().
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(jsse) {
			public void configure(HttpsParameters params) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				// SSLv2Hello stays enabled alongside SSLv3 so a client hello in the SSL 2.0 format
				// is also accepted.
				sp.setProtocols(new String[] { "SSLv2Hello", "SSLv3" });
				params.setSSLParameters(sp);
			}
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (com.sun.net.httpserver.HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/cert.der", ex -> {
				if (ex.getRequestURI().getQuery() != null) // ?last: no further request on this connection
					ex.getResponseHeaders().set("Keep-Alive", "timeout=5, max=0");
				// Content-Length is always the body length, also for HEAD, where the body itself
				// is left out.
				ex.sendResponseHeaders(200, BODY.length);
				if (!"HEAD".equals(ex.getRequestMethod()))
					ex.getResponseBody().write(BODY);
				ex.close();
			});
			s.start();
		}
	}

	@AfterAll
	static void stop() {
		https.stop(0);
		http.stop(0);
	}

	static byte[] fetch(String url) throws IOException {
		// The explicit Handler makes the project's client serve the URL instead of the JDK's
		// default protocol handler.
		try (InputStream in = new URL(null, url, new com.ibm.km.sslite.https.Handler()).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	void httpsFetchTrustsServerThroughConfiguredStore() throws Exception {
		SessionStore trusted = new SessionStore();
		// Trust comes only from this store holding the server's own certificate; setConfig is
		// static, so the configuration stays in place for the tests that follow.
		trusted.lookupOrCopy(new Certificate2(serverCert, (String) null), "server");
		SSLContext config = new SSLContext();
		config.addHandler(trusted);
		SocketConnection.setConfig(config);
		String url = "https://" + LOOP + ":" + https.getAddress().getPort() + "/cert.der";
		// The preemptive timeout turns a hung handshake or read into a failure after 30 seconds.
		assertArrayEquals(BODY, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fetch(url)));
	}

	@Test
	void untrustedServerFailsTheHandshake() {
		SocketConnection.setConfig(new SSLContext());
		HttpConnection.connectionCache.clear(); // no pooled connection of a trusting config
		String url = "https://" + LOOP + ":" + https.getAddress().getPort() + "/cert.der";
		// The client's IOException passes through assertTimeoutPreemptively unchanged and must be
		// an SslException carrying the alert.
		IOException e = assertThrows(IOException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fetch(url)));
		assertEquals(46, assertInstanceOf(SslException.class, e).alert); // certificate_unknown
	}

	@Test
	void retrievesServerChainIntoStore() throws Exception {
		Object store = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> SslUtil.openKeyStore("https://" + LOOP + ":" + https.getAddress().getPort() + "/"));
		// Opening an https URL as a key store yields a SessionStore with the chain the server
		// sent; this self-signed server sends one certificate.
		Certificate2[] certs = assertInstanceOf(SessionStore.class, store).getCertificates(-1);
		assertEquals(1, certs.length);
		assertArrayEquals(serverCert, certs[0].encoded);
		assertEquals(2, certs[0].flags); // the server's own certificate
	}

	@Test
	void httpFetch() throws Exception {
		String url = "http://" + LOOP + ":" + http.getAddress().getPort() + "/cert.der";
		assertArrayEquals(BODY, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fetch(url)));
	}

	@Test
	void headHttp09AndKeepAliveLimit() throws Exception {
		String url = "http://" + LOOP + ":" + http.getAddress().getPort() + "/cert.der";
		HttpURLConnectionImpl head = (HttpURLConnectionImpl) new URL(null, url, new com.ibm.km.sslite.https.Handler()).openConnection();
		head.setRequestMethod("HEAD");
		// HEAD gives an empty stream at once, while the status code is still 200.
		assertEquals(-1, head.getInputStream().read());
		assertEquals(200, head.getResponseCode());

		HttpURLConnectionImpl last = (HttpURLConnectionImpl) new URL(null, url + "?last", new com.ibm.km.sslite.https.Handler()).openConnection();
		last.getInputStream().readAllBytes();
		last.getInputStream().close();
		// With max=0 announced, the client closes its socket once the body is read and the stream
		// closed, leaving socket null.
		assertNull(((SocketConnection) last.connection).socket);

		try (ServerSocket old = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// This server answers with the body alone, with no status line or headers, and the
			// client must return those bytes as the body.
			Thread t = new Thread(() -> {
				try (Socket s = old.accept()) {
					s.getInputStream().read(new byte[1024]);
					s.getOutputStream().write(BODY);
				} catch (IOException ignored) {
				}
			});
			t.start();
			assertArrayEquals(BODY, fetch("http://" + LOOP + ":" + old.getLocalPort() + "/cert.der"));
			// join makes sure the server thread has finished before its listening socket is
			// closed.
			t.join();
		}
	}

	@Test
	void sslSocketByHostAndPortTakesItsModeFlag() throws Exception {
		SSLContext trust = new SSLContext() {
			// Trusts any certificate so the handshake succeeds without a trust store.
			public boolean isTrusted(Object owner, Certificate2 cert) {
				return true;
			}
		};
		SSLSocket s = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new SSLSocket(LOOP, https.getAddress().getPort(), trust, true, null));
		s.close();
		assertFalse(s.isClosed()); // the flag keeps the plain socket open after the SSL close
		s.closeOrRestore(false);
	}

	@Test
	void redirectedPostAndAStatusLineAfterAReadTimeout() throws Exception {
		http.createContext("/post", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Location", "/cert.der");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		URLConnection post = new URL(null, "http://" + LOOP + ":" + http.getAddress().getPort() + "/post", new com.ibm.km.sslite.https.Handler()).openConnection();
		post.setDoOutput(true);
		// connect comes before getOutputStream; the POST body is written and the response read
		// without closing the output stream.
		post.connect();
		post.getOutputStream().write("a=1".getBytes());
		assertArrayEquals(BODY, post.getInputStream().readAllBytes()); // sent again as a GET of the new location

		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = slow.accept()) {
					s.getInputStream().read(new byte[1024]);
					// The status line is split across two writes 700 ms apart, so the client's
					// read of it times out midway and the whole response must still arrive intact.
					s.getOutputStream().write("HT".getBytes());
					Thread.sleep(700); // beyond the 200 ms read timeout
					s.getOutputStream().write(("TP/1.0 200 OK\r\nContent-Length: " + BODY.length + "\r\n\r\n").getBytes());
					s.getOutputStream().write(BODY);
				} catch (Exception ignored) {
				}
			});
			t.start();
			try (InputStream in = new URL(null, "http://" + LOOP + ":" + slow.getLocalPort() + "/cert.der",
					new com.ibm.km.sslite.https.Handler(null, -1, 200)).openStream()) {
				assertArrayEquals(BODY, in.readAllBytes());
			}
			t.join();
		}
	}

	@Test
	void connectionCacheCompactsAndEvicts() throws Exception {
		ServerSocket[] hosts = new ServerSocket[3];
		HttpConnection[] conns = new HttpConnection[3];
		ConnectionCache cache = new ConnectionCache();
		try {
			for (int i = 0; i < 3; i++) {
				hosts[i] = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				URL url = new URL("http://" + LOOP + ":" + hosts[i].getLocalPort() + "/");
				// Three connections to three different ports of the same host, each put into a
				// fresh cache rather than the shared one.
				cache.putConnection(conns[i] = new HttpConnection(url, LOOP, hosts[i].getLocalPort(), 80, null, 0));
			}
			// getConnection hands back the very object stored for that host and port.
			assertSame(conns[0], cache.getConnection(LOOP, hosts[0].getLocalPort(), 80));
			assertSame(conns[2], cache.getConnection(LOOP, hosts[2].getLocalPort(), 80));
			// conns[0] goes back into the cache, while conns[2] stays out.
			cache.putConnection(conns[0]);
			// With Long.MAX_VALUE passed, both connections then in the cache, conns[0] and
			// conns[1], must be closed with their socket cleared; conns[2], held outside, is not
			// checked.
			cache.evictExpired(Long.MAX_VALUE);
			assertNull(((SocketConnection) conns[0]).socket);
			assertNull(((SocketConnection) conns[1]).socket);
		} finally {
			// Listeners are closed even when an assertion fails; a null entry comes from a failure
			// part way through the loop.
			for (ServerSocket h : hosts)
				if (h != null)
					h.close();
		}
	}
}

/*
 * Checks LdapConnection against an in-memory UnboundID directory listening on loopback. start()
 * builds a small tree and an interceptor that records the filter of each search, which is the only
 * way to check filters the server does not evaluate. Each test opens its own socket, binds
 * anonymously with version 3, sends a search and reads entries until readSearchEntry returns null,
 * after which resultCode holds the final status. The server and lastFilter are shared by all
 * tests, so the one that adds entries removes them again.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import java.net.InetAddress;
import java.net.Socket;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LDAP searches as the open wizard's LDAP page sends them, against an in-memory server on loopback. */
class LdapConnectionTest {

    static InMemoryDirectoryServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    static volatile String lastFilter;
    /**
     * Stored as alice's binary certificate and compared byte for byte with what a search returns.
     */
    static final byte[] CERT = {0x30, 0x03, 0x02, 0x01, 0x07};

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, which the tests read back with getListenPort.
        config.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getLoopbackAddress(), 0, null));
        // The in-memory server answers extensible matches with code 18, but shows the filter it decoded
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                lastFilter = request.getRequest().getFilter().toString();
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=other,dc=example,dc=com", "objectClass: organizationalUnit", "ou: other");
        // Alice alone has a mail value and a certificate; bob has neither, and carol lives under
        // another unit, so filters can tell the three apart.
        server.add(new com.unboundid.ldap.sdk.Entry("cn=alice,ou=people,dc=example,dc=com",
                new Attribute("objectClass", "inetOrgPerson"), new Attribute("cn", "alice"), new Attribute("sn", "A"),
                new Attribute("mail", "alice@example.com"), new Attribute("userCertificate;binary", CERT)));
        server.add("dn: cn=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: bob", "sn: B");
        server.add("dn: cn=carol,ou=other,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: carol", "sn: C");
        server.startListening();
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    static TreeSet<String> search(String filter) throws Exception {
        LdapConnection lc = new LdapConnection(new Socket(InetAddress.getLoopbackAddress(), server.getListenPort()));
        try {
            // An anonymous bind with an empty name must succeed with code 0.
            assertEquals(0, lc.sendBindRequest(3, "", null));
            lc.sendSearchRequest("dc=example,dc=com", 0, 0, 0, false, filter, new String[] {"usercertificate;binary"});
            TreeSet<String> found = new TreeSet<>();
            Object[] result;
            while ((result = lc.readSearchEntry()) != null) {
                // Results that come back as String[] are not entries and are skipped.
                if (result instanceof String[]) continue;
                String dn = (String) result[0];
                // Keeps the value of the first DN part, so cn=alice,ou=people,dc=example,dc=com
                // becomes alice.
                found.add(dn.substring(3, dn.indexOf(',')));
                // More than two elements means attributes came back; the first certificate value
                // must match CERT.
                if (result.length > 2) assertArrayEquals(CERT, ((byte[][]) result[2])[0]);
            }
            assertEquals(0, lc.resultCode);
            return found;
        } finally {
            lc.close();
        }
    }

    @Test
    void equalityAndSubstring() throws Exception {
        assertEquals("[alice]", search("(cn=alice)").toString());
        // The filter is accepted without its outer parentheses.
        assertEquals("[alice]", search("mail=*@example.com").toString());
    }

    @Test
    void presentFilterFindsEveryPerson() throws Exception {
        // Only the three people have an sn, so the domain and unit entries are not found.
        assertEquals("[alice, bob, carol]", search("(sn=*)").toString());
    }

    @Test
    void andOrNot() throws Exception {
        assertEquals("[alice, carol]", search("(|(cn=alice)(cn=carol))").toString());
        assertEquals("[bob]", search("(&(sn=*)(!(cn=alice))(!(cn=carol)))").toString());
        assertEquals("[alice]", search("(&(|(cn=alice)(cn=carol))(!(cn=carol)))").toString()); // an operator as first operand
    }

    @Test
    void extensibleMatchCarriesTheDnAttributesFlag() throws Exception {
        LdapConnection lc = new LdapConnection(new Socket(InetAddress.getLoopbackAddress(), server.getListenPort()));
        lc.sendBindRequest(3, "", null);
        lc.sendSearchRequest("dc=example,dc=com", 0, 0, 0, false, "(ou:dn:=people)", new String[] {"usercertificate;binary"});
        while (lc.readSearchEntry() != null) { }
        lc.close();
        // The server's decoded filter must show the :dn: flag the client encoded.
        assertEquals("(ou:dn:=people)", lastFilter);
    }

    @Test
    void newSearchAfterAnAbandonedOneWithASizeLimitOf128() throws Exception {
        server.add("dn: ou=many,dc=example,dc=com", "objectClass: organizationalUnit", "ou: many");
        // Adds 129 units, u0 to u128, one more than the size limit of 128.
        for (int i = 0; i <= 128; i++)
            server.add("dn: ou=u" + i + ",ou=many,dc=example,dc=com", "objectClass: organizationalUnit", "ou: u" + i);
        Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getListenPort());
        s.setSoTimeout(10000);
        LdapConnection lc = new LdapConnection(s);
        lc.sendBindRequest(3, "", null);
        lc.sendSearchRequest("dc=example,dc=com", 0, 0, 0, false, "(sn=*)", new String[] {"usercertificate;binary"});
        Thread.sleep(500); // every answer has come, so the first read buffers them all
        // Reads one entry of the first search and leaves the rest unread, so its remaining answers
        // must not be counted as results of the next search.
        lc.readSearchEntry();
        lc.sendSearchRequest("ou=many,dc=example,dc=com", 1, 128, 0, false, "(ou=*)", new String[] {"usercertificate;binary"});
        int found = 0;
        while (lc.readSearchEntry() != null)
            found++;
        assertEquals(128, found);
        // Exactly 128 entries come back, then the search ends with result code 4.
        assertEquals(4, lc.resultCode); // size limit exceeded
        lc.close();
        // Removes the added units so later tests see the starting tree.
        server.deleteSubtree("ou=many,dc=example,dc=com");
    }

    @Test
    void entryWithoutCertificateComesBackWithItsNameOnly() throws Exception {
        LdapConnection lc = new LdapConnection(new Socket(InetAddress.getLoopbackAddress(), server.getListenPort()));
        lc.sendBindRequest(3, "", null);
        lc.sendSearchRequest("dc=example,dc=com", 0, 0, 0, false, "(cn=bob)", new String[] {"usercertificate;binary"});
        // Bob has no certificate, so his entry comes back as a one-element array.
        assertEquals(1, lc.readSearchEntry().length);
        lc.close();
    }
}

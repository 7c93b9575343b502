package unnamed;

/**
 * The certificates a directory search found; the store stays on the server, so it is not saved.
 */
public class LdapCertStore extends ObjectStore implements ExternalStore
{
}

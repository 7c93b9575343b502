package unnamed;

/**
 * A store kept outside the program (a directory server); TokenFrame offers no Save for it.
 */
public interface ExternalStore
{
}

package unnamed;

/**
 * A store that reads a format it cannot write; TokenFrame offers no Save for it.
 */
public interface ReadOnlyStore
{
}

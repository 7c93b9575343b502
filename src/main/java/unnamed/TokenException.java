package unnamed;

/**
 * Error of a PKCS#11 token, with the codes of StoreException.
 */
public class TokenException extends StoreException
{
public TokenException(int code)
{
  super(code);
}
}

package unnamed;

/**
 * Coded error of the stores and certificates; the codes index SslUtil.sslReasonNames from 1.
 */
public class StoreException extends RuntimeException
{
public int code;
public int reason;

public StoreException(int code)
{
  super("error " + code);
  this.code = this.reason = code;
}
}

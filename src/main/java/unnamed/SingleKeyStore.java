/*
 * Answers every password lookup with the one stored value, failing with error 3 when it is null.
 */
package unnamed;

public class SingleKeyStore extends CertificateStore
{
public Object getValue(Object key, boolean provideDefault) { 
  if (value==null) throw new StoreException(3);
  return value;
};
}

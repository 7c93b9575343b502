package com.ibm.pkcs11;

import java.math.BigInteger;

/** PKCS11Object represents one object on a token, as found or created through
  * a PKCS11Session. Subclasses talk with the library.
  */

public abstract class PKCS11Object {

/*-----------------------------------------------------------------------------------------------*/
// attribute values, used in templates

  /** CKO_ object classes (CKA_CLASS) */
  public static final Integer DATA = Integer.valueOf(0);
  public static final Integer CERTIFICATE = Integer.valueOf(1);
  public static final Integer PRIVATE_KEY = Integer.valueOf(3);

  /** CKC_X_509 (CKA_CERTIFICATE_TYPE) */
  public static final Integer X_509 = Integer.valueOf(0);

  /** CKK_RSA (CKA_KEY_TYPE) */
  public static final Integer RSA = Integer.valueOf(0);

  /** CK_BBOOL values */
  public static final Boolean TRUE = Boolean.TRUE;
  public static final Boolean FALSE = Boolean.FALSE;

/*-----------------------------------------------------------------------------------------------*/
/** Get a CK_BBOOL attribute
  */

public abstract
boolean getBoolAttributeValue(int type)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get a CK_ULONG attribute, such as CKA_CLASS
  */

public abstract
int getIntAttributeValue(int type)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get an attribute as its bytes
  */

public abstract
byte[] getByteArrayAttributeValue(int type)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get a text attribute, such as CKA_LABEL. Each byte is one character (ISO 8859-1), so any
  * label reads back as it was written.
  */

public abstract
String getStringAttributeValue(int type)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get a big integer attribute (unsigned, big-endian), such as CKA_MODULUS
  */

public abstract
BigInteger getBigIntegerAttributeValue(int type)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Set an attribute; the value may be Boolean, Integer, BigInteger, String or byte[]
  */

public abstract
void setAttributeValue(int type, Object value)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Destroy the object on the token
  */

public abstract
void destroy()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

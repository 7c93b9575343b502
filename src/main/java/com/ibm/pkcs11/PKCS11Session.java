package com.ibm.pkcs11;

/** PKCS11Session represents one session with a token, as opened by
  * PKCS11Slot.openSession. Subclasses talk with the library.
  */

public abstract class PKCS11Session {

/*-----------------------------------------------------------------------------------------------*/
/** Log in to the token
  * @param so True for the Security Officer (CKU_SO), false for the normal user (CKU_USER)
  * @param pin The PIN of that user
  */

public abstract
void login(boolean so, String pin)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Set the normal user's PIN; the Security Officer must be logged in
  */

public abstract
void initPIN(String pin)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Change the PIN of the user logged in, or of the normal user if nobody is
  */

public abstract
void setPIN(String oldPin, String newPin)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Start a search for the objects matching the template
  * @param types The CKA_ attribute types, or null to find all objects
  * @param values The values, matched index by index with types
  */

public abstract
void findObjectsInit(int[] types, Object[] values)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get the next object found
  * @return The object, or null when there are no more
  */

public abstract
PKCS11Object findObject()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** End the search
  */

public abstract
void findObjectsFinal()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Create an object from the template. Values may be Boolean, Integer, BigInteger,
  * String or byte[]. An attribute whose type is -1 is left out.
  */

public abstract
PKCS11Object createObject(int[] types, Object[] values)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Generate a key pair
  * @param mechanism The CKM_ mechanism, such as CKM_RSA_PKCS_KEY_PAIR_GEN (0)
  * @param param The mechanism parameter, or null
  * @return The public key object at [0], the private key object at [1]
  */

public abstract
PKCS11Object[] generateKeyPair(int mechanism, Object param,
                               int[] publicTypes, Object[] publicValues,
                               int[] privateTypes, Object[] privateValues)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Sign data with a key in one step (C_SignInit and C_Sign)
  * @param mechanism The CKM_ mechanism, such as CKM_RSA_PKCS (1)
  * @param key The private key object
  * @return The signature
  */

public abstract
byte[] sign(int mechanism, PKCS11Object key, byte[] data, int offset, int length)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Fill part of an array with random bytes from the token
  */

public abstract
void generateRandom(byte[] buffer, int offset, int length)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

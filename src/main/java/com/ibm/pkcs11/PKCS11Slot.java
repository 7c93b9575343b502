package com.ibm.pkcs11;

/** PKCS11Slot represents one slot of a PKCS#11 library, as listed by
  * PKCS11.getSlotList. Subclasses talk with the library.
  */

public abstract class PKCS11Slot {

/*-----------------------------------------------------------------------------------------------*/
/** Get the module this slot belongs to
  */

public abstract
PKCS11 getPKCS11();

/*-----------------------------------------------------------------------------------------------*/
/** Get the slot information as per the PKCS#11 specification, CK_SLOT_INFO
  */

public abstract
PKCS11SlotInfo getInfo()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get the information of the token in this slot, CK_TOKEN_INFO
  */

public abstract
PKCS11TokenInfo getTokenInfo()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Open a session with the token in this slot
  * @param flags CKF_SERIAL_SESSION (4), with CKF_RW_SESSION (2) for a read/write session
  * @param application Passed to the notify callback
  * @param notify The callback for notifications, or null
  */

public abstract
PKCS11Session openSession(int flags, Object application, Object notify)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Close all sessions any application of this process has with the token, which logs out
  */

public abstract
void closeAllSessions()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

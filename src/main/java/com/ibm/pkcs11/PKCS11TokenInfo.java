package com.ibm.pkcs11;

/** The information of a token, CK_TOKEN_INFO, as far as it is shown or tested.
  * Versions are kept as major*256+minor.
  */

public class PKCS11TokenInfo {

  // CKF_ flags of CK_TOKEN_INFO and their names, matched by index
  static final int[] flagList = {
    0x1, 0x2, 0x4, 0x8, 0x20, 0x40, 0x100, 0x200, 0x400, 0x800,
    0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000,
  };
  static final String[] flagNames = {
    "RNG", "WRITE_PROTECTED", "LOGIN_REQUIRED", "USER_PIN_INITIALIZED",
    "RESTORE_KEY_NOT_NEEDED", "CLOCK_ON_TOKEN", "PROTECTED_AUTHENTICATION_PATH",
    "DUAL_CRYPTO_OPERATIONS", "TOKEN_INITIALIZED", "SECONDARY_AUTHENTICATION",
    "USER_PIN_COUNT_LOW", "USER_PIN_FINAL_TRY", "USER_PIN_LOCKED", "USER_PIN_TO_BE_CHANGED",
    "SO_PIN_COUNT_LOW", "SO_PIN_FINAL_TRY", "SO_PIN_LOCKED", "SO_PIN_TO_BE_CHANGED",
  };

  private String label;
  private String manufacturerID;
  private String model;
  private String serialNumber;
  private int flags;
  private int hardwareVersion;
  private int firmwareVersion;

public PKCS11TokenInfo(String label, String manufacturerID, String model, String serialNumber,
                       int flags, int hardwareVersion, int firmwareVersion) {
  this.label=label;
  this.manufacturerID=manufacturerID;
  this.model=model;
  this.serialNumber=serialNumber;
  this.flags=flags;
  this.hardwareVersion=hardwareVersion;
  this.firmwareVersion=firmwareVersion;
}

/*-----------------------------------------------------------------------------------------------*/
/** The token label, without the blank padding
  */

public String label()
{
  return(label);
}

/*-----------------------------------------------------------------------------------------------*/
/** The CKF_ flags of the token
  */

public int flags()
{
  return(flags);
}

/*-----------------------------------------------------------------------------------------------*/
/** Create a readable version of the information
  */

public String toString()
{
  return("Token: "+label+
         "\nManufacturer: "+manufacturerID+
         "\nModel: "+model+
         "\nSerial number: "+serialNumber+
         "\nFlags: "+PKCS11.flagsToString(flags, flagList, flagNames, "|")+
         "\nHardware version: "+PKCS11.versionString(hardwareVersion)+
         "\nFirmware version: "+PKCS11.versionString(firmwareVersion));
}

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

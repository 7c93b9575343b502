package com.ibm.pkcs11;

/** The information of a slot, CK_SLOT_INFO. Versions are kept as major*256+minor.
  */

public class PKCS11SlotInfo {

  // CKF_ flags of CK_SLOT_INFO and their names, matched by index
  static final int[] flagList = { 0x1, 0x2, 0x4 };
  static final String[] flagNames = { "TOKEN_PRESENT", "REMOVABLE_DEVICE", "HW_SLOT" };

  private String slotDescription;
  private String manufacturerID;
  private int flags;
  private int hardwareVersion;
  private int firmwareVersion;

public PKCS11SlotInfo(String slotDescription, String manufacturerID, int flags,
                      int hardwareVersion, int firmwareVersion) {
  this.slotDescription=slotDescription;
  this.manufacturerID=manufacturerID;
  this.flags=flags;
  this.hardwareVersion=hardwareVersion;
  this.firmwareVersion=firmwareVersion;
}

/*-----------------------------------------------------------------------------------------------*/
/** True if a token is in the slot
  */

public boolean tokenPresent()
{
  return((flags&0x1)!=0); // CKF_TOKEN_PRESENT
}

/*-----------------------------------------------------------------------------------------------*/
/** Create a readable version of the information
  */

public String toString()
{
  return("Slot: "+slotDescription+
         "\nManufacturer: "+manufacturerID+
         "\nFlags: "+PKCS11.flagsToString(flags, flagList, flagNames, "|")+
         "\nHardware version: "+PKCS11.versionString(hardwareVersion)+
         "\nFirmware version: "+PKCS11.versionString(firmwareVersion));
}

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

/*
 * Stores the library information given to the constructor and formats it as labelled lines in
 * toString, with both versions rendered by PKCS11.versionString and the flags shown in hex. The
 * fields have no setters.
 */
package com.ibm.pkcs11;

/** The general information of a PKCS#11 library, CK_INFO. Versions are kept as
  * major*256+minor.
  */

public class PKCS11Info {

  /**
   * For example, version 2.20 is held as 2*256+20 = 532.
   */
  private int cryptokiVersion;
  private String manufacturerID;
  private int flags;
  private String libraryDescription;
  private int libraryVersion;

public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
                  String libraryDescription, int libraryVersion) {
  this.cryptokiVersion=cryptokiVersion;
  this.manufacturerID=manufacturerID;
  this.flags=flags;
  this.libraryDescription=libraryDescription;
  this.libraryVersion=libraryVersion;
}

/*-----------------------------------------------------------------------------------------------*/
/** Create a readable version of the information
  */

public String toString()
{
  // Integer.toHexString writes no leading zeros, so flags 5 prints as 0x5, and a negative value
  // prints as eight hex digits.
  return("Cryptoki version: "+PKCS11.versionString(cryptokiVersion)+
         "\nManufacturer: "+manufacturerID+
         "\nFlags: 0x"+Integer.toHexString(flags)+
         "\nLibrary: "+libraryDescription+
         "\nLibrary version: "+PKCS11.versionString(libraryVersion));
}

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

package com.ibm.pkcs11;

/** PKCS11 represents the top-level object in a PKCS#11 library. It is the class
  * to be extended by subclasses which talk with PKCS#11 libraries
  */

public abstract class PKCS11 {

/**
 * The class is abstract and the constructor protected, so instances come only from subclasses.
 */
protected PKCS11() {
}

/*-----------------------------------------------------------------------------------------------*/
/** Initialize the PKCS#11 library
  */

public
void libInitialize()
throws PKCS11Exception{
}

/*-----------------------------------------------------------------------------------------------*/
/** Initialize the PKCS#11 library with the given initialization arguments
  */

public 
void libInitialize(Object initArgs)
throws PKCS11Exception{
}

/*-----------------------------------------------------------------------------------------------*/
/** Terminate the interface with the PKCS11 code.
  */

public
void libFinalize()
throws PKCS11Exception{
}

/*-----------------------------------------------------------------------------------------------*/
/** Get the general information as per the PKCS#11 specification,
  * CK_INFO
  */

public abstract 
PKCS11Info getInfo()
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get a slot list of the valid slots as per the PKCS#11 specification
  * @param hasToken If true, return only slots with tokens
  * @return An array of PKCS11Slots
  */
public abstract
PKCS11Slot[] getSlotList(boolean hasToken)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Get the first token-holding slot, if any
  */
public PKCS11Slot getFirstTokenSlot()
throws PKCS11Exception {
  // Asks only for slots holding a token. An empty list gives null rather than an exception.
  final PKCS11Slot[] slots=getSlotList(true);
  return(slots.length>0 ? slots[0] : null);
}

/*-----------------------------------------------------------------------------------------------*/
/** Get notifications regarding the slots.
@param dontBlock True if we can not block the caller waiting for an event
@return The slot which an event has occurred on
*/

public abstract
PKCS11Slot waitForSlotEvent(boolean dontBlock)
throws PKCS11Exception;

/*-----------------------------------------------------------------------------------------------*/
/** Create a readable version of the library information
  * @return The information as a string
  */
public String toString()
{
  // Calls into the library through getInfo. On failure, the RuntimeException keeps only the text
  // of the PKCS11Exception, not its code.
  try {
    return(getInfo().toString());
  }
  catch (PKCS11Exception e) {
    throw new RuntimeException(e.toString());
  }
}

/*-----------------------------------------------------------------------------------------------*/
/** Finalizes the library, ignoring any failure
  */
protected void finalize() {
  // Runs libFinalize when the object is collected. Any Throwable is swallowed so finalization
  // never passes on an error.
  try {
    libFinalize();
  }
  catch (Throwable e) { }
}

/*-----------------------------------------------------------------------------------------------*/
// package private utility methods

  /**
   * Convert a bitmask containing flags of the type passed in to a String.
   * For each bit, the name at the corresponding index is looked up
   * in names and appended to the resulting String. If there are
   * any one bits in flags for which no name is available, their
   * value is included in the String in hex.
   *
   * @param flags the flags to be converted
   * @param values the possible flags
   * @param names the symbolic names of the flags
   * @param sep the separation character between the entries
   */
  static   String flagsToString(int flags, int[] values, String[] names, String sep) {
           // Zero flags give "0x0" rather than an empty string.
           if (flags == 0) {
	     return "0x0";
	   }
    final  StringBuffer buffer = new StringBuffer(64);
    String separator = "";
    // names must be at least as long as values, matched index by index.
    for (int i = 0; i < values.length; i++) {
             // An entry matches if any of its bits are set. Its bits are then cleared, so a later
             // entry sharing them is not named again.
             if ((values[i] & flags)!=0) {
	       buffer.append(separator);
	       buffer.append(names[i]);
           flags&=~values[i];
	       separator=sep;
	     }
    }
            // check for flags for which no name is known
    if (flags!=0) {
      // Leftover bits print as one hex group after the names. With flags 0xD, values {0x1,0x4},
      // names {"A","B"} and sep "|", the result is "A|B|0x8".
      buffer.append(separator);
      buffer.append("0x");
      buffer.append(Integer.toString(flags, 16));
    }
  return buffer.toString();
  }

/*-----------------------------------------------------------------------------------------------*/
/**
   * Convert a 8+8 bit version number to a String. Currently returns
   * the string &quot;xx.yy&quot;. No leading zeroes on the major
   * number, the minor is zero padded so that there are always two digits.
   */

  static String versionString(int version) {
           StringBuffer buffer=new StringBuffer();
           // Major is in bits 8 and up, minor in the low 8 bits. 0x0214 gives "2.20" and 0x0105
           // gives "1.05". A minor above 99 prints all its digits, so 0x01FF gives "1.255".
           int major=version>>8;
           int minor=version&0xff;
           buffer.append(major);
           buffer.append(".");
                // zero pad minor, if necessary
           buffer.append(minor/10);
           buffer.append(minor%10);
	return buffer.toString();
  }

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

/*
 * Unchecked exception for failed PKCS#11 calls that carries the numeric return value (CK_RV)
 * together with a readable message. The int constructor stores the code and takes its message from
 * errorMessage. errorMessage reports any value with the top bit set as vendor defined, and
 * otherwise scans the parallel arrays CKR_types and CKR_names for a text. The String constructor
 * keeps the caller's message and stores Integer.MIN_VALUE as the code. Because the class extends
 * RuntimeException, callers need not catch it even where a method declares it.
 */
package com.ibm.pkcs11;

/** An exception which was thrown because of PKCS#11
  */
public class PKCS11Exception 
extends RuntimeException
{
	/**
	 * The numbering has gaps, such as 0x04 and 0x0B to 0x0F, so codes are never used as array
	 * indices, only matched by the scan in errorMessage. OK is in the table too, so new
	 * PKCS11Exception(OK) carries "Function has completed successfully".
	 */
	public final static int OK = 0x00000000;
	public final static int CANCEL = 0x00000001;
	public final static int HOST_MEMORY = 0x00000002;
	public final static int SLOT_ID_INVALID = 0x00000003;
	public final static int GENERAL_ERROR = 0x00000005;
	public final static int FUNCTION_FAILED = 0x00000006;
	public final static int ARGUMENTS_BAD = 0x00000007;
	public final static int NO_EVENT = 0x00000008;
	public final static int NEED_TO_CREATE_THREADS = 0x00000009;
	public final static int CANT_LOCK = 0x0000000A;
	/**
	 * Codes come in blocks: 0x10 to 0x13 for attributes, 0x20 to 0x21 for data, 0x30 to 0x32 for
	 * the device, and so on up to 0x1A1.
	 */
	public final static int ATTRIBUTE_READ_ONLY = 0x00000010;
	public final static int ATTRIBUTE_SENSITIVE = 0x00000011;
	public final static int ATTRIBUTE_TYPE_INVALID = 0x00000012;
	public final static int ATTRIBUTE_VALUE_INVALID = 0x00000013;
	public final static int DATA_INVALID = 0x00000020;
	public final static int DATA_LEN_RANGE = 0x00000021;
	public final static int DEVICE_ERROR = 0x00000030;
	public final static int DEVICE_MEMORY = 0x00000031;
	public final static int DEVICE_REMOVED = 0x00000032;
	public final static int ENCRYPTED_DATA_INVALID = 0x00000040;
	public final static int ENCRYPTED_DATA_LEN_RANGE = 0x00000041;
	public final static int FUNCTION_CANCELED = 0x00000050;
	public final static int FUNCTION_NOT_PARALLEL = 0x00000051;
	public final static int FUNCTION_NOT_SUPPORTED = 0x00000054;
	public final static int KEY_HANDLE_INVALID = 0x00000060;
	public final static int KEY_SIZE_RANGE = 0x00000062;
	public final static int KEY_TYPE_INCONSISTENT = 0x00000063;
	public final static int KEY_NOT_NEEDED = 0x00000064;
	public final static int KEY_CHANGED = 0x00000065;
	public final static int KEY_NEEDED = 0x00000066;
	public final static int KEY_INDIGESTIBLE = 0x00000067;
	public final static int KEY_FUNCTION_NOT_PERMITTED = 0x00000068;
	public final static int KEY_NOT_WRAPPABLE = 0x00000069;
	public final static int KEY_UNEXTRACTABLE = 0x0000006A;
	public final static int MECHANISM_INVALID = 0x00000070;
	public final static int MECHANISM_PARAM_INVALID = 0x00000071;
	public final static int OBJECT_HANDLE_INVALID = 0x00000082;
	public final static int OPERATION_ACTIVE = 0x00000090;
	public final static int OPERATION_NOT_INITIALIZED = 0x00000091;
	public final static int PIN_INCORRECT = 0x000000A0;
	public final static int PIN_INVALID = 0x000000A1;
	public final static int PIN_LEN_RANGE = 0x000000A2;
	public final static int PIN_EXPIRED = 0x000000A3;
	public final static int PIN_LOCKED = 0x000000A4;
	public final static int SESSION_CLOSED = 0x000000B0;
	public final static int SESSION_COUNT = 0x000000B1;
	public final static int SESSION_HANDLE_INVALID = 0x000000B3;
	public final static int SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
	public final static int SESSION_READ_ONLY = 0x000000B5;
	public final static int SESSION_EXISTS = 0x000000B6;
	public final static int SESSION_READ_ONLY_EXISTS = 0x000000B7;
	public final static int SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
	public final static int SIGNATURE_INVALID = 0x000000C0;
	public final static int SIGNATURE_LEN_RANGE = 0x000000C1;
	public final static int TEMPLATE_INCOMPLETE = 0x000000D0;
	public final static int TEMPLATE_INCONSISTENT = 0x000000D1;
	public final static int TOKEN_NOT_PRESENT = 0x000000E0;
	public final static int TOKEN_NOT_RECOGNIZED = 0x000000E1;
	public final static int TOKEN_WRITE_PROTECTED = 0x000000E2;
	public final static int UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;
	public final static int UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;
	public final static int UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;
	/**
	 * A new constant needs three edits: the field, its entry in CKR_types and its text in
	 * CKR_names at the same position.
	 */
	public final static int USER_ALREADY_LOGGED_IN = 0x00000100;
	public final static int USER_NOT_LOGGED_IN = 0x00000101;
	public final static int USER_PIN_NOT_INITIALIZED = 0x00000102;
	public final static int USER_TYPE_INVALID = 0x00000103;
	public final static int USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
	public final static int USER_TOO_MANY_TYPES = 0x00000105;
	public final static int WRAPPED_KEY_INVALID = 0x00000110;
	public final static int WRAPPED_KEY_LEN_RANGE = 0x00000112;
	public final static int WRAPPING_KEY_HANDLE_INVALID = 0x00000113;
	public final static int WRAPPING_KEY_SIZE_RANGE = 0x00000114;
	public final static int WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
	public final static int RANDOM_SEED_NOT_SUPPORTED = 0x00000120;
	public final static int RANDOM_NO_RNG = 0x00000121;
	public final static int DOMAIN_PARAMS_INVALID = 0x00000130;
	public final static int BUFFER_TOO_SMALL = 0x00000150;
	public final static int SAVED_STATE_INVALID = 0x00000160;
	public final static int INFORMATION_SENSITIVE = 0x00000170;
	public final static int STATE_UNSAVEABLE = 0x00000180;
	public final static int CRYPTOKI_NOT_INITIALIZED = 0x00000190;
	public final static int CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
	public final static int MUTEX_BAD = 0x000001A0;
	public final static int MUTEX_NOT_LOCKED = 0x000001A1;
	/**
	 * Only the top bit is set; as an int this is Integer.MIN_VALUE, a negative number. It is not
	 * listed in CKR_types, because errorMessage tests the bit instead, so every negative int maps
	 * to "Vendor defined error".
	 */
	public final static int VENDOR_DEFINED = 0x80000000;

	// error code constants and their messages, matched by index
	private final static int[] CKR_types = {
	OK, CANCEL, HOST_MEMORY, SLOT_ID_INVALID,
	GENERAL_ERROR, FUNCTION_FAILED, ARGUMENTS_BAD,
	NO_EVENT, NEED_TO_CREATE_THREADS, CANT_LOCK, 
	ATTRIBUTE_READ_ONLY, ATTRIBUTE_SENSITIVE,
	ATTRIBUTE_TYPE_INVALID, ATTRIBUTE_VALUE_INVALID, 
	DATA_INVALID, DATA_LEN_RANGE, DEVICE_ERROR,
	DEVICE_MEMORY, DEVICE_REMOVED, ENCRYPTED_DATA_INVALID,
	ENCRYPTED_DATA_LEN_RANGE, FUNCTION_CANCELED,
	FUNCTION_NOT_PARALLEL, FUNCTION_NOT_SUPPORTED,
	KEY_HANDLE_INVALID, KEY_SIZE_RANGE,
	KEY_TYPE_INCONSISTENT, KEY_NOT_NEEDED, KEY_CHANGED,
	KEY_NEEDED, KEY_INDIGESTIBLE, KEY_FUNCTION_NOT_PERMITTED,
	KEY_NOT_WRAPPABLE, KEY_UNEXTRACTABLE, MECHANISM_INVALID,
	MECHANISM_PARAM_INVALID, OBJECT_HANDLE_INVALID,
	OPERATION_ACTIVE, OPERATION_NOT_INITIALIZED,
	PIN_INCORRECT, PIN_INVALID, PIN_LEN_RANGE, 
	PIN_EXPIRED, PIN_LOCKED, SESSION_CLOSED,
	SESSION_COUNT, SESSION_HANDLE_INVALID,
	SESSION_PARALLEL_NOT_SUPPORTED, SESSION_READ_ONLY,
	SESSION_EXISTS, SESSION_READ_ONLY_EXISTS,
	SESSION_READ_WRITE_SO_EXISTS, SIGNATURE_INVALID,
	SIGNATURE_LEN_RANGE, TEMPLATE_INCOMPLETE,
	TEMPLATE_INCONSISTENT, TOKEN_NOT_PRESENT,
	TOKEN_NOT_RECOGNIZED, TOKEN_WRITE_PROTECTED,
	UNWRAPPING_KEY_HANDLE_INVALID, UNWRAPPING_KEY_SIZE_RANGE,
	UNWRAPPING_KEY_TYPE_INCONSISTENT, USER_ALREADY_LOGGED_IN,
	USER_NOT_LOGGED_IN, USER_PIN_NOT_INITIALIZED,
	USER_TYPE_INVALID, USER_ANOTHER_ALREADY_LOGGED_IN,
	USER_TOO_MANY_TYPES, WRAPPED_KEY_INVALID,
	WRAPPED_KEY_LEN_RANGE,
	WRAPPING_KEY_HANDLE_INVALID, WRAPPING_KEY_SIZE_RANGE,
	WRAPPING_KEY_TYPE_INCONSISTENT, RANDOM_SEED_NOT_SUPPORTED,
	RANDOM_NO_RNG, DOMAIN_PARAMS_INVALID, BUFFER_TOO_SMALL,
	SAVED_STATE_INVALID, INFORMATION_SENSITIVE,
	STATE_UNSAVEABLE, CRYPTOKI_NOT_INITIALIZED,
	CRYPTOKI_ALREADY_INITIALIZED, MUTEX_BAD, MUTEX_NOT_LOCKED,
 };
	/**
	 * Needs one text per CKR_types entry in the same order, since errorMessage walks both arrays
	 * with one index bounded by this array's length. A missing or extra text shifts every message
	 * after it, and a CKR_types shorter than this array would throw ArrayIndexOutOfBoundsException
	 * for an unmatched code. Unlike CKR_types, this array is package-private.
	 */
	static final String[] CKR_names = {
	// OK
	"Function has completed successfully",
	// CANCEL
	"Function should be canceled",
	// HOST_MEMORY
	"Not enough memory on host",
	// SLOT_ID_INVALID
	"Slot ID is invalid",
	// GENERAL_ERROR
	"Unrecoverable error",
	// FUNCTION_FAILED
	"The requested function could not be performed",
	// ARGUMENTS_BAD
	"Supplied arguments not appropriate",
	// NO_EVENT
	"No new events available",
	// NEED_TO_CREATE_THREADS
	"Native thread support required",
	// CANT_LOCK
	"Locking not available",
	// ATTRIBUTE_READ_ONLY
	"Attribute is read-only",
	// ATTRIBUTE_SENSITIVE
	"Attribute is sensitive and cannot be revealed",
	// ATTRIBUTE_TYPE_INVALID
	"Attribute type is invalid",
	// ATTRIBUTE_VALUE_INVALID
	"Attribute value is invalid",
	// DATA_INVALID
	"Data is invalid",
	// DATA_LEN_RANGE
	"Invalid data length",
	// DEVICE_ERROR
	"Device error",
	// DEVICE_MEMORY
	"Not enough memory on device",
	// DEVICE_REMOVED
	"Device has been removed",
	// ENCRYPTED_DATA_INVALID
	"Encrypted data is invalid",
	// ENCRYPTED_DATA_LEN_RANGE
	"Encrypted data length is out of range",
	// FUNCTION_CANCELED
	"Function has been canceled",
	// FUNCTION_NOT_PARALLEL
	"No function is executing in parallel",
	// FUNCTION_NOT_SUPPORTED
	"The requested function is not supported",
	// KEY_HANDLE_INVALID
	"Key handle is invalid",
	// KEY_SIZE_RANGE
	"Key size is out of range",
	// KEY_TYPE_INCONSISTENT
	"Key type is inconsistent with mechanism",
	// KEY_NOT_NEEDED
	"Key not needed, extraneous key supplied",
	// KEY_CHANGED
	"Key has been changed",
	// KEY_NEEDED
	"Key needed, no key supplied",
	// KEY_INDIGESTIBLE
	"The value of the specified key cannot be digested",
	// KEY_FUNCTION_NOT_PERMITTED
	"Function not permitted for this key",
	// KEY_NOT_WRAPPABLE
	"Key cannot be wrapped",
	// KEY_UNEXTRACTABLE
	"Key is unextractable",
	// MECHANISM_INVALID
	"Mechanism invalid",
	// MECHANISM_PARAM_INVALID
	"Mechanism parameter is invalid",
	// OBJECT_HANDLE_INVALID
	"Object handle is invalid",
	// OPERATION_ACTIVE
	"Another operation is already active",
	// OPERATION_NOT_INITIALIZED
	"Operation has not been initialized",
	// PIN_INCORRECT
	"Pin is incorrect",
	// PIN_INVALID
	"New PIN cotains invalid characters",
	// PIN_LEN_RANGE
	"New PIN length is out of range",
	// PIN_EXPIRED
	"Pin has expired",
	// PIN_LOCKED
	"Pin is locked",
	// SESSION_CLOSED
	"Session has been closed",
	// SESSION_COUNT
	"Session limits have been reached",
	// SESSION_HANDLE_INVALID
	"Session handle is invalid",
	// SESSION_PARALLEL_NOT_SUPPORTED
	"Parallel execution is not supported",
	// SESSION_READ_ONLY
	"Session is read-only",
	// SESSION_EXISTS 
	"A session with the token is already open",
	// SESSION_READ_ONLY_EXISTS
	"A read-only session already exists and the SO cannot be logged in",
	// SESSION_READ_WRITE_SO_EXISTS
	"A read/write SO session already exists and the SO cannot be logged in",
	// SIGNATURE_INVALID
	"Signature is invalid",
	// SIGNATURE_LEN_RANGE
	"Signature length is out of range",
	// TEMPLATE_INCOMPLETE
	"Template is incomplete",
	// TEMPLATE_INCONSISTENT
	"Template is inconsistent",
	// TOKEN_NOT_PRESENT
	"Slot does not contain a token",
	// TOKEN_NOT_RECOGNIZED
	"The token was not recognized",
	// TOKEN_WRITE_PROTECTED
	"Token is write-protected",
	// UNWRAPPING_KEY_HANDLE_INVALID
	"Unwrapping key handle is invalid",
	// UNWRAPPING_KEY_SIZE_RANGE
	"Unwrapping key size is out of range",
	// UNWRAPPING_KEY_TYPE_INCONSISTENT
	"Unwrapping key is inconsistent with mechanism",
	// USER_ALREADY_LOGGED_IN
	"A user is already logged in",
	// USER_NOT_LOGGED_IN
	"A user is not logged in",
	// USER_PIN_NOT_INITIALIZED
	"The user's PIN has not been initialized",
	// USER_TYPE_INVALID
	"User type is invalid",
	// USER_ANOTHER_ALREADY_LOGGED_IN
	"Another user is already logged in",
	// USER_TOO_MANY_TYPES
	"Too many users logged in",
	// WRAPPED_KEY_INVALID
	"Wrapped key is invalid",
	// WRAPPED_KEY_LEN_RANGE
	"Wrapped key length is out of range",
	// WRAPPING_KEY_HANDLE_INVALID
	"Wrapping key handle is invalid",
	// WRAPPING_KEY_SIZE_RANGE
	"Wrapping key size is invalid",
	// WRAPPING_KEY_TYPE_INCONSISTENT
	"Wrapping key type is inconsistent with mechanism",
	// RANDOM_SEED_NOT_SUPPORTED
	"Random number generator does not accept seeding",
	// RANDOM_NO_RNG
	"The token does not have a random number generator",
	// DOMAIN_PARAMS_INVALID
	"Invalid or unsupported domain parameters",
	// BUFFER_TOO_SMALL
	"Buffer too small",
	// SAVED_STATE_INVALID
	"The saved operations state is invalid and cannot be restored",
	// INFORMATION_SENSITIVE
	"The requested information is sensitive and cannot be revealed",
	// STATE_UNSAVEABLE
	"The operations state cannot be saved",
	// CRYPTOKI_NOT_INITIALIZED
	"Cryptoki is not yet initialized",
	// CRYPTOKI_ALREADY_INITIALIZED
	"Cryptoki is already initialized",
	// MUTEX_BAD
	"Mutex object is bad",
	// MUTEX_NOT_LOCKED
	"Mutex is not locked",
  };
//----------------------------------------------------------------------------------------------------------------------------------

	int code;

//----------------------------------------------------------------------------------------------------------------------------------

        public PKCS11Exception(int err)
{
  // errorMessage is static, so it can run inside the super call before code is set. new
  // PKCS11Exception(PIN_LOCKED) gets the message "Pin is locked" and code 0xA4, and an undefined
  // 0x04 gets "Unknown error (0x4)".
  super(errorMessage(err));
  // Stored as given, even for undefined or vendor-defined values, so getCode returns exactly the
  // value passed in.
  code=err;
}

//----------------------------------------------------------------------------------------------------------------------------------

        public PKCS11Exception(String s)
{
  // The message is used verbatim, with no lookup.
  super(s);
  // Integer.MIN_VALUE has the same bits as VENDOR_DEFINED, so errorMessage(getCode()) on such an
  // exception answers "Vendor defined error".
  code=Integer.MIN_VALUE; // invalid, 0x80000000 not in CKR_types
}

//----------------------------------------------------------------------------------------------------------------------------------

/**
   * Return the return value (CK_RV) of the PKCS#11 call which
   * caused this exception or 0x80000000 if there is no suitable value.
   */

        public int getCode() {
          // code is package-private and not final, so classes in this package can change it after
          // construction.
          return code;
        }

//----------------------------------------------------------------------------------------------------------------------------------

/**
   * Return an error message for the given CK_RV.
   */

        static String errorMessage(int err) {
                 // The mask keeps only the top bit, so the test is true for any negative int. For
                 // 0x80000123, the AND gives 0x80000000 and the result is "Vendor defined error".
                 // This runs before the table scan because no vendor value is in the table.
                 if ((err&VENDOR_DEFINED)==VENDOR_DEFINED) {
                   return "Vendor defined error";
		 }
                 // Linear scan where the first match wins, so a duplicated code in CKR_types would
                 // always show the earlier text.
                 for (int i=0; i<CKR_names.length; i++) {
                   if (CKR_types[i]==err) {
                     // Index i picks the text at the same position in CKR_names.
                     return CKR_names[i];
                   }
		 }
        // Reached for codes with the top bit clear that are absent from the table. toHexString
        // writes lowercase digits without leading zeros, so 0x1AB gives "Unknown error (0x1ab)".
        return "Unknown error (0x"+Integer.toHexString(err)+")";
        }

//----------------------------------------------------------------------------------------------------------------------------------

}

/* end of file */

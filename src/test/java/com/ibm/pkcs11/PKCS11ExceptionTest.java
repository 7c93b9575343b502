/*
 * Checks how PKCS11Exception turns a return code into its message: named codes, code 0,
 * vendor-defined codes and unknown codes, plus the code of an exception built from text alone.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PKCS11ExceptionTest {

    @Test
    void messagesFollowTheReturnCode() {
        PKCS11Exception pinIncorrect = new PKCS11Exception(PKCS11Exception.PIN_INCORRECT);
        assertEquals(0xA0, pinIncorrect.getCode());
        assertEquals(PKCS11Exception.errorMessage(0xA0), pinIncorrect.getMessage());
        assertEquals("Function has completed successfully", new PKCS11Exception(0).getMessage());
        // Every code in the vendor range shares one message, while a code without a name shows its
        // value in hex.
        assertEquals("Vendor defined error", new PKCS11Exception(0x80000001).getMessage());
        assertEquals("Unknown error (0x4)", new PKCS11Exception(4).getMessage());
        assertEquals(Integer.MIN_VALUE, new PKCS11Exception("text").getCode());
    }

    @Test
    void everyCodeHasItsOwnMessage() {
        // No message repeats, and the table's last entry is the message of MUTEX_NOT_LOCKED.
        assertEquals(PKCS11Exception.CKR_names.length, java.util.Arrays.stream(PKCS11Exception.CKR_names).distinct().count());
        assertEquals("Unrecoverable error", PKCS11Exception.errorMessage(PKCS11Exception.GENERAL_ERROR));
        String last = PKCS11Exception.CKR_names[PKCS11Exception.CKR_names.length - 1];
        assertEquals(last, PKCS11Exception.errorMessage(PKCS11Exception.MUTEX_NOT_LOCKED));
    }
}

/*
 * Holds one mechanism's key size range and capability flags word, fixed at construction, and
 * renders them as text. toString joins both sizes with flagsToString("|"), which passes the flags
 * word and this class's flagList and flagNames tables to PKCS11.flagsToString.
 */
package com.ibm.pkcs11;

public class PKCS11MechanismInfo {

    // flags

    public static final int HW = 0x00000001;

    /**
     * Each capability constant is a distinct single bit, so a flags word combines them with OR and
     * is tested with AND, e.g. (flags & SIGN) != 0.
     */
    public static final int ENCRYPT = 0x00000100;
    public static final int DECRYPT = 0x00000200;
    public static final int DIGEST = 0x00000400;
    public static final int SIGN = 0x00000800;
    public static final int SIGN_RECOVER = 0x00001000;
    public static final int VERIFY = 0x00002000;
    public static final int VERIFY_RECOVER = 0x00004000;
    public static final int GENERATE = 0x00008000;
    public static final int GENERATE_KEY_PAIR = 0x00010000;
    public static final int WRAP = 0x00020000;
    public static final int UNWRAP = 0x00040000;
    public static final int DERIVE = 0x00080000;
    /**
     * This value occupies the sign bit, so the int constant is negative.
     */
    public static final int EXTENSION = 0x80000000;

    static final int[] flagList = {
    };

    static final String[] flagNames = {
        "",
        "ENCRYPT",
        "DECRYPT",
        "DIGEST",
        "SIGN",
        "SIGN_RECOVER",
        "VERIFY",
        "VERIFY_RECOVER",
        "GENERATE",
        "GENERATE_KEY_PAIR",
        "WRAP",
        "UNWRAP",
        "DERIVE",
        "EXTENSION",
    };

    private int minKeySize;
    private int maxKeySize;
    private int flags;
    
    /**
     * Values are stored as given, with no range check.
     */
    public PKCS11MechanismInfo(int minKeySize, int maxKeySize, int flags) {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }
    
    public int minKeySize() {
        return minKeySize;
    }
    
    public int maxKeySize() {
        return maxKeySize;
    }
    
    public int flags() {
        return flags;
    }
    
    public String toString() {
        return "minKeySize=" + minKeySize + ", maxKeySize=" + maxKeySize + ", flags=" + flagsToString("|");
    }
    
    public String flagsToString(String glue) {
        return PKCS11.flagsToString(flags, flagList, flagNames, glue);
    }
}

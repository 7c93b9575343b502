// Plain stand-in for the JEFF tools, not the real thing: the file version and the byte order flags of a JEFF file.
package com.silicomp.classtools.jeff;

public class JEFF {

    public static int VM_ORDER_INT_BIG = 1, VM_ORDER_FLOAT_BIG = 2, VM_ORDER_INT_64_INV = 4, VM_ORDER_FLOAT_64_INV = 8;

    /** The file version as one number: major in the high byte, minor in the low byte. */
    public static int makeFileVersion(int major, int minor) {
        return (major & 0xff) << 8 | (minor & 0xff);
    }
}

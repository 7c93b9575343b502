// Plain stand-in for the JEFF tools, not the real thing: the classes and binary files gathered for one JEFF file.
package com.silicomp.classtools;

import java.util.Vector;

public class ClassContext {

    /** Classes read by ClassFileLoader: names (String, with '/') and class files (byte[]) at the same index. */
    public final Vector classNames = new Vector(), classFiles = new Vector();

    private final Vector attributes = new Vector();

    /** The binary files (STIPBinaryFile) that go into the JEFF file beside the classes. */
    public Vector getAttributes() {
        return attributes;
    }
}

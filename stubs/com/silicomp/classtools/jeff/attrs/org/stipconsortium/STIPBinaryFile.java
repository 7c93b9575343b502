// Plain stand-in for the JEFF tools, not the real thing: a named binary file stored in a JEFF file.
package com.silicomp.classtools.jeff.attrs.org.stipconsortium;

public class STIPBinaryFile {

    public final String name;
    public final byte[] data;

    public STIPBinaryFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}

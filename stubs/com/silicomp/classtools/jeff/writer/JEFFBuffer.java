// Plain stand-in for the JEFF tools, not the real thing: the bytes of one JEFF file and its byte order flags.
package com.silicomp.classtools.jeff.writer;

import java.io.ByteArrayOutputStream;

public class JEFFBuffer {

    final int flags;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    JEFFBuffer(int flags) {
        this.flags = flags;
    }

    /** A new, empty buffer for a JEFF file with these JEFF.VM_ORDER_* flags. */
    public static JEFFBuffer getDefault(int flags) {
        return new JEFFBuffer(flags);
    }

    public long length() {
        return out.size();
    }

    public void readByteArray(long position, byte[] b, int offset, int length) {
        System.arraycopy(out.toByteArray(), (int)position, b, offset, length);
    }
}

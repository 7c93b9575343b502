// Plain stand-in for the JEFF tools, not the real thing: reads a class file and its name into a ClassContext.
package com.silicomp.classtools.jdk;

import com.silicomp.classtools.ClassContext;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ClassFileLoader {

    public ClassFileLoader(boolean ignored) {
    }

    /** Reads one class file to its end and adds it to the context under its this_class name. */
    public void readClass(ClassContext context, DataInputStream in) throws IOException {
        byte[] file = in.readAllBytes();
        DataInputStream cf = new DataInputStream(new ByteArrayInputStream(file));
        if (cf.readInt() != 0xCAFEBABE)
            throw new IOException("Not a class file");
        cf.readInt(); // minor, major version
        int count = cf.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classNameIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = cf.readUnsignedByte();
            switch (tag) {
                case 1: utf8[i] = cf.readUTF(); break;
                case 7: classNameIndex[i] = cf.readUnsignedShort(); break;
                case 8: case 16: case 19: case 20: cf.skipBytes(2); break;
                case 15: cf.skipBytes(3); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: cf.skipBytes(4); break;
                case 5: case 6: cf.skipBytes(8); i++; break; // takes two entries
                default: throw new IOException("Bad constant pool tag " + tag);
            }
        }
        cf.readUnsignedShort(); // access flags
        String name = utf8[classNameIndex[cf.readUnsignedShort()]];
        if (name == null)
            throw new IOException("Bad this_class entry");
        context.classNames.addElement(name);
        context.classFiles.addElement(file);
    }
}

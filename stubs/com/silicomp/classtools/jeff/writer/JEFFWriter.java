// Plain stand-in for the JEFF tools, not the real thing: writes a ClassContext as a simple JEFF-like file.
package com.silicomp.classtools.jeff.writer;

import com.silicomp.classtools.ClassContext;
import com.silicomp.classtools.jeff.attrs.org.stipconsortium.STIPBinaryFile;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Layout (numbers big-endian): "JEFF", format version 1 0, flags (1 byte), file version (major, minor),
 * class count (4 bytes), per class its name (2-byte length + modified UTF-8), 4-byte length + class file,
 * then binary file count, per binary file its name and 4-byte length + bytes.
 */
public class JEFFWriter {

    /** Options, signatory and the last flag are not used by this stand-in. */
    public static void write(ClassContext context, Hashtable options, JEFFBuffer buffer, int fileVersion,
            JEFFSignatory signatory, boolean flag) throws IOException {
        buffer.out.reset();
        DataOutputStream out = new DataOutputStream(buffer.out);
        out.writeBytes("JEFF");
        out.write(new byte[] { 1, 0, (byte)buffer.flags, (byte)(fileVersion >> 8), (byte)fileVersion });
        out.writeInt(context.classNames.size());
        for (int i = 0; i < context.classNames.size(); i++)
            writeEntry(out, (String)context.classNames.elementAt(i), (byte[])context.classFiles.elementAt(i));
        Vector files = context.getAttributes();
        out.writeInt(files.size());
        for (int i = 0; i < files.size(); i++)
            writeEntry(out, ((STIPBinaryFile)files.elementAt(i)).name, ((STIPBinaryFile)files.elementAt(i)).data);
        out.flush();
    }

    private static void writeEntry(DataOutputStream out, String name, byte[] data) throws IOException {
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
    }
}

// Stand-in for the JCOP CAP tools, not the real thing: reads a CAP file (ZIP), adds a DAP block, writes it back.
package com.ibm.jc;

import java.io.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The DAP block of a security domain goes to META-INF/[AID in hex].dap as E2 { 4F AID, C3 signature },
 * its certificate (when given) to META-INF/[AID in hex].cer.
 */
public class CapFile {

    /** The components of the load file data block, in load order (Descriptor and Debug left out). */
    static final String[] COMPONENTS = { "Header", "Directory", "Import", "Applet", "Class", "Method",
        "StaticField", "Export", "ConstantPool", "RefLocation" };

    /** The load file data block: the components present, in the order above. */
    public byte[] code;

    private final String fileName;
    private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();

    public CapFile(String fileName, String ignored) throws IOException {
        this.fileName = fileName;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(fileName))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                entries.put(e.getName(), in.readAllBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String component : COMPONENTS)
            for (Map.Entry<String, byte[]> e : entries.entrySet())
                if (e.getKey().equals(component + ".cap") || e.getKey().endsWith("/" + component + ".cap"))
                    out.write(e.getValue());
        if (out.size() == 0)
            throw new IOException("No CAP components in " + fileName);
        code = out.toByteArray();
    }

    public byte[] getLoadFileDataHash() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(code);
    }

    /** Drops the earlier signatures: every META-INF entry but the manifest. */
    public void clearMetaInf() {
        entries.keySet().removeIf(name -> name.toUpperCase().startsWith("META-INF/")
            && !name.equalsIgnoreCase("META-INF/MANIFEST.MF") && !name.endsWith("/"));
    }

    public static Object makePublicCert(byte[] certDer) throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certDer));
    }

    /** Adds the DAP block (same form for both algorithms) and the certificate, then writes the CAP file. */
    public void appendDapBlock(byte[] aid, byte[] signature, String ignored, int dapAlgorithm, Object publicCert)
            throws IOException, CertificateException {
        StringBuilder hex = new StringBuilder();
        for (byte b : aid)
            hex.append(String.format("%02X", b & 0xff));
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(tlv(0x4F, aid));
        value.write(tlv(0xC3, signature));
        entries.put("META-INF/" + hex + ".dap", tlv(0xE2, value.toByteArray()));
        if (publicCert != null)
            entries.put("META-INF/" + hex + ".cer", ((X509Certificate)publicCert).getEncoded());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    /** Tag, BER length, value. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n > 0xff)
            out.write(new byte[] { (byte)0x82, (byte)(n >> 8), (byte)n }, 0, 3);
        else if (n > 0x7f)
            out.write(new byte[] { (byte)0x81, (byte)n }, 0, 2);
        else
            out.write(n);
        out.write(value, 0, n);
        return out.toByteArray();
    }
}

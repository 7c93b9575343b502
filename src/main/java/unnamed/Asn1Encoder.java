package unnamed;

import com.ibm.km.sslite.CL3;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/**
 * PEM and Base64 armour, X.500 names as text, and the signed structures built from a key entry:
 * certificates, PKCS#10 requests and SPKAC; also reads requests and certificate-only PKCS#7.
 */
public class Asn1Encoder {

	/** Short names of the attributes the subject form uses (setting x500.fields). */
	private static final String[] NAMES = { "2.5.4.3", "CN", "2.5.4.11", "OU", "2.5.4.10", "O", "2.5.4.7", "L",
			"2.5.4.8", "ST", "2.5.4.6", "C", "1.2.840.113549.1.9.1", "EMAIL" };

	public static String base64Encode(byte[] der) {
		return Base64.getEncoder().encodeToString(der);
	}

	public static String pemEncode(byte[] der, String label) {
		return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + label + "-----\n";
	}

	/** Decodes the first PEM block at or after from; end[0] = offset after it. Null if none. */
	public static byte[] decodeBlock(byte[] src, int from, int[] end) {
		String s = new String(src, java.nio.charset.StandardCharsets.ISO_8859_1);
		int b = s.indexOf("-----BEGIN", from), e;
		if (b < 0 || (b = s.indexOf('\n', b)) < 0 || (e = s.indexOf("-----END", b)) < 0) {
			return null;
		}
		int n = s.indexOf('\n', e);
		end[0] = n < 0 ? s.length() : n + 1;
		return Base64.getMimeDecoder().decode(s.substring(b + 1, e));
	}

	/** Text such as CN="name", O="org" (RFC 1779, most specific first) to a DER Name. */
	public static byte[] encodeSubject(String dn) {
		return new X500Principal(dn, Collections.singletonMap("EMAIL", NAMES[12])).getEncoded();
	}

	/** The Name (or single RDN, or element wrapping one) at start as text, most specific first. */
	public static String decodeName(byte[] der, int start) {
		StringBuffer sb = new StringBuffer();
		int[] end = new int[1];
		int p = Certificate2.readLength(der, start, end), q = end[0];
		if (der[start] == 0x30 && p < q && der[p] == 6) {
			String oid = Extension.oidToString(null, der, p), name = oid;
			for (int i = 0; i < NAMES.length; i += 2) {
				if (NAMES[i].equals(oid)) {
					name = NAMES[i + 1];
				}
			}
			Certificate2.readLength(der, p, end);
			return name + "=" + Certificate2.formatValue(0, null, der, end[0], end);
		}
		while (p < q) {
			Certificate2.readLength(der, p, end);
			int next = end[0];
			String s = decodeName(der, p);
			sb.insert(0, sb.length() == 0 || s.length() == 0 ? s : s + ", ");
			p = next;
		}
		return sb.toString();
	}

	/**
	 * Builds and signs an X.509 v3 certificate for subjectKey's public key; issuer null = self-signed
	 * with subjectKey's own key. extensions: encoded Extension elements, one after the other.
	 */
	public static Certificate2 createCertificate(Certificate2 subjectKey, Certificate2 issuer, byte[] subjectName, Object unused,
			Date[] validity, byte[] extensions, Object unused2) {
		byte[] serial = new byte[8];
		CL3.fillRandom(null, serial, 0, 8);
		serial[0] = (byte)(serial[0] & 0x3F | 0x40); // positive, and no leading zero byte (DER)
		byte[] spki = subjectKey.getPublicKeyBytes();
		byte[] out = new byte[2048 + subjectName.length * 2 + spki.length + (extensions == null ? 0 : extensions.length)];
		DerParser[] s = DerParser.createArray(10);
		s[1].data = serial;
		s[1].length = 8;
		s[4].data = issuer == null ? subjectName : issuer.encoded;
		s[4].offset = issuer == null ? 0 : issuer.subjectStart;
		s[4].length = issuer == null ? subjectName.length : issuer.subjectLength;
		s[7].data = subjectName;
		s[7].length = subjectName.length;
		s[8].data = spki;
		s[8].length = spki.length;
		s[9].data = extensions;
		s[9].length = extensions == null ? 0 : extensions.length;
		s[5].data = s[6].data = out;
		s[6].length = out.length - (s[6].offset = Certificate2.writeTime(validity[1], 0, out, out.length));
		s[5].length = s[6].offset - (s[5].offset = Certificate2.writeTime(validity[0], 0, out, s[6].offset));
		int end = s[5].offset;
		int start = DerParser.encodeTemplate("30(A0(02(02))02[1]30(06[2&o]05?[3])30[4+]30(X[5+]X[6+])30[7+]30[8+]A3?[9](30[9]))",
				out, end, sign(issuer == null ? subjectKey : issuer, s));
		return new Certificate2(signed(issuer == null ? subjectKey : issuer, out, start, end, s), (String)null);
	}

	/** PKCS#10 request for subject, signed with the key pair of key. */
	public static byte[] encodePkcs10(Certificate2 key, byte[] subject, Object unused) {
		return signedFields(key, "30(02(00)30[1+]30[2+]A0())", subject, key.getPublicKeyBytes());
	}

	/** Netscape SignedPublicKeyAndChallenge for key's public key and challenge. */
	public static byte[] encodeSpkac(Certificate2 key, byte[] challenge) {
		return signedFields(key, "30(30[1+]16[2])", key.getPublicKeyBytes(), challenge);
	}

	// Encodes template with first and second in slots 1 and 2, signed with the key pair of key.
	private static byte[] signedFields(Certificate2 key, String template, byte[] first, byte[] second) {
		byte[] out = new byte[1024 + first.length + second.length];
		DerParser[] s = DerParser.createArray(10);
		s[1].data = first;
		s[1].length = first.length;
		s[2].data = second;
		s[2].length = second.length;
		int start = DerParser.encodeTemplate(template, out, -1, sign(key, s));
		return signed(key, out, start, out.length, s);
	}

	// Sets slots 2 and 3 to the signature algorithm of signer: SHA-1 with RSA (NULL parameters) or DSA.
	private static DerParser[] sign(Certificate2 signer, DerParser[] s) {
		s[2].value = signer.keyKind == 1 ? "1.2.840.113549.1.1.5" : "1.2.840.10040.4.3";
		s[3].data = signer.keyKind == 1 ? new byte[0] : null;
		return s;
	}

	// Signs out[start..end) with signer and returns SEQUENCE { that, algorithm, BIT STRING signature }.
	private static byte[] signed(Certificate2 signer, byte[] out, int start, int end, DerParser[] s) {
		byte[] sig = signer.sign(out, start, end - start, Certificate2.HASH_SHA1);
		s[0].data = out;
		s[0].offset = start;
		s[0].length = end - start;
		System.arraycopy(sig, 0, s[1].data = new byte[sig.length + 1], 1, sig.length);
		s[1].offset = 0;
		s[1].length = sig.length + 1;
		byte[] r = new byte[end - start + sig.length + 64];
		int p = DerParser.encodeTemplate("30(30[0+]30(06[2&o]05?[3])03[1])", r, -1, s);
		byte[] der = new byte[r.length - p];
		System.arraycopy(r, p, der, 0, der.length);
		return der;
	}

	/**
	 * Reads a PKCS#10 request (DER, or PEM as text or bytes) and checks its signature (code 3 if bad,
	 * 2 if unreadable). Returns { subject Name bytes or null if empty, Certificate2 of its key }.
	 */
	public static Object[] parseRequest(Object pkcs10) {
		DerParser[] s = DerParser.createArray(4);
		Certificate2 holder;
		byte[] der;
		int type;
		try {
			der = pkcs10 instanceof String ? DerParser.toBytes((String)pkcs10) : (byte[])pkcs10;
			der = der[0] == 0x30 ? der : decodeBlock(der, 0, new int[1]);
			DerParser.parse("30(30[0+](02()30[1+]30[2+])30()03[3])", der, 0, -1, s);
			holder = new Certificate2(Arrays.copyOfRange(der, s[2].offset, s[2].offset + s[2].length), (String)null);
			type = Certificate2.getAlgorithmType(der, s[0].offset + s[0].length, new int[1]);
		} catch (RuntimeException e) {
			throw new StoreException(2);
		}
		if (!holder.verify(der, s[0].offset, s[0].length, type == 4 ? Certificate2.HASH_MD5 : type == 2 ? Certificate2.HASH_MD2
				: Certificate2.HASH_SHA1, der, s[3].offset + 1, s[3].length - 1)) {
			throw new StoreException(3);
		}
		return new Object[] { s[1].length > 2 ? Arrays.copyOfRange(der, s[1].offset, s[1].offset + s[1].length) : null, holder };
	}

	/** Certificates (Certificate2) and CRLs (ParsedCertificate) of a PKCS#7 SignedData, DER or PEM; null if it is none. */
	public static Object[] parse(byte[] pkcs7) {
		DerParser[] s = DerParser.createArray(3);
		Vector v = new Vector();
		byte[] pem = pkcs7[0] == 0x30 ? null : decodeBlock(pkcs7, 0, new int[1]);
		if (pem != null) {
			pkcs7 = pem;
		}
		try {
			DerParser.parse("30(06[0&o]A0(30(02()31()30()A0?[1]A1?[2]*)))", pkcs7, 0, -1, s);
			if (!"1.2.840.113549.1.7.2".equals(s[0].value)) {
				return scan(pkcs7);
			}
			int[] end = new int[1];
			for (int k = 1; k <= 2; k++) {
				for (int p = s[k].offset, q = p + s[k].length; s[k].data != null && p < q; p = end[0]) {
					Certificate2.readLength(pkcs7, p, end);
					byte[] der = Arrays.copyOfRange(pkcs7, p, end[0]);
					v.addElement(k == 1 ? (Object)new Certificate2(der, (String)null) : new ParsedCertificate(der));
				}
			}
		} catch (RuntimeException e) {
			return scan(pkcs7);
		}
		return v.toArray();
	}

	/** Certificates and CRLs stored anywhere in other data, such as the Windows registry file. */
	static Object[] scan(byte[] data) {
		Vector v = new Vector();
		int[] end = new int[1];
		for (int p = 0; p + 4 < data.length; p++) {
			if (data[p] != 0x30 || data[p + 1] != (byte)0x82)
				continue;
			Certificate2.readLength(data, p, end);
			if (end[0] > data.length)
				continue;
			byte[] der = Arrays.copyOfRange(data, p, end[0]);
			try {
				v.addElement(new Certificate2(der, (String)null));
			} catch (RuntimeException e) {
				try {
					v.addElement(new ParsedCertificate(der));
				} catch (RuntimeException e2) {
					continue;
				}
			}
			p = end[0] - 1;
		}
		return v.isEmpty() ? null : v.toArray();
	}
}

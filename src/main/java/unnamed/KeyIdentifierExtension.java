/*
 * Builds subject and authority key identifier extensions; parse accepts any content. One
 * constructor wraps a key-derived or given identifier as an OCTET STRING for setExtension. The
 * other reuses the first to encode the identifier inside the authority form.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

public class KeyIdentifierExtension extends Extension {

	public boolean parse(int[] pos) {
		return true;
	}

	public KeyIdentifierExtension() {
	}

	public boolean equals(Object o) {
		return o != null
				&& (o instanceof KeyIdentifierExtension)
				&& super.equals(o);
	}

	public KeyIdentifierExtension(String oid, Object publicKey) {
		byte[] bla;
		int a;
		if (publicKey instanceof Certificate2) {
			byte[] keyBytes = ((Certificate2)publicKey).getPublicKeyBytes();
			int[] q = new int[2];
			DerParser.parseSequence(keyBytes, 0, keyBytes.length, q);
			// Hashing starts one byte past q[0], as set by parseSequence, and runs to the end of
			// the key bytes.
			int c = 1 + q[0];
			CL3.sha1(null, keyBytes, c, keyBytes.length - c, (bla = new byte[20]), 0);
			// OCTET STRING of 8 bytes taken from the digest end, top four bits set to 0100
			bla[12] = (byte)((bla[12] & 15) | 64);
			// bla[10] and bla[11] become the OCTET STRING tag and length, so setExtension gets bla
			// from index 10, ten bytes in all.
			bla[11] = 8;
			a = 10;
			bla[10] = 4;
		} else {
			byte[] keyId = (byte[])publicKey;
			int length;
			// Longer identifiers are refused because the length must fit in the single byte
			// bla[1].
			if ((length = keyId.length) > 127) {
				throw new IllegalArgumentException("Too big");
			}
			System.arraycopy(keyId, 0, (bla = new byte[length + 2]), 2, length);
			bla[1] = (byte)length;
			a = 0;
			bla[0] = 4;
		}
		this.setExtension(oid == null ? "2.5.29.14" : oid, false, bla, a, false);
	}

	/*
       -- authorityKeyIdentifier OID ::= { id-ce 35 }
       -- KeyIdentifier ::= OCTET STRING
       
       AuthorityKeyIdentifier ::= SEQUENCE {
              keyIdentifier             [0] KeyIdentifier           OPTIONAL,
              authorityCertIssuer       [1] GeneralNames            OPTIONAL,
              authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  }
	*/
	public KeyIdentifierExtension(Object keyIdentifier, byte[] authorityCertIssuer, byte[] authorityCertSerialNumber) {
		DerParser[] parsers = new DerParser[] {
			new DerParser(new byte[40 + (authorityCertIssuer == null ? 0 : authorityCertIssuer.length)
					+ (authorityCertSerialNumber == null ? 0 : authorityCertSerialNumber.length)]),
			(keyIdentifier == null ? null : new DerParser(new KeyIdentifierExtension("2.5.29.35", keyIdentifier).getContent())),
			(authorityCertIssuer == null ? null : new DerParser(authorityCertIssuer)),
			(authorityCertSerialNumber == null ? null : new DerParser(authorityCertSerialNumber))
		};
		// Absent parts are null parsers, so their optional fields are left out; the encoding runs
		// from the returned offset to the end of the buffer.
		parsers[0].length -= (parsers[0].offset = DerParser.encodeTemplate("30(80?[1+]A1?[2+]82?[3])", parsers[0].data, -1, parsers));
		this.setExtension("2.5.29.35", false, parsers[0].data, parsers[0].offset, false);
	}
}

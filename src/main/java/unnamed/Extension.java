/*
 * Holds one encoded extension as a byte array plus offsets: valueStart marks the whole encoding,
 * oidStart the OID, and contentStart to end the payload. Subclasses override parse to fill their
 * own fields. setExtension builds a new encoding and sets every offset, which getOid, getContent,
 * getValue and equals then read.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

public class Extension {

	public Object certificate;
	public byte[] encoded;
	public int valueStart;
	public int oidStart, contentStart, end;
	public boolean critical;
	public String oidString;

	/**
	 * Two extensions are equal when their bytes from valueStart to end match, so the OID, the
	 * critical flag and the value all count.
	 */
	public boolean equals(Object other) {
		Extension ep;
		int len;
		return other != null
				&& (other instanceof Extension)
				&& ((len = (end - valueStart)) == (ep = (Extension)other).end - ep.valueStart
						&& CL3.regionMatches(this.encoded, this.valueStart, ep.encoded, ep.valueStart, len));
	}

	public String getOid() {
		// The dotted form is computed once and cached; setExtension fills the cache directly.
		if (this.oidString == null) {
			this.oidString = oidToString(null, this.encoded, this.oidStart);
		}
		return this.oidString;
	}

	public byte[] getContent() {
		byte[] bla = new byte[this.end - this.contentStart];
		System.arraycopy(this.encoded, this.contentStart, bla, 0, this.end - this.contentStart);
		return bla;
	}

	public byte[] getValue() {
		byte[] bla = new byte[this.end - this.valueStart];
		System.arraycopy(this.encoded, this.valueStart, bla, 0, bla.length);
		return bla;
	}

	public boolean parse(int[] pos) {
		return true;
	}

	/**
	 * Formats the DER encoded object identifier at pos in dotted form.
	 * If sb is given the text is appended to it and null is returned.
	 */
	public static String oidToString(StringBuffer sb, byte[] der, int pos) {
		StringBuffer buf = sb == null ? new StringBuffer(64) : sb;
		pos += 2;
		int start = pos;
		int q = start + der[start - 1];
		buf.append((der[start] & 255) / 40);
		do {
			buf.append('.');
			int c;
			if (pos != start) {
				c = 0;
				do {
					// Later arcs are base 128 with seven bits per byte; a set high bit means
					// another byte follows.
					c = (c << 7) | ((der[pos++]) & 127);
				} while (der[pos-1] < 0 && pos < q);
			} else {
				c = (der[pos++] & 255) % 40;
			}
			buf.append(c);
		} while (pos < q);
		return sb == null ? buf.toString() : null;
	}

	/**
	 * Encodes SEQUENCE { OID, optional critical BOOLEAN, OCTET STRING }. wrapInSequence wraps
	 * the value in a SEQUENCE inside the OCTET STRING.
	 */
	public void setExtension(String oid, boolean critical, byte[] valueBytes, int start, boolean wrapInSequence) {
		int[] bla = new int[2];
		DerParser[] parsers = DerParser.createArray(3);
		parsers[0].value = oid;
		if (critical) {
			parsers[1].value = Boolean.TRUE;
		} else {
			parsers[1].value = null;
		}
		parsers[2].data = valueBytes;
		parsers[2].offset = start;
		parsers[2].length = valueBytes.length - start;
		byte[] out = new byte[64 + parsers[2].length];
		start = DerParser.encodeTemplate(
					 wrapInSequence ?
					 "30(06[0&o]01?[1&b]04(30[2]))" : "30(06[0&o]01?[1&b]04[2])",
					 out, out.length, parsers);
		DerParser.parseSequence(out, start, out.length, bla);
		this.oidString = oid;
		this.critical = critical;
		this.encoded = out;
		this.valueStart = start;
		this.oidStart = bla[0];
		// encodeTemplate fills the buffer from its tail, so the value bytes are the last
		// parsers[2].length bytes of out.
		this.contentStart = out.length - parsers[2].length;
		this.end = out.length; 
	}
}

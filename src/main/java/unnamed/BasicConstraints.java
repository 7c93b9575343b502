/*
 * Reads and writes the X.509 basic constraints extension. parse decodes an optional CA flag and
 * path length from the extension content into the public fields. The three-argument constructor
 * encodes the same fields and hands them to setExtension under OID 2.5.29.19.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

public class BasicConstraints extends Extension {

	public boolean ca;
	public int pathLength;

	public boolean parse(int[] retEnd) {
		int limit;
		// readLength gives the content start and sets retEnd[0] to its limit; a limit past end or
		// past the array fails the parse.
		int c = Certificate2.readLength(this.encoded, this.contentStart, retEnd);
		limit = retEnd[0];
		if (limit > this.end || limit > this.encoded.length) {
			return false;
		}
		// parse BasicConstraints: optional BOOLEAN (1), then optional INTEGER (2)
		if (c < limit && this.encoded[c] == 1) {
			if (c + 2 >= limit || this.encoded[c+1] < 1 || c + 2 + this.encoded[c+1] > limit) {
				return false;
			}
			this.ca = (this.encoded[c + 2] != 0);
			c += (2 + this.encoded[c+1]);
		}
		if (c < limit) {
			if (this.encoded[c] != 2 || c + 1 >= limit
					|| this.encoded[c+1] > 4 || this.encoded[c+1] < 0
					|| c + 2 + this.encoded[c+1] > limit) {
				return false;
			}
			if (this.encoded[c+1] > 0) {
				this.pathLength = CL3.readInt(this.encoded, c + 2, this.encoded[c+1]);
			}
		} else {
			// With no INTEGER the path length is unlimited and stored as Integer.MAX_VALUE, the
			// value for which the constructor leaves the INTEGER out.
			this.pathLength = Integer.MAX_VALUE;
		}
		return true;
	}

	public BasicConstraints() {
	}

	public BasicConstraints(boolean critical, boolean ca, int pathLength) {
		DerParser parsers[] = DerParser.createArray(2);
		byte[] buf = new byte[128];
		parsers[0].value = ca ? Boolean.TRUE : null;
		parsers[1].value = (pathLength >= 0 && pathLength != Integer.MAX_VALUE) ? new Integer(pathLength) : null;
		int end = DerParser.encodeTemplate("01?[0&b]02?[1&j]", buf, buf.length, parsers);
		this.setExtension("2.5.29.19", critical, buf, end, true);
	}
}

/*
 * Parses a SEQUENCE of entries in the extension content into private Entry records. Each record
 * keeps its names, its reason bits and the byte span it was read from.
 */
package unnamed;

public class RevokedCertsExtension extends Extension {

	private static class Entry {
		public String name;
		public Object[] otherNames;
		public Object[] issuerNames;
		public int reasonFlags;
		public byte[] data;
		public int dataStart;
		public int dataLength;
	}
	private Entry[] entries;

	public boolean parse(int[] pos) {
		byte[] bla;
		DerParser p[] = new DerParser[4];
		DerParser.parse("30(*[0])", bla = this.encoded, this.contentStart, this.end - this.contentStart, p);
		DerParser rest = p[0];
		Entry[] ee = new Entry[DerParser.countElements(bla, rest.offset, rest.length)];
		for (int j = 0; j < ee.length; j++) {
			Entry e;
			ee[j] = e = new Entry();
			e.data = bla;
			e.dataStart = rest.offset;
			e.dataLength = rest.length;
			DerParser.parse("30(A0?[1]81?[2&B]A2?[3+])*[0]", bla, rest.offset, rest.length, p);
			if (p[2] == null || p[2].value == null) {
				e.reasonFlags = 0;
			} else {
				// The top bit marks that a reason field was present, so a present value of 0 gives
				// 0x80000000, while an absent field gives 0.
				e.reasonFlags = 0x80000000 | ((Integer)p[2].value).intValue();
			}
			if (p[1] != null && p[1].data != null) {
				// -96 and -95 are the tag bytes 0xA0 and 0xA1. Any other tag, or an entry with
				// neither [0] nor [2], fails the parse and leaves entries unchanged.
				if (bla[p[1].offset] == -96) {
					e.otherNames = SubjectAltNames.parseEntries(bla, p[1].offset, p[1].offset + p[1].length, pos);
				} else if (bla[p[1].offset] == -95) {
					e.name = Asn1Encoder.decodeName(bla, p[1].offset);
				} else {
					return false;
				}
			} else if (p[3] != null && p[3].data != null) {
				e.issuerNames = SubjectAltNames.parseEntries(bla, p[3].offset, p[3].offset + p[3].length, pos);
			} else {
				return false;
			}
		}
		this.entries = ee;
		return true;
	}
}

/*
 * Decodes GeneralNames into a flat array of alternating type and value, used for both subject and
 * issuer alternative names. parseEntries walks each element, maps its tag to one of the shared
 * Integer constants and decodes the value. parse stores the result in entries, and getEntries
 * returns a copy.
 */
package unnamed;

public class SubjectAltNames extends Extension {

	public static final Integer OTHER_NAME = new Integer(0);
	public static final Integer EMAIL = new Integer(1);
	public static final Integer DNS_NAME = new Integer(2);
	public static final Integer DIRECTORY_NAME = new Integer(4);
	public static final Integer URI_NAME = new Integer(6);
	public static final Integer IP_NAME = new Integer(7);
	/**
	 * Indexed by tag number, with null where no constant is defined.
	 */
	public static final Integer[] TYPE_TABLE = {
		null, EMAIL, DNS_NAME,
		null, DIRECTORY_NAME,
		null, URI_NAME, IP_NAME
	};

	/**
	 * 
	 *        SubjectAltName ::= GeneralNames
     * 
     *        GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
     * 
     *        GeneralName ::= CHOICE {
     *             otherName                       [0]     OtherName,
     *             rfc822Name                      [1]     IA5String,
     *             dNSName                         [2]     IA5String,
     *             x400Address                     [3]     ORAddress,
     *             directoryName                   [4]     Name,
     *             ediPartyName                    [5]     EDIPartyName,
     *             uniformResourceIdentifier       [6]     IA5String,
     *             iPAddress                       [7]     OCTET STRING,
     *             registeredID                    [8]     OBJECT IDENTIFIER}
	 */
	public static Object[] parseEntries(byte[] der, int pos, int end, int[] unused) {
		DerParser[] parsers = new DerParser[] { new DerParser() };
		DerParser entry = parsers[0];
		DerParser.parse("X(*[0])", der, pos, end - pos, parsers);
		// Two slots per element: ret[i] holds the type and ret[i+1] the value.
		Object[] ret = new Object[DerParser.countElements(der, (pos = entry.offset), entry.length) * 2];
		for (int i = 0; i < ret.length; i += 2) {
			Object value, name;
			DerParser.parse("X[0]*", der, pos, end - pos, parsers);
			int p = entry.offset;
			int q = entry.length;
			value = null;
			name = null;
			// The tag is the full tag byte, context class 0x80 plus the number, so 129 is [1] and
			// 164, 0xA4, is the constructed [4].
			switch (entry.tag) {
				case 129: name = EMAIL; break;
				case 130: name = DNS_NAME; break;
				case 134: name = URI_NAME; break;
				case 135: {
						StringBuffer sb = new StringBuffer();
						for (int j = 0; j < q; j++) {
							if (j != 0) {
								sb.append('.');
							}
							sb.append(der[p + j] & 255);
						}
						name = IP_NAME;
						value = sb.toString();
					}
					break;
				case 164: {
						name = DIRECTORY_NAME;
						value = Asn1Encoder.decodeName(der, p);
					}
					break;
			}
			if (name == null) {
				// Callers compare types with ==, so known types must use the shared constants;
				// other tags get a new Integer and their raw decoded bytes.
				name = (entry.tag == 160) ? OTHER_NAME : new Integer(entry.tag);
				value = DerParser.decodeBytes(der, p, q);
			}
			if (value == null) {
				value = DerParser.decodeValue(4, der, p, q);
			}
			ret[i] = name;
			ret[i + 1] = value;
			// Moves pos past this element's content so the next parse starts at the following
			// element.
			pos = p +q;
		}
		return ret;
	}

	public boolean parse(int[] pos) {
		this.entries = SubjectAltNames.parseEntries(this.encoded, this.contentStart, this.end, pos);
		return true;
	}

	public Object[] getEntries() {
		return (Object[])this.entries.clone();
	}

	public Object[] entries;
}

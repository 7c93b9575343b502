/*
 * Decodes the key usage BIT STRING in the content into bits, which the details dialog tests bit by
 * bit.
 */
package unnamed;

public class KeyUsageExtension extends Extension {

	public int bits;
	
	public boolean parse(int[] pos) {
		DerParser[] m = DerParser.createArray(1);
		DerParser.parse("03[0&B]", this.encoded, this.contentStart, this.end - this.contentStart, m);
		bits = ((Integer)m[0].value).intValue();
		return true;
	}
}

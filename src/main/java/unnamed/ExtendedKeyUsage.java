/*
 * Decodes the extended key usage extension into an array of dotted OID strings: parse walks the
 * content, and getKeyPurposes hands out a copy.
 */
package unnamed;

public class ExtendedKeyUsage extends Extension {

	public String[] keyPurposes;

	public boolean parse(int[] pos) {
		int limit;
		int a = Certificate2.readLength(this.encoded, this.contentStart, pos);
		limit = pos[0];
		if (limit > this.end || limit > this.encoded.length) {
			return false;
		}
		// Starts with 32 slots and grows by 32, so a 33rd OID copies into 64 slots; the final copy
		// trims the array to count.
		this.keyPurposes = new String[32];
		int count = 0;
		while (a < limit) {
			// each entry must be an OBJECT IDENTIFIER (6)
			if (a + 1 >= limit || this.encoded[a] != 6 || this.encoded[a+1] < 1
					|| a + 2 + this.encoded[a+1] > limit) {
				return false;
			}
			if (count == this.keyPurposes.length) {
				System.arraycopy(this.keyPurposes, 0, (this.keyPurposes = new String[count + 32]), 0, count);
			}
			this.keyPurposes[count++] = Extension.oidToString(null, this.encoded, a);
			a += 2 + this.encoded[a+1];
		}
		System.arraycopy(this.keyPurposes, 0, (this.keyPurposes = new String[count]), 0, count);
		return true;
	}

	public String[] getKeyPurposes() {
		return (String[])this.keyPurposes.clone();
	}
}

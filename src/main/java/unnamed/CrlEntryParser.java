package unnamed;

import java.util.Vector;

/**
 * Parses a sequence of entries, each an object identifier followed by a tagged value.
 */
public class CrlEntryParser extends Extension {

  /** Alternating object identifiers and their decoded values. */
  private Vector values;

  public CrlEntryParser() {
    super();
    values = new Vector(1);
  }

  /**
   * Parses all entries of the sequence.
   */
  public boolean parse(int[] args) {
    // Each match overwrites this pair. Slot 0 takes the current entry and slot 1 the rest of the
    // sequence, so the loop ends once nothing is left.
    DerParser[] blocks = DerParser.createArray(2);
    // Split into the first entry and the remaining entries
    DerParser.parse("30(30[0]*[1])", encoded, contentStart, end - contentStart, blocks);
    parseValue(blocks[0]);
    while (blocks[1].length > 0) {
      // Next entry
      DerParser.parse("30[0]*[1]", blocks[1].data, blocks[1].offset, blocks[1].length, blocks);
      parseValue(blocks[0]);
    }
    return true;
  }

  /**
   * Appends exactly two elements, the identifier and then its decoded value, which keeps values
   * alternating.
   */
  private void parseValue(DerParser v) {
    int i;

    DerParser[] blocks = DerParser.createArray(2);

    DerParser.parse("06[0&o]X[1+]", v.data, v.offset, v.length, blocks);
    values.addElement(blocks[0].value);

    String value;
    // Context-specific tags 1, 2 and 6 are decoded as strings, and tag 8 as an object identifier.
    switch (blocks[1].tag) {
      case 0x81 :
      case 0x82 :
      case 0x86 :
        DerParser.parse("X[0&s]", blocks[1].data, blocks[1].offset, blocks[1].length, blocks);
        value = (String) blocks[0].value;
        break;

      case 0x88 :
        DerParser.parse("X[0&o]", blocks[1].data, blocks[1].offset, blocks[1].length, blocks);
        value = (String) blocks[0].value;
        break;

      // -- handle common but unknown but special tags here.
      case 0x87 :
        DerParser.parse("X[0]", blocks[1].data, blocks[1].offset, blocks[1].length, blocks);
        StringBuffer buffer = new StringBuffer();
        for (i = 0; i < blocks[0].length; i++) {
          if (i > 0) {
            buffer.append('.');
          }
          buffer.append(encoded[blocks[0].offset + i] & 0xff);
        }
        value = buffer.toString();
        break;

      case 0xA4 :
        value = Asn1Encoder.decodeName(blocks[1].data, blocks[1].offset);
        break;

      default :
        value = DerParser.toText(blocks[1].data, blocks[1].offset, blocks[1].length);
        break;
    }

    values.addElement(value);
  }

  public boolean equals(Object obj) {
    // Only another CrlEntryParser can compare equal; the rest of the comparison is left to
    // Extension.
    return ((obj != null) && (obj instanceof CrlEntryParser)) ? super.equals(obj) : false;
  }

}

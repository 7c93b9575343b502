/*
 * Marks a DER element inside a shared array by start and end offsets, so it can be copied, printed
 * as a name, or have a value pulled out of it.
 */
package unnamed;

public class DerCursor
{
public byte[] data;
public int start, end;

public DerCursor(byte[] data, int pos, int length)
{
  this.data = data;
  this.start = pos;
  this.end = pos+(length<0?this.data.length:length);
}
/**
 * Steps into SETs and returns the value of match number sequencePos, counting from 0, among
 * elements whose computeHash equals hash. Returns null when too few match.
 */
public String findStringByIndex(int hash, int sequencePos)
{
  int[] pos = new int[1];
  int prev;
  int i = Certificate2.readLength(data, start, pos);
  int len;
  
  len = pos[0];
  while (i<len) {
    prev = Certificate2.readLength(data, i, pos);
    if (data[i]==49) {
      // descend into the SET
      i=prev;
      continue;
    }
    i=pos[0];
    if (Certificate2.computeHash(data,prev,pos)==hash) {
      if (--sequencePos<0) return Certificate2.formatValue(0, null, data, pos[0], pos);
    }
  }
  return null;
}
public byte[] toBytes()
{
  byte[] ret;
  System.arraycopy(data, start, ret = new byte[this.end-this.start], 0, ret.length);
  return  ret;
}
public String toString()
{
  return Asn1Encoder.decodeName(data, start);
}
}

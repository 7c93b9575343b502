package unnamed;

import java.math.BigInteger;
import java.util.Vector;

/**
 * One slot of the DER template codec: a byte range (data, offset, length), the tag of the element
 * it was read from and its decoded value. The static members match or write templates:
 * two hex digits are a tag byte (or, when no '?', '[' or '(' follows, a literal byte), X any tag,
 * '?' an optional element, "( ... )" the content of a constructed element, "[n]" slot n as the
 * content, "[n+]" slot n as the whole element (on encode its first byte becomes the template tag),
 * "[n&c]" a typed value (c: o OID, b BOOLEAN, j INTEGER, B BIT STRING, s string; none: the slot's
 * type code 2 BOOLEAN, 3 OID, 4 string, 8 INTEGER), '*' the remaining elements, "*[n]" them into slot n.
 * Templates are written backwards, ending at the given end.
 */
public class DerParser {

	public byte[] data;
	public int offset, length;
	public Object value;
	public int tag;
	public int type;

	public DerParser() {
	}

	public DerParser(byte[] data) {
		this(data, 0, data.length);
	}

	public DerParser(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public DerParser(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public static DerParser[] createArray(int n) {
		DerParser[] slots = new DerParser[n];
		while (--n >= 0) {
			slots[n] = new DerParser();
		}
		return slots;
	}

	/** Certificate2.computeHash of the OID held, as content or as a whole element. */
	public int oidHash() {
		int p = this.offset, q = p + this.length, h = 0;
		if (this.length >= 2 && this.data[p] == 6 && this.data[p + 1] == this.length - 2) {
			p += 2;
		}
		while (p < q) {
			h = h * 61 + (h >>> 16) + (this.data[p++] & 0xFF);
		}
		return h;
	}

	/** Matches tpl against buf from off (len -1: the element at off); throws on a mismatch. */
	public static void parse(String tpl, byte[] buf, int off, int len, DerParser[] slots) {
		int[] end = new int[1];
		if (len < 0) {
			Certificate2.readLength(buf, off, end);
			len = end[0] - off;
		}
		decode(compile(tpl, new int[1]), buf, off, off + len, slots);
	}

	public static int encodeTemplate(String tpl, byte[] out, int end, DerParser[] slots) {
		return encode(compile(tpl, new int[1]), out, end < 0 ? out.length : end, slots);
	}

	/** res[0] = first element inside the SEQUENCE at start, res[1] = its end. */
	public static void parseSequence(byte[] buf, int start, int end, int[] res) {
		int c = Certificate2.readLength(buf, start, res);
		if (res[0] > end) {
			throw new IllegalArgumentException("DER");
		}
		res[1] = res[0];
		res[0] = c;
	}

	public static int countElements(byte[] buf, int off, int len) {
		int[] end = new int[1];
		int n = 0;
		for (int q = off + len; off < q; n++) {
			Certificate2.readLength(buf, off, end);
			off = end[0];
		}
		return n;
	}

	public static Object decodeBytes(byte[] buf, int off, int len) {
		StringBuffer sb = new StringBuffer(2 * len);
		while (--len >= 0) {
			sb.append("0123456789ABCDEF".charAt(buf[off] >> 4 & 0xF)).append("0123456789ABCDEF".charAt(buf[off++] & 0xF));
		}
		return sb.toString();
	}

	public static Object decodeValue(int type, byte[] buf, int off, int len) {
		switch (type) {
			case 2: return Boolean.valueOf(buf[off] != 0);
			case 3: return Extension.oidToString(null, buf, off - 2);
			case 8: return Integer.valueOf(new BigInteger(buf, off, len).intValue());
			case -1: return new BigInteger(buf, off, len);
			case -2: {
				int bits = 0;
				for (int i = 1; i < len && i <= 4; i++) {
					bits |= (buf[off + i] & 0xFF) << (8 * (i - 1));
				}
				return Integer.valueOf(bits);
			}
		}
		return new String(buf, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** Printable form of the element at off: text for string types, else hex of the content. */
	public static String toText(byte[] buf, int off, int len) {
		return Certificate2.formatValue(0, null, buf, off, new int[1]);
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Hex OID content to the whole OBJECT IDENTIFIER element. */
	public static byte[] encodeOid(String hex) {
		byte[] c = hexToBytes(hex);
		byte[] b = new byte[c.length + 2];
		Certificate2.writeTlv(b, b.length, 6, -1, c);
		return b;
	}

	// One compiled template item: kind 0 element, 1 literal byte, 2 remaining elements; tag -1 any;
	// mode 0 content, '+' whole element, '&' the slot's type, else a type code.
	private static class Item {
		int kind, tag = -1, slot = -1, mode;
		boolean optional;
		Vector children;
	}

	private static Vector compile(String t, int[] p) {
		Vector items = new Vector();
		while (p[0] < t.length() && t.charAt(p[0]) != ')') {
			Item item = new Item();
			items.addElement(item);
			if (t.charAt(p[0]) == '*') {
				item.kind = 2;
				p[0]++;
			} else {
				if (t.charAt(p[0]) != 'X') {
					item.tag = Integer.parseInt(t.substring(p[0], ++p[0] + 1), 16);
				}
				char c = ++p[0] < t.length() ? t.charAt(p[0]) : ')';
				if (c != '?' && c != '[' && c != '(') {
					item.kind = 1;
					continue;
				}
				if (item.optional = c == '?') {
					p[0]++;
				}
			}
			if (p[0] < t.length() && t.charAt(p[0]) == '[') {
				int q = t.indexOf(']', p[0]), s = p[0] + 1;
				while (Character.isDigit(t.charAt(s))) {
					s++;
				}
				item.slot = Integer.parseInt(t.substring(p[0] + 1, s));
				if (s < q) {
					item.mode = t.charAt(s) == '+' || s + 1 == q ? t.charAt(s) : new int[] { 2, 3, 4, 8, -2 }["bosjB".indexOf(t.charAt(s + 1))];
				}
				p[0] = q + 1;
			}
			if (p[0] < t.length() && t.charAt(p[0]) == '(') {
				p[0]++;
				item.children = compile(t, p);
				p[0]++;
			}
		}
		return items;
	}

	private static void decode(Vector items, byte[] buf, int pos, int end, DerParser[] slots) {
		int[] e = new int[1];
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item)items.elementAt(i);
			DerParser s = item.slot < 0 ? null : slots[item.slot] != null ? slots[item.slot] : (slots[item.slot] = new DerParser());
			if (item.kind == 1) {
				if (pos >= end || (buf[pos++] & 0xFF) != item.tag) {
					throw new IllegalArgumentException("DER");
				}
				continue;
			}
			int c = pos;
			e[0] = end;
			if (item.kind == 0) {
				if (pos >= end || (item.tag >= 0 && (buf[pos] & 0xFF) != item.tag)) {
					if (!item.optional) {
						throw new IllegalArgumentException("DER");
					}
					if (s != null) {
						s.data = null;
						s.value = null;
						s.offset = s.length = s.tag = 0;
					}
					continue;
				}
				c = Certificate2.readLength(buf, pos, e);
				if (e[0] > end || e[0] < c) {
					throw new IllegalArgumentException("DER");
				}
			}
			if (s != null) {
				s.data = buf;
				s.tag = item.kind == 0 ? buf[pos] & 0xFF : 0;
				s.offset = item.mode == '+' ? pos : c;
				s.length = e[0] - s.offset;
				s.value = null;
				if (item.mode != 0 && item.mode != '+') {
					int t = item.mode != '&' ? item.mode : s.type;
					if (t == 0) {
						t = s.tag & 0x1F;
						t = t == 1 ? 2 : t == 2 ? -1 : t == 3 ? -2 : t == 6 ? 3 : 4;
					}
					s.value = decodeValue(t, buf, c, e[0] - c);
				}
			}
			pos = e[0];
			if (item.children != null) {
				decode(item.children, buf, c, pos, slots);
			}
		}
	}

	private static int encode(Vector items, byte[] out, int end, DerParser[] slots) {
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = (Item)items.elementAt(i);
			DerParser s = item.slot < 0 ? null : slots[item.slot];
			int mode = item.mode;
			if (item.kind == 1) {
				out[--end] = (byte)item.tag;
			} else if (item.kind == 2 || (item.optional && item.slot >= 0
					&& (s == null || (mode != 0 && mode != '+' ? s.value == null : s.data == null)))) {
				continue;
			} else if (item.children != null) {
				int e = end;
				end = encode(item.children, out, end, slots);
				end = Certificate2.writeTlv(out, end, item.tag, e - end, null);
			} else if (mode == '+') {
				System.arraycopy(s.data, s.offset, out, end -= s.length, s.length);
				if (item.tag >= 0) {
					out[end] = (byte)item.tag;
				}
			} else if (mode != 0) {
				end = Certificate2.writeTlv(out, end, item.tag, -1, encodeValue(mode != '&' ? mode : s.type, s.value));
			} else if (s != null) {
				System.arraycopy(s.data, s.offset, out, end -= s.length, s.length);
				end = Certificate2.writeTlv(out, end, item.tag, s.length, null);
			} else {
				end = Certificate2.writeTlv(out, end, item.tag, 0, null);
			}
		}
		return end;
	}

	private static byte[] encodeValue(int type, Object v) {
		if (type == 0) {
			type = v instanceof Boolean ? 2 : v instanceof Number ? 8 : 4;
		}
		switch (type) {
			case 2: return new byte[] { (byte)(((Boolean)v).booleanValue() ? 0xFF : 0) };
			case 8: return (v instanceof BigInteger ? (BigInteger)v : BigInteger.valueOf(((Number)v).longValue())).toByteArray();
			case 3: {
				String[] arcs = ((String)v).split("\\.");
				byte[] b = new byte[5 * arcs.length];
				int p = b.length;
				for (int i = arcs.length - 1; i >= 1; i--) {
					long a = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
					b[--p] = (byte)(a & 0x7F);
					while ((a >>>= 7) > 0) {
						b[--p] = (byte)(0x80 | (a & 0x7F));
					}
				}
				byte[] r = new byte[b.length - p];
				System.arraycopy(b, p, r, 0, r.length);
				return r;
			}
		}
		return toBytes((String)v);
	}
}

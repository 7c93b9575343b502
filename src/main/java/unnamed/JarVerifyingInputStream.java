/*
 * Reads a JAR as a zip stream and hashes each ordinary entry with MD5 and SHA-1 as its bytes pass
 * through read, while entries under META-INF/ are read whole and kept as manifest, signature file
 * or signature block by their suffix. Each closed entry adds its name and digest to entryTable.
 * verify is called once all entries have been read. It checks the manifest sections against the
 * entry digests, then the signature file against those sections and the whole manifest, and
 * finally has SmimeCodec check the signature block over the signature file.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip input stream that digests the entries while they are read and checks them
 * against the JAR manifest, signature file and signature block in {@link #verify}.
 */
public class JarVerifyingInputStream extends ZipInputStream 
{
	// triples of entry name, entry digest and the last file that confirmed it
	private Object [] entryTable;
	/**
	 * Number of used slots in entryTable, always a multiple of three; the third slot of a triple
	 * stays null until checkManifest records "mf" or "sf" there.
	 */
	private int tableLength;

	private byte [] manifestBytes;
	private byte [] sigFileBytes;
	private byte [] signatureBlock;

	private String currentName;
	private CL3 md5Digest;
	private CL3 sha1Digest;
	/**
	 * Holds up to 63 bytes that were read but not yet fed to the digests; pendingCount says how
	 * many.
	 */
	private byte [] blockBuffer = new byte[64];
	private int pendingCount;


	public JarVerifyingInputStream(InputStream source) {
		super(source);
		this.entryTable = new Object[256];
	}
	public ZipEntry getNextEntry() throws IOException {
		// Closing first records the digest of the entry the caller was reading before moving on.
		closeEntry();
		while (true) {
			ZipEntry zipEntry;
			if ((zipEntry=super.getNextEntry()) == null) {
				this.currentName = null;
				return null;
			}
			// Directories are skipped and never enter entryTable.
			if (zipEntry.isDirectory()) continue;
			String ename;
			if (!(ename=(this.currentName=zipEntry.getName()).toLowerCase()).startsWith("meta-inf/")) {
				// Ordinary entry: the digest state restarts, and the entry stays open in
				// currentName until closeEntry records it.
				this.pendingCount = 0;
				updateDigests(true,null,0,0,null);
				return zipEntry;
			}
			long declaredSize = zipEntry.getSize();
			// The buffer starts at the declared size, or at 8192 when the size is unknown or
			// larger. For example, a declared 100 bytes fills a 100-byte buffer, which then grows
			// to 8292 so the loop can see the end of data, and is cut back to 100 below.
			byte [] buffer = new byte[((declaredSize < 0L) || (declaredSize > 8192L)) ? 8192 : (int)declaredSize];
			int off = 0;
			int len;
			while ((len=super.read(buffer,off,buffer.length-off)) > 0) {
				if ((off+=len) == buffer.length) {
					// A full buffer grows by 8192 bytes, keeping what was read.
					System.arraycopy(buffer,0,buffer=new byte[off+8192],0,off);
				}
			}
			if (off != buffer.length) System.arraycopy(buffer,0,buffer=new byte [off],0,off); 
			// META-INF entries are read with super.read, so they never reach the digests.
			super.closeEntry();
			// A later file with the same suffix replaces an earlier one.
			if (ename.endsWith(".rsa")) this.signatureBlock = buffer;
			else if (ename.endsWith(".dsa")) this.signatureBlock = buffer;
			else if (ename.endsWith(".sf")) this.sigFileBytes = buffer;
			else if (ename.endsWith(".mf")) this.manifestBytes = buffer;
			// Clearing the name keeps closeEntry from recording this META-INF entry.
			this.currentName = null;
		}
	}
	public void closeEntry() throws IOException {
		super.closeEntry();
		if (this.currentName != null) {
			byte [] digest;
			// Feeds the remainder of under 64 bytes and writes the finished digests into a new
			// 36-byte array, MD5 at offset 0 and SHA-1 at offset 16.
			updateDigests(false,this.blockBuffer,0,this.pendingCount,digest=new byte[36]);
			this.entryTable[this.tableLength] = this.currentName;
			this.entryTable[this.tableLength+1] = digest;
			// The table grows by 256 slots once another triple would not fit, so the next store at
			// tableLength is in range.
			if ((this.tableLength+=3)+3 > this.entryTable.length) {
				System.arraycopy(this.entryTable,0,this.entryTable=new Object[this.tableLength+256],0,this.tableLength);
			}
			// Cleared so that a second close, e.g. from getNextEntry after the caller already
			// closed, records nothing.
			this.currentName = null;
		}
	}
	public long skip(long amt) throws IOException {
		byte [] sbuf = new byte[1024];
		// Reads through this.read rather than skipping, so skipped bytes are still digested; it
		// stops early at the end of the entry.
		long skipped = amt;
		int len;
		while ((amt > 0L) && ((len=read(sbuf,0,(amt > sbuf.length ? sbuf.length : (int)amt))) > 0)) amt -= len;
		return skipped - amt;
	}
	public int read(byte [] buf,int off,int len) throws IOException {
		int scount;
		// End of entry leaves the pending bytes untouched.
		if ((scount=super.read(buf,off,len)) <= 0) return scount;
		int rlen = scount;
		// digests are fed in whole 64 byte blocks, the remainder waits in blockBuffer
		if (this.pendingCount > 0) {
			// Not yet enough for a whole block, so the bytes are only appended.
			if (this.pendingCount+rlen < 64) {
				System.arraycopy(buf,off,this.blockBuffer,this.pendingCount,rlen);
				this.pendingCount += rlen;
				return scount;
			}
			// E.g. with 50 pending and 100 read, 14 bytes complete a block, 64 more are digested
			// from buf and the last 22 wait in blockBuffer.
			System.arraycopy(buf,off,this.blockBuffer,this.pendingCount,len=(64-pendingCount));
			updateDigests(false,blockBuffer,0,64,null);
			off += len;
			rlen -= len;
		}
		updateDigests(false,buf,off,len=(rlen&~63),null);
		this.pendingCount = (rlen-len);
		if (this.pendingCount != 0) {
			System.arraycopy(buf,off+len,this.blockBuffer,0,this.pendingCount);
		}
		return scount;
	}
	public Certificate2 verify(Certificate2 [] trustedCertificates) throws IOException {
		// Closes the last entry so its digest is in the table before any check.
		closeEntry();
		super.close();
		if ((this.manifestBytes == null)
		    || (this.sigFileBytes == null)
		    || (this.signatureBlock == null)) {
			throw new StoreException(1);
		}
		// Order matters: the mf pass replaces each matched entry's digest with the digest of its
		// manifest section, and the sf pass compares against that.
		checkManifest(manifestBytes,"mf");
		checkManifest(sigFileBytes,"sf");
		// Every recorded entry must have been confirmed by the signature file, and a slot left
		// null or holding "mf" fails. The test compares references, which works because the slot
		// only receives the literal passed as ext.
		for (int idx=2;idx<tableLength;idx+=3) {
			if (this.entryTable[idx] != "sf") throw new StoreException(3);
		}
		SmimeCodec smime = new SmimeCodec(this.signatureBlock,this.sigFileBytes,trustedCertificates);
		if (smime.contentType == 1) throw new StoreException(2);
		// Only the first signer's result decides, and its certificate is returned.
		if ((smime.verified == null) || (!smime.verified[0])) throw new StoreException(3);
		return smime.signers[0];
	}
	/**
	 * Walks buf as key/value lines grouped into sections split by blank lines. The hash
	 * keyHash*31+byte over the key picks the action. Values spanning continuation lines are joined
	 * in hashBuf only for the key hashed 2420395; digest values are decoded from koff up to the
	 * start of the next line.
	 */
	private void checkManifest(byte [] buf,String ext) throws IOException {
		byte [] hashVer = new byte[40];
		StringBuffer hashBuf = new StringBuffer();
		int koff = 0;
		int sectionOffset = 0;
		int off = 0;
		int max = buf.length;
		// -2: main section, -1: section without a known entry, else index of the entry in entryTable
		int entryIndex = -2;
		String matched = null;
		// The loop runs once more after the data ends while an entry is open, so the last section
		// is closed like the others.
		while ((off<max) || (entryIndex>=0)) {
			int keyHash = 0;
			hashBuf.setLength(0);
			parse: {
				if (off<max) {
					byte ch;
					while (((ch=buf[off++]) != 58) && (ch != 10)) keyHash = keyHash*31+ch;
					if (ch != 10) {
						while (buf[off] == 32) off++;
						int pos = off;
						int start = off;
						koff = off;
						while (true) {
							off = pos;
							byte next;
							if (((next=buf[pos]) == 10) || ((next == 13) && (buf[off=pos+1] == 10))) {
								if ((++off >= max) || (buf[off] != 32)) {
									if (keyHash == 2420395) {
										hashBuf.append(new String(buf,start,pos-start,"UTF8"));
									}
									break parse;
								}
								hashBuf.append(new String(buf,start,pos-start,"UTF8"));
								pos = start = off+1;
							}
							pos++;
						}
					}
					// A bare line ends the section, and so does running out of data, where keyHash
					// stays 0.
					keyHash = 0;
				}
			}
			if (keyHash == 0) {
				// A section confirms its entry only if a digest line matched. In the mf pass, the
				// section text from sectionOffset to here replaces the entry's digest with fresh
				// MD5 and SHA-1.
				if ((entryIndex>=0) && (matched!=null)) {
					entryTable[entryIndex+2] = matched;
					if (matched=="mf") {
						updateDigests(true,buf,sectionOffset,off-sectionOffset,(byte [])entryTable[entryIndex+1]);
					}
				}
				sectionOffset = off;
				entryIndex = -1;
				matched = null;
				continue;
			}
			if (keyHash == 2420395) {
				String string = hashBuf.toString();
				if (!string.endsWith("/")) {
					// Linear search by name, where a name not in the archive fails; a name ending
					// in '/' leaves entryIndex at -1, so its digests are ignored.
					for (entryIndex=0;(entryIndex<tableLength) && (!string.equals(entryTable[entryIndex]));entryIndex+=3) {}
					if (entryIndex >= tableLength) throw new StoreException(3);
				}
				continue;
			}
			// Only the three digest key hashes are checked, and only inside a known entry's
			// section or in the signature file's main section.
			if (((entryIndex<0) && ((ext != "sf") || (entryIndex != -2)))
			    || ((keyHash != 610058515) && (keyHash != 229981765) && (keyHash != 1220640652))) continue;
			int digestOffset;
			int digestLength;
			// The first key hash selects the 16-byte MD5 part at offset 0, the other two the
			// 20-byte SHA-1 part at offset 16.
			if (keyHash == 610058515) {
				digestOffset = 0;
				digestLength = 16;
			} else {
				digestOffset = 16;
				digestLength = 20;
			}
			if (entryIndex >= 0) {
				// One matching digest line is enough to mark the section matched, and a mismatch
				// fails at once.
				SmimeCodec.base64Decode(buf,koff,off-koff,hashVer,digestOffset);
				if (!CL3.regionMatches(hashVer,digestOffset,(byte [])entryTable[entryIndex+1],digestOffset,digestLength)) {
					throw new StoreException(3);
				}
				matched = ext;
				continue;
			}
			// main section of the signature file: digest of the whole manifest
			if (keyHash == 610058515) {
				CL3.md5(null,this.manifestBytes,0,this.manifestBytes.length,hashVer,0);
			} else {
				CL3.sha1(null,this.manifestBytes,0,this.manifestBytes.length,hashVer,0);
			}
			// The stated value is decoded right after the computed one, e.g. SHA-1 at 0..19
			// against 20..39.
			SmimeCodec.base64Decode(buf,koff,off-koff,hashVer,digestLength);
			if (!CL3.regionMatches(hashVer,0,hashVer,digestLength,digestLength)) throw new StoreException(3);
		}
	}
	/**
	 * init restarts both contexts; an output array receives MD5 at 0 and SHA-1 at 16.
	 */
	private void updateDigests(boolean init,byte [] buf,int off,int len,byte [] objout) {
		if (init) {
			this.md5Digest = CL3.md5Context(this.md5Digest);
			this.sha1Digest = CL3.sha1Context(this.sha1Digest);
		}
		if (buf != null) {
			CL3.md5(this.md5Digest,buf,off,len,objout,0);
			CL3.sha1(this.sha1Digest,buf,off,len,objout,16);
		}
	}
}

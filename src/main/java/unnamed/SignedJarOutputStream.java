/*
 * Collects the entries written to it, packing their bytes into shared 8192-byte chunks and
 * digesting each with MD5 and SHA-1. For each entry it builds a manifest section and a signature
 * file section over that manifest section. A written MANIFEST.MF is buffered and merged, existing
 * signature files are dropped, and one named META-INF entry goes straight to the zip. writeSigned
 * must be the last call: it writes manifest, signature file and block, then replays the buffered
 * entries and closes the stream.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip output stream that buffers the written entries and, on {@link #writeSigned},
 * writes them out as a signed JAR with manifest, signature file and signature block.
 */
public class SignedJarOutputStream extends ZipOutputStream 
{
	/**
	 * True while the pass-through META-INF entry is open; its data bypasses buffering and digests.
	 */
	private boolean passThrough;
	private boolean bufferingManifest;
	/**
	 * Bytes of a written MANIFEST.MF, merged into the output manifest by normalizeManifest.
	 */
	private byte [] manifestBuffer;
	private int manifestLength;

	/**
	 * Appended verbatim to the written manifest, which the digests in signatureSections depend on.
	 */
	private StringBuffer manifestSections;
	private StringBuffer signatureSections;

	/**
	 * Scratch space for one section's text, reused in both passes.
	 */
	private StringBuffer entrySection;

	private CL3 md5Digest;
	private CL3 sha1Digest;
	private byte [] blockBuffer = new byte[64];
	private int pendingCount;
	// first 16 bytes from the MD5 digest, next 20 from the SHA-1 digest
	private byte [] entryDigest = new byte[36];

	/**
	 * entryLength counts the open entry's bytes; chunkIndex and chunkOffset mark where the next
	 * byte goes.
	 */
	private int entryLength;
	private int chunkIndex;
	private int chunkOffset;

	private int entryCount;
	/**
	 * Entries are packed end to end with no gap, so an entry can start mid-chunk and span several
	 * chunks.
	 */
	private byte [][] chunks = new byte[1024][];
	private int [] entryLengths = new int[1024];
	private ZipEntry [] entries = new ZipEntry[1024];


	public SignedJarOutputStream(OutputStream target) throws IOException {
		super(target);
		this.entrySection = new StringBuffer(128);
		this.manifestSections = new StringBuffer(1024);
		this.signatureSections = new StringBuffer(1024);
	}
	public void putNextEntry(ZipEntry e) throws IOException {
		closeEntry();
		String ename;
		// Other META-INF names and directories fall through and are buffered like ordinary
		// entries.
		if (((ename=e.getName().toLowerCase()).startsWith("meta-inf/")) || e.isDirectory()) {
			if (ename.equals("meta-inf/fips.dac")) {
				this.passThrough = true;
				// Written straight to the zip; closeEntry ends it.
				super.putNextEntry(e);
				return;
			} else if (ename.equals("meta-inf/manifest.mf")) {
				this.bufferingManifest = true;
				this.manifestBuffer = new byte[8192];
				this.manifestLength = 0;
			}
			// Signature-related files are not recorded, so entries[entryCount] stays null and
			// their data is dropped, except a manifest, which write buffers.
			if (ename.endsWith(".sf") || ename.endsWith(".mf") || ename.endsWith(".rsa") || ename.endsWith(".dsa")) return; 
		}
		// keep room for the slot after this entry, which closeEntry and write inspect
		if (entryCount+1 >= entries.length) {
			System.arraycopy(entries,0,entries=new ZipEntry[entryCount+1024],0,entryCount);
			System.arraycopy(entryLengths,0,entryLengths=new int[entryCount+1024],0,entryCount);
		}
		entries[entryCount] = e;
		// A new entry restarts the digest state and the length count.
		pendingCount = 0;
		updateDigests(true,null,0,0,null);
		entryLength = 0;
	}
	public void write(byte [] buf,int off,int len) throws IOException {
		if (this.bufferingManifest) {
			// E.g. with 8192 bytes buffered and 100 more, the buffer grows to 8192+100+8192 =
			// 16484.
			if (manifestLength+len > manifestBuffer.length) {
				System.arraycopy(manifestBuffer,0,manifestBuffer=new byte[manifestLength+len+8192],0,manifestLength);
			}
			System.arraycopy(buf,off,manifestBuffer,manifestLength,len);
			manifestLength += len;
			return; 
		}
		if (this.passThrough) {
			super.write(buf,off,len);
			return;
		}
		// With no open entry, the data is discarded.
		if (entries[entryCount] == null) return;
		int boff = off;
		int blen = len;
		int coff;
		int clen;
		for (entryLength+=len;len>0;len-=clen) {
			if (chunkIndex == chunks.length) {
				System.arraycopy(chunks,0,chunks=new byte [chunkIndex+1024][],0,chunkIndex);
			}
			if (chunks[chunkIndex] == null) {
				chunks[chunkIndex] = new byte [8192];
			}
			// E.g. with chunkOffset 8000 and 500 bytes, 192 fill this chunk, chunkIndex advances
			// and the remaining 308 start the next chunk.
			if (chunkOffset+len <= 8192) {
				System.arraycopy(buf,off,chunks[chunkIndex],chunkOffset,len);
				chunkOffset += len;
				break;
			} else {
				coff = chunkOffset;
				clen = 8192-chunkOffset;
				System.arraycopy(buf,off,chunks[chunkIndex],coff,clen);
				chunkIndex += 1;
				chunkOffset = 0;
				off += clen;
			}
		}
		// digests are fed in whole 64 byte blocks, the remainder waits in blockBuffer
		if (pendingCount > 0) {
			if (pendingCount+blen < 64) {
				System.arraycopy(buf,boff,blockBuffer,pendingCount,blen);
				pendingCount += blen;
				return; 
			}
			System.arraycopy(buf,boff,blockBuffer,pendingCount,clen=(64-pendingCount));
			updateDigests(false,blockBuffer,0,64,null);
			boff += clen;
			blen -= clen;
		}
		// Whole blocks are digested straight from buf; the rest, under 64 bytes, waits.
		updateDigests(false,buf,boff,clen=(blen&~63),null);
		pendingCount = blen-clen;
		if (pendingCount != 0) {
			System.arraycopy(buf,boff+clen,blockBuffer,0,pendingCount);
		}
	}
	public void closeEntry() throws IOException {
		if (this.passThrough) {
			this.passThrough = false;
			super.closeEntry();
			return;
		}
		// Ends manifest buffering even when no entry is open.
		bufferingManifest = false;
		// Nothing to record when the last entry was dropped or already closed.
		if (entries[entryCount] == null) return;
		entryLengths[entryCount] = entryLength;
		String name = entries[entryCount++].getName();
		// Finishes the digests into entryDigest; blockBuffer is then free to serve as scratch for
		// Base64 text.
		updateDigests(false,blockBuffer,0,pendingCount,entryDigest);
		StringBuffer section = manifestSections;
		// META-INF entries are still replayed later but get no sections.
		if (name.toLowerCase().startsWith("meta-inf/")) return;
		// first pass: manifest section with the entry digest,
		// second pass: signature file section with the digest of that manifest section
		for (;;) {
			entrySection.setLength(0);
			entrySection.append("Name: ").append(name);
			// Encodes the 20-byte SHA-1 part; the last two bytes of the encoder's output are left
			// out of the line.
			int len = SmimeCodec.base64Encode(entryDigest,16,20,blockBuffer,0);
			entrySection.append("\r\nSHA1-Digest: ");
			for (int idx=0;idx<len-2;idx++) entrySection.append((char)blockBuffer[idx]);
			entrySection.append("\r\n\r\n");
			String text;
			section.append(text=entrySection.toString());
			if (section != manifestSections) break;
			byte [] sectionBytes = text.getBytes("UTF8");
			// Digests the exact text appended to manifestSections, so the signature file section
			// matches what the manifest will hold.
			updateDigests(true,sectionBytes,0,sectionBytes.length,entryDigest);
			section = signatureSections;
		}
	}
	public void writeSigned(Certificate2 signer) throws IOException {
		closeEntry();
		String mfhdr = "Manifest-Version: 1.0\r\nCreated-By: IBM BlueZ - SSLite 3.28.0885 (km/Prod)\r\n";
		ZipEntry manifestEntry = new ZipEntry("META-INF/MANIFEST.MF");
		manifestEntry.setMethod(8);
		// JAR magic extra field (header id 0xCAFE, no data)
		manifestEntry.setExtra(new byte[]{-2,-54,0,0});
		super.putNextEntry(manifestEntry);
		byte [] manifestBytes;
		// The manifest is the header, then the copied manifest after normalizeManifest or a bare
		// blank line, then the entry sections.
		super.write(manifestBytes=(mfhdr
					   +(this.manifestBuffer == null ? "\r\n" : normalizeManifest(this.manifestBuffer,this.manifestLength))
					   +this.manifestSections).getBytes("UTF8"),0,manifestBytes.length);
		super.closeEntry();
		// Digest of the whole manifest as written, for the signature file's main section.
		updateDigests(true,manifestBytes,0,manifestBytes.length,entryDigest);
		// substring(8) drops the eight characters of "Manifest", so the first line becomes
		// "Signature-Version: 1.0".
		String sigdata = "Signature"
		                +mfhdr.substring(8)
				+"SHA1-Digest: "+new String(blockBuffer,0,SmimeCodec.base64Encode(entryDigest,16,20,blockBuffer,0),"UTF8")
				+"\r\n"+this.signatureSections;
		ZipEntry signatureEntry = new ZipEntry("META-INF/BLUEZ.SF");
		signatureEntry.setMethod(8);
		super.putNextEntry(signatureEntry);
		byte [] signatureDataBytes;
		super.write(signatureDataBytes=sigdata.getBytes("UTF8"),0,signatureDataBytes.length);
		super.closeEntry();
		// The block suffix follows the signer's key kind: 1 gives RSA, anything else DSA.
		ZipEntry blockEntry = new ZipEntry("META-INF/BLUEZ."+(signer.keyKind==1?"RSA":"DSA"));
		blockEntry.setMethod(8);
		super.putNextEntry(blockEntry);
		Certificate2 [] signers = new Certificate2[]{signer};
		Certificate2 [] chain = new Certificate2[64];
		chain[0] = signer;
		int count = 1;
		// Follows issuers until none is left or an issuer is the same as the certificate just
		// added.
		while ((signer=signer.getIssuerCert())!=null) {
			if (chain[count-1]==signer) break;
			chain[count++] = signer;
		}
		Certificate2 [] certChain;
		System.arraycopy(chain,0,certChain=new Certificate2[count],0,count);
		// The signed payload covers the signature file bytes written above.
		byte [] signedData = SmimeCodec.createSignedDataPayload(signatureDataBytes,signers,certChain,false,false,null);
		super.write(signedData,0,signedData.length);
		super.closeEntry();
		// coff and cidx carry over between entries because their bytes follow each other in the
		// chunks.
		int coff = 0;
		int cidx = 0;
		int alen;
		int clen;
		byte [] buffer;
		for (int idx=0;idx<entryCount;idx++) {
			super.putNextEntry(entries[idx]);
			alen=entryLengths[idx];
			buffer=chunks[cidx];
			while (alen>0) {
				// Moves on only when a chunk is used up, so an entry ending exactly at a boundary
				// leaves coff at 8192 for the next entry to advance.
				if (coff == 8192) {
					buffer=chunks[++cidx];
					coff = 0;
				}
				clen=(coff+alen<=8192?alen:8192-coff);
				super.write(buffer,coff,clen);
				coff+=clen;
				alen-=clen;
			}
			super.closeEntry();
		}
		// Closes the underlying zip, so no more writes are accepted.
		super.close();
	}
	/**
	 * Same helper as in JarVerifyingInputStream: init restarts both contexts, and an output array
	 * takes MD5 at 0 and SHA-1 at 16.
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
	/*
	 * Rebuilds the copied manifest: the main section is kept without the two attributes
	 * recognised by their key hash, named sections only when their first line ends in '/'.
	 */
	private String normalizeManifest(byte [] buf,int len) {
		StringBuffer outbuf = new StringBuffer();
		StringBuffer tmpbuf = new StringBuffer();
		byte lastChar = 0;
		// nsect stays 1 only while the first, main section is read; it also tells the return
		// whether any data was seen.
		int nsect=1;
		int off = 0;
		while (off<len) {
			byte first = 0;
			while (off<len) {
				int keyHash = 0;
				lastChar = 0;
				int colonPos = -1;
				// Reads one logical line: a physical line plus following lines that start with a
				// space.
				while (off<len) {
					int lineStart = off;
					int lineEnd = off;
					while (off<len) {
						lineEnd = off++;
						byte ch = buf[lineEnd];
						if (colonPos < 0) {
							// keyHash covers the bytes before the first colon, computed as
							// keyHash*31+byte.
							if (ch == 58) {
								colonPos = off;
							} else {
								keyHash=keyHash*31+ch;
							}
						}
						if (ch == 10) break;
						if (ch != 13) {
							lastChar = ch;
							continue;
						}
						// CR followed by LF counts as one line end.
						if ((off != len) && (buf[off] == 10)) off += 1;
						break;
					}
					// Drops only main-section lines with the two listed key hashes; every kept
					// line is rewritten with CRLF.
					if ((colonPos < 0) || (nsect == 0) || ((keyHash != 1003645754) && (keyHash != -931871332))) {
						try {
							tmpbuf.append(new String(buf,lineStart,lineEnd-lineStart,"UTF8"));
						} catch (Exception ex) {}
						tmpbuf.append("\r\n");
					}
					if ((off == len) || (buf[off] != 32)) break;
				}
				// A line with no content ends the section.
				if (lastChar == 0) break;
				// lastChar holds the last content byte of the section's first logical line, which
				// the '/' test below uses.
				if (first == 0) first = lastChar;
			}
			// A section ended by the end of data gets the blank line it lacks.
			if (lastChar != 0) tmpbuf.append("\r\n");
			String section = tmpbuf.toString();
			tmpbuf.setLength(0);
			if ((!section.toLowerCase().startsWith("name: ")) || (first == 47)) outbuf.append(section);
			nsect = 0;
		}
		// Empty input yields just a blank line.
		return (nsect != 0 ? "\r\n" : outbuf.toString());
	}
}

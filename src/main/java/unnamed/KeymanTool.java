/*
 * Runs one batch command chosen by the first argument, and every path ends the JVM through
 * System.exit, whose status is the result. -signcode and -vrfycode sign or check a JAR against a
 * store opened by openToken, and findCertificate with wildcardMatch picks the signing certificate
 * by name. -signfinlet merges several properties files, converts FCRA/FCRIA input with
 * JeffConverter and writes a message built and signed by CertificateBuilder. The two -fips
 * commands insert or check a 20-byte CL3.hmac value, either in a marked block inside a DLL or as a
 * META-INF/FIPS.DAC entry computed over all non-META-INF bytes with a 14-byte key held in a
 * trigger class. The JAR insert pass and extractFipsKey must feed the same bytes in the same 64
 * KiB chunks, so they have to change together.
 */
package unnamed;

import com.ibm.km.KMLook;
import com.ibm.km.sslite.CL3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *  Command-line tool for various operations.
 *
 */
public class KeymanTool {

	/**
	 * Exit status 0 means success, 1 a failure or negative result, and 2 either the help text or a
	 * missing or broken signature in -vrfycode.
	 */
	public static void main(String[] args) {
		// Precondition: at least one argument, since args[0] is read before any length test. The
		// -fips usage lines print only when KMLook.edition has the tested suffix, but the -fips
		// commands are accepted regardless.
		if (args[0].equals("--help") || args[0].equals("-help") || args[0].equals("-?"))
		{
			System.out.println(
				"usage: km                 -- start GUI\n" +
				"usage: km file            -- start GUI with this file\n" +
				"usage: km pkcs11:DLL      -- start GUI with this PKCS#11 DLL\n" +
				"usage: km \"Windows Providers[:CSPNAME]\"\n" +
				"                          -- load Windows providers\n" +
				"usage: km -command [args] -- batch mode running command\n" +
				"\n" +
				"Commands:\n" +
				"-help\n" +
				"-?    Print this help.\n" +
				"-signcode <token> <password> <keyname> < archive>\n" +
				"      Sign JAR file with specified key.\n" +
				"-vrfycode <token> <password> < archive>\n" +
				"      Verify JAR file.\n" +
				"-signfinlet [<properties-file>]\n" +
				"      Create signed FINlet (FINREAD applet) download file from class/JEFF/JAR files.\n" +
				(KMLook.edition.endsWith("-IBM") ?
				"-fips-insert-dac jar-file|dll-file [unscrambled-jar]\n" +
				"-fips-verify-dac jar-file|dll-file [unscrambled-jar]\n" +
				"     Insert/verify HMAC protection for FIPS 140-2 self tests.\n" :
				"")
			);
			System.exit(2);
		}

		try
		{

			// Needs exactly five arguments: command, token, password, key name pattern and
			// archive; any other count falls through to the unknown-command error.
			if ("-signcode".equals(args[0]) && args.length == 5)
			{

				// Type 4 certificates are searched, and the first whose name or subject value
				// matches args[3] signs; findCertificate exits 1 when none matches.
				Certificate2 signer = findCertificate(
					openToken(args[1], args[2]),
					4,
					args[3]);

                // The archive is read into memory and the signed copy is built in memory, so a
                // failure leaves the file as it was.
                ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(SslUtil.readFileBytes(args[4])));
                ByteArrayOutputStream signed = new ByteArrayOutputStream();
                SignedJarOutputStream out = new SignedJarOutputStream(signed);

				out.setLevel(Deflater.BEST_COMPRESSION);

                ZipEntry e_in;
                byte buf[] = new byte[8192];
                int i;

                /* copy entries */

                while ((e_in = in.getNextEntry()) != null) {
                    // Only metadata already known from the input is copied, since getMethod,
                    // getCrc and getSize return -1 when unknown, and those fields are then left
                    // unset on the output entry.
                    ZipEntry e_out = new ZipEntry(e_in.getName());
                    if (e_in.getComment() != null)
                        e_out.setComment(e_in.getComment());
                    byte[] extra = e_in.getExtra();
                    if (extra != null)
                        e_out.setExtra(extra);
                    if (e_in.getMethod() != -1)
                        e_out.setMethod(e_in.getMethod());
                    if (e_in.getCrc() != -1)
                        e_out.setCrc(e_in.getCrc());
                    if (e_in.getSize() != -1)
                        e_out.setSize(e_in.getSize());
                    e_out.setTime(e_in.getTime());
                    out.putNextEntry(e_out);

                    while ((i = in.read(buf, 0, buf.length)) > 0)
                        out.write(buf, 0, i);

                    in.closeEntry();
                    out.closeEntry();
                }

				/* add signature */

                out.writeSigned(signer);
                // The original archive is overwritten only after writeSigned has finished building
                // the signed copy in memory.
                SslUtil.writeFileBytes(args[4], signed.toByteArray());

			}
			else if ("-vrfycode".equals(args[0]) && args.length == 4)
			{

                // The token is opened before the archive is read, so a bad password ends the run
                // first; exactly four arguments are required.
                ObjectStore token = openToken(args[1], args[2]);
                JarVerifyingInputStream in = new JarVerifyingInputStream(new ByteArrayInputStream(SslUtil.readFileBytes(args[3])));

                ZipEntry e_in;
                byte buf[] = new byte[8192];
                int i;

                /* skip through entries */

                while ((e_in = in.getNextEntry()) != null) {
                    // Every entry is read to its end and closed before verify is called, so the
                    // stream has passed over the whole archive.
                    while ((i = in.read(buf, 0, buf.length)) > 0)
                        ;
                    in.closeEntry();
                }

                /* verify signature */

				try
				{

					// Type 7 certificates are the candidates for the signer; a valid signature
					// alone does not mean trust, which the two checks below decide.
					Certificate2 signer = in.verify(token.getCertificates(7));

					System.out.println("ZIP file signed by:\n" + SslUtil.describeNames(signer.name, signer.getSubject()));

					Certificate2[] trustedList = token.getCertificates(6);

					// A signer whose encoding equals a type 6 certificate exits 0 at once; the
					// printed message calls these peer/private certificates.
					for (int j = 0; j < trustedList.length; j++)
						if (signer.sameEncoding(trustedList[j]))
						{
							System.out.println("Signature verified and trusted signer (PEER/PRIVATE certificate)!");
							System.exit(0);
						}

					Certificate2[] issuers = token.getCertificates(1);

					// Otherwise any type 1 certificate that verifies as the signer's issuer gives
					// exit 0.
					for (int j = 0; j < issuers.length; j++)
						if (issuers[j].verifyIssuer(signer, false))
						{
							System.out.println("Signature verified and trusted signer (via trusted CA certificate)!");
							System.exit(0);
						}

					// A valid signature from an untrusted signer exits 1, apart from the broken or
					// unsigned cases, which exit 2.
					System.out.println("Signature verified but no trust in signer!");
					System.exit(1);

				}
				catch (StoreException e)
				{
					// Codes 3 and 1 print their message and exit 2; any other StoreException goes
					// to the outer handler, which exits 1.
					if (e.code == 3)
						System.err.println("Broken Signature!");
					else if (e.code == 1)
						System.err.println("No Signature! ZIP file is not signed.");
					else
						throw e;
					System.exit(2);
				}

			}
			else if ((args[0].startsWith("-signf") || args[0].startsWith("-fin")))
			{
				// Matches any first argument starting with -signf or -fin, with or without a
				// properties file. The base directory comes from km.dir, then user.home, then ".";
				// dropping the 9 characters of "/km.setup" lets km.dir name either the directory
				// or that file.
				String file = System.getProperty("km.dir", System.getProperty("user.home", "."));

				/* remove trailing "/km.setup" */

				if (file.endsWith("/km.setup") || file.endsWith("\\km.setup"))
					file = file.substring(0, file.length() - 9);

				// Properties.load overwrites keys already present, so later files win: args[1]
				// over ~/.keyman.finlet over ~/.keyman.setup over km.setup. Null or absent entries
				// are skipped.
				String[] properties = new String[] {
					file + "/km.setup",
					System.getProperty("user.home", ".") + "/.keyman.setup",
					System.getProperty("user.home", ".") + "/.keyman.finlet",
					args.length > 1 ? args[1] : null
				};
				Properties setup = new Properties();

				for (int i = 0; i < properties.length; i++)
				{
					if (properties[i] != null && new File(properties[i]).exists())
					{
						// A file that fails to load is reported and the remaining files are still
						// read.
						try (FileInputStream in = new FileInputStream(properties[i]))
						{
							setup.load(in);
						}
						catch (Exception e) {
							System.err.println("Unable to process setup file " + e.getMessage());
						}
					}
				}

				/* export system properties */

				for (Enumeration en = setup.keys(); en.hasMoreElements(); )
				{
					// Keys with the system. prefix are copied into the JVM system properties
					// without the 7-character prefix, so system.foo=bar sets foo to bar before the
					// token is opened.
					String key = (String) en.nextElement();

					if (key.startsWith("system."))
						System.getProperties().put(key.substring(7), setup.getProperty(key));
				}

				/* add default setup values / completion */

				if (! setup.containsKey("finlet.fcra.releaseDate"))
					setup.put("finlet.fcra.releaseDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

				/* do the work */

				ObjectStore token = openToken(CertificateBuilder.getRequiredProperty(setup, "token.fileName"), CertificateBuilder.getRequiredProperty(setup, "token.password"));
				// The key name defaults to "*", which selects the first type 4 certificate that
				// has a name or any of the searched subject values.
				Certificate2 signer = findCertificate(token, 4, CertificateBuilder.getProperty(setup, "token.keyName", "*"));
				Certificate2[] certPath = token.getCertificates(-1);

				RandomAccessFile assFile;
				DerParser blockFCRA;

				// The FCRA file is read whole into a DerParser sized by the file length cast to
				// int, then converted using the merged setup.
				assFile = new RandomAccessFile(CertificateBuilder.getRequiredProperty(setup, "fcra.fileName"), "r");
				blockFCRA = new DerParser(new byte[(int) assFile.length()]);
				assFile.readFully(blockFCRA.data);
				assFile.close();

				DerParser fcra = JeffConverter.convertToJeff(setup, blockFCRA);
				DerParser fcria = null;

				// FCRIA is optional: an absent or blank fcria.fileName leaves fcria null for
				// buildSignedMessage.
				file = CertificateBuilder.getProperty(setup, "fcria.fileName", null);

				if (file != null && ! file.trim().equals(""))
				{
					assFile = new RandomAccessFile(file, "r");
					DerParser blockFCRIA = new DerParser(new byte[(int) assFile.length()]);
					assFile.readFully(blockFCRIA.data);
					assFile.close();

					fcria = JeffConverter.convertToJeff(setup, blockFCRIA);
				}

				DerParser finlet = CertificateBuilder.buildSignedMessage(setup, fcra, fcria, signer, certPath);

				// Only the slice of finlet.data from finlet.offset of length finlet.length is
				// written.
				FileOutputStream os = new FileOutputStream(CertificateBuilder.getRequiredProperty(setup, "fileName"));
				os.write(finlet.data, finlet.offset, finlet.length);
				os.close();

			}
			else if ((args[0].equals("-fips-insert-dac") || args[0].equals("-fips-verify-dac")) && (args.length == 2 || args.length == 3))
			{
				// A file that does not start with the four tested bytes is handled as a DLL. Every
				// path through that branch ends in System.exit, so only archives reach the JAR
				// code after this try; an exception here exits 1.
				try
				{
					/* SKIPPED IF WE'RE PROCESSING A JAR FILE */

					byte mem[] = SslUtil.readFileBytes(args[1]);
					boolean fixedDLL = false;

					if (mem.length > 4 && mem[0] == 0x50 && mem[1] == 0x4b && mem[2] == 0x03 && mem[3] == 0x04)
						;
					else
					{
						/* FIND THE DATA BLOCK */

						int offs;

						// The block is 6 marker bytes, a 2-byte big-endian sum and 20 MAC bytes,
						// with 8 key bytes before it, so offs runs from mem.length-28 down to 8.
						// The scan goes backwards and stops at the last marker whose stored sum
						// matches, leaving offs at 7 when none does.
						for (offs = mem.length - 28; offs >= 8; offs--)
						{

							if ((mem[offs + 0  ] & 0xFF) == 0xfe &&
								(mem[offs + 1  ] & 0xFF) == 0x12 &&
								(mem[offs + 2  ] & 0xFF) == 0xdc &&
								(mem[offs + 3  ] & 0xFF) == 0x34 &&
								(mem[offs + 4  ] & 0xFF) == 0xba &&
								(mem[offs + 5  ] & 0xFF) == 0x56)
							{

								int sum = 0;

								for (int j = offs + 8; j < offs + 28; j++)
									sum += mem[j] & 0xFF;

								// Example: if the 20 bytes add up to 1000, offs+6 and offs+7 must
								// hold 3 and 232, since 3*256+232 = 1000.
								if (sum == (mem[offs + 6] & 0xFF) * 256 + (mem[offs + 7] & 0xFF))
									break;

							}

						}

						if (offs < 8)
						{
							System.err.println("Unable to find marked data in DLL.");
							System.exit(1);
						}

						if (args[0].equals("-fips-insert-dac"))
						{

							byte newmem[] = new byte[mem.length - 22];

							// Each insert puts fresh random key bytes before the block, so
							// repeated runs give different MACs; those key bytes are themselves
							// part of the hashed image.
							CL3.fillRandom(null, mem, offs - 8, 8);

							// The sum and the 20-byte field are zeroed before CL3.hmac runs over the
							// whole file. The verify branch zeroes the same 22 bytes, so both
							// compute over the same image. The 8 bytes at offs-8 stay in the file
							// and verification reads them from there.
							for (int i = offs + 6; i < offs + 28; i++)
								mem[i] = 0;

							System.arraycopy(mem, 0, newmem, 0,      offs + 6);
							System.arraycopy(mem, offs + 28, newmem, offs + 6, newmem.length - offs - 6);

							// The MAC over the whole zeroed image is written straight into the
							// 20-byte field at offs+8.
							CL3.hmac(CL3.hmacContext(null, CL3.SHA1, mem, offs - 8, 8), mem, 0, mem.length, mem, offs + 8);

							// The sum is recomputed over the new MAC and stored high byte first,
							// so the backward search can find this block again in the rewritten
							// file.
							int sum = 0;

							for (int i = offs + 8; i < offs + 28; i++)
								sum += mem[i] & 0xFF;

							mem[offs + 6] = (byte) (sum >> 8);
							mem[offs + 7] = (byte) (sum & 0xFF);

			                try
			                {
			                    SslUtil.writeFileBytes(args[1], mem);
			                }
			                catch (Exception e)
			                {
			                    System.err.println("Unable to write file `" + args[1] + "': " + e);
			                    System.exit(1);
			                }

			                System.out.println("File `" + args[1] + "' rewritten with FIPS.DAC");
			                System.exit(0);

						}
						else
						{

							// The stored MAC is copied out first, the same 22 bytes as in insert
							// are zeroed, and the MAC is recomputed with the 8 key bytes at
							// offs-8; the exit is 0 when the 20 bytes agree and 1 otherwise.
							byte mac1[] = new byte[20];
							byte mac2[] = new byte[20];

							System.arraycopy(mem, offs + 8, mac2, 0, 20);

							for (int i = offs + 6; i < offs + 28; i++)
								mem[i] = 0;

							CL3.hmac(CL3.hmacContext(null, CL3.SHA1, mem, offs - 8, 8), mem, 0, mem.length, mac1, 0);

							boolean valid = SslUtil.regionMatches(mac1, 0, mac2, 0, 20);
							System.out.println("File `" + args[1] + "' contains valid FIPS.DAC: " + valid);
							System.exit(valid ? 0 : 1);

						}

					}

				}
				catch (Exception e)
				{
					System.err.println("Cannot process DLL file `" + args[1] + "': " + e);
					System.exit(1);
				}

				/* FIXUP JAR ARCHIVE */

				if (args[0].equals("-fips-insert-dac"))
				{

					// FIPS.TRIGGER.CLASS names the class that carries the key. Both sides of the
					// comparison are upper-cased, so for the default CL3 any entry ending in
					// /CL3.CLASS in any letter case qualifies.
					String triggerClass = System.getProperty("FIPS.TRIGGER.CLASS", "CL3");
					String entryName = "/" + triggerClass.toUpperCase() + ".CLASS";

					ZipInputStream in = null; ZipOutputStream out = null;
					File fle = null; ByteArrayOutputStream mem = null;
					ZipEntry e_in, e_out;
					int i, j;
					boolean patched = false;
					byte key[];

					// When args[2] is given, the key is taken from that archive by extractFipsKey,
					// which exits unless that archive's own FIPS.DAC verifies; no class is patched
					// then.
					if (args.length == 3)
					{

						key = extractFipsKey(args[2], null);

					}
					else
					{

						// A new key has 14 bytes: 4 fixed marker bytes, 2 bytes encoding a sum,
						// and 8 random bytes mapped into 1..126, so each stays positive as a
						// signed Java byte.
						key = new byte[14];
						CL3.fillRandom(null, key, 6, 8);

						int sum = 0;

						for (i = 6; i < 14; i++)
						{
							key[i] = (byte) ((key[i] & 0xFF) % 126 + 1);
							sum += key[i];
						}

						/* set signature keys */

						key[0] = 0x1B;
						key[1] = 0x0B;
						key[2] = 0x17;
						key[3] = 0x08;

						// The sum of eight values in 1..126 lies in 8..1008 and is stored as
						// quotient and remainder by 126, each plus 1. Example: sum 500 gives
						// key[4] = 4 and key[5] = 123, and (4-1)*126+123-1 gives back 500.
						key[4] = (byte) (sum / 126 + 1);
						key[5] = (byte) (sum % 126 + 1);

					}

					try
					{
						in = new ZipInputStream(new FileInputStream(fle = new File(args[1])));
						mem = new ByteArrayOutputStream((int) fle.length());
					}
					catch (Exception e)
					{
						System.err.println("Cannot open file `" + args[1] + "': " + e);
						System.exit(1);
					}

					try
					{

						out = new ZipOutputStream(mem);

						byte[] cin = new byte[65536];
						byte[] cout = new byte[65536];

						// enc is keyed with all 14 key bytes and takes the data chunk by chunk;
						// extractFipsKey builds the same context from the same key.
						CL3 enc = CL3.hmacContext(null, CL3.SHA1, key, 0, key.length);
		
						int cpos = 0;
						int cref = 0;

						while ((e_in = in.getNextEntry()) != null)
						{

							String path = e_in.getName().toUpperCase();

							// Any existing FIPS.DAC is dropped, and a fresh one is appended after
							// all entries.
							if (path.equals("META-INF/FIPS.DAC"))
							{
								/* skip */
							}
							else
							{

								e_out = new ZipEntry(e_in.getName());

								if (e_in.getComment() != null)
									e_out.setComment(e_in.getComment());
								if (e_in.getExtra() != null)
									e_out.setExtra(e_in.getExtra());
								if (e_in.getMethod() != -1)
									e_out.setMethod(e_in.getMethod());
								if (e_in.getSize() != -1)
									e_out.setSize(e_in.getSize());
								if (e_in.getCrc() != -1)
									e_out.setCrc(e_in.getCrc());

								e_out.setTime(e_in.getTime());

								// META-INF entries are copied through cin without touching cout,
								// so they are not hashed and leave the chunk state unchanged.
								if (path.startsWith("META-INF/"))
								{

									out.putNextEntry(e_out);

									while ((i = in.read(cin, 0, cin.length)) > 0)
										out.write(cin, 0, i);

								}
								else
								{

									// A class is patched only when no key archive was given.
									if (args.length == 2 && path.toString().endsWith(entryName))
									{

										byte cls[] = new byte[65536];

										/* read the whole class, j counts the bytes */

										j = 0;
										// The buffer grows by 64 KiB each time it fills, so a
										// class of any size is read whole.
										do {
											if ((i = in.read(cls, j, cls.length - j)) > 0)
												if ((j += i) == cls.length) {
													byte[] cls2 = new byte[j + 65536];
													System.arraycopy(cls, 0, cls2, 0, j);
													cls = cls2;
												}
										} while (i > 0);

										/* TRY TO PATCH THE CLASS */

										for (i = 14; i < j; i++)
										{
											// A window is accepted only if its 4 marker bytes
											// match and the 8 bytes after the sum pair add up to
											// the value that pair encodes, the same rule
											// extractFipsKey uses. The first such window is
											// overwritten in place with the new key, so the class
											// length does not change.
											if (cls[i - 14] == key[0] && cls[i - 13] == key[1] &&
											    cls[i - 12] == key[2] && cls[i - 11] == key[3])
											{
												int sum = 0;
		
												for (int j1 = i - 8; j1 < i; j1++)
													sum += cls[j1];
		
												if (sum == (cls[i - 10] - 1) * 126 +
												            cls[i - 9] - 1) {
													System.arraycopy(key, 0, 
                                                        cls, i - 14, 14);
	
													patched = true;
													break;
												}
											}
										}

										// A trigger class with no valid window stops the run
										// before anything is written.
										if (! patched)
										{
											System.err.println("Unable to patch " +
												".../" + triggerClass + ".class - " +
												"strings obfuscated?");
											System.exit(1);
										}

										/* Set up an updated CRC if we have it */

										if (e_in.getCrc() != -1)
										{
											// Only the CRC needs recomputing; the size stays
											// correct because 14 bytes are replaced with 14 bytes.
											CRC32 crc = new CRC32();
											crc.update(cls, 0, j);
											e_out.setCrc(crc.getValue());
								                }

										out.putNextEntry(e_out);

										int size;

										// The patched class goes through the same cout buffering
										// as other entries, so its bytes are hashed as patched.
										for (int pos = 0; pos < j; pos += size)
										{
											if ((size = 65536 - cpos) > j - pos)
											{
												size = j - pos;
											}
											
											System.arraycopy(cls, pos,
												cout, cpos, size);
		
											// Entry boundaries don't line up with the 64 KiB
											// chunks. cpos is the fill level of cout across all
											// entries, and cref is how much of it the current
											// entry has already written. Each byte therefore
											// reaches the output once, while CL3.hmac still sees
											// every full chunk of the concatenated non-META-INF
											// data.
											if ((cpos += size) == 65536)
											{
												out.write(cout, cref, 65536 - cref);
												cpos = 0; cref = 0;
												CL3.hmac(enc, cout, 0, 65536, null, 0);
											}
										}

									}
									else
									{

										// Other entries read straight into cout at cpos; when it
										// fills, the unwritten tail is written, the full chunk is
										// hashed, and both positions reset.
										out.putNextEntry(e_out);

										while ((i = in.read(cout, cpos, 65536 - cpos)) > 0)
										{
											if ((cpos += i) == 65536)
											{
												out.write(cout, cref, 65536 - cref);
												cpos = 0; cref = 0;
												CL3.hmac(enc, cout, 0, 65536, null, 0);
											}
										}

									}

									// Each hashed entry writes out the bytes it left in cout, and
									// cref moves up so the next entry does not write them again.
									// Example: a 100-byte entry leaves cpos = cref = 100; a
									// following 65500-byte entry fills cout[100..65536), which is
									// written and hashed, then puts its last 64 bytes in
									// cout[0..64).
									out.write(cout, cref, cpos - cref);
									cref = cpos;

								}

								out.closeEntry();
							}

							in.closeEntry();
						}

						// The last partial chunk goes through CL3.hmac, with the 20-byte result at
						// cout[1..20]. With cout[0] set to 0, these 21 bytes are what
						// extractFipsKey expects: a zero byte, then the 20 bytes it compares.
						CL3.hmac(enc, cout, 0, cpos, cout, 1);
						cout[0] = 0;

						// The entry is STORED, so ZipOutputStream needs its size and CRC before
						// putNextEntry.
						e_out = new ZipEntry("META-INF/FIPS.DAC");
						e_out.setMethod(ZipEntry.STORED);
						e_out.setSize(21);

						CRC32 crc = new CRC32();
						crc.update(cout, 0, 21);
						e_out.setCrc(crc.getValue());

						out.putNextEntry(e_out);
						out.write(cout, 0, 21);
						out.closeEntry();

						in.close(); out.close();

					}
					catch (Exception e)
					{
						System.err.println("Unable to process file `" + args[1] + "': " + e);
						System.exit(1);
					}

					// Without a key archive, an archive that has no trigger class entry is refused
					// here, after the pass, so nothing is written.
					if (args.length == 2 && ! patched)
					{
						System.err.println("Unable to find .../" + triggerClass + ".class - " +
							"class name obfuscated?");
						System.exit(1);
					}

					try
					{
						// The original file is replaced only after the full rewrite has succeeded
						// in memory.
						SslUtil.writeFileBytes(args[1], mem.toByteArray());
					}
					catch (Exception e)
					{
						System.err.println("Unable to write file `" + args[1] + "': " + e);
						System.exit(1);
					}

					System.out.println("File `" + args[1] + "' rewritten with META-INF/FIPS.DAC");
					System.exit(0);

				}
				else	/* VERIFY */
				{

					// With a key archive, that archive is checked first and its key is then used
					// to check args[1]; without one, args[1] supplies its own key. extractFipsKey
					// exits 1 on any failure, so reaching the message means success.
					byte[] key = args.length == 3 ? extractFipsKey(args[2], null) : null;
					extractFipsKey(args[1], key);

					System.out.println("File `" + args[1] + "' successfully verified" +
						(args.length == 2 ? "." : " using unscrambled archive `" + args[2] + "'."));
					System.exit(0);

				}
					

			}
			else
			{

				System.err.println("Unknown command or wrong syntax. Try -help.");
				System.exit(1);

			}

		}
		catch (Exception e)
		{
			// Setting the PRINT.STACKTRACE system property to any value adds the stack trace
			// before the error line.
			if (System.getProperty("PRINT.STACKTRACE") != null)
				e.printStackTrace();

			System.err.println("Command failed: " + e);
			System.exit(1);
		}

		// Reached after -signcode and -signfinlet finish normally.
		System.exit(0);
	}

    /**
     * Matches value against pattern, where '*' stands for any run of characters, possibly empty,
     * and every other character must match exactly. The pattern is consumed one literal at a time:
     * after one or more stars the value is scanned forward to the next occurrence of that literal;
     * otherwise the literal must be the very next character. An empty pattern matches only an
     * empty value.
     */
    public static boolean wildcardMatch(String value, String pattern)
    {
        int n = value.length(), m = pattern.length();
        boolean multi;
        int i = 0, j = 0;
        char c;

        // Example: value abc and pattern a*c. The a matches at i=0, the star sets multi, and c is
        // searched from i=1, skipping b, and found at i=2. The pattern is used up with i = n = 3,
        // so the result is true.
        while (j < m)
        {
            multi = false;
            while ((c = pattern.charAt(j++)) == '*')
            {
                // A trailing star accepts whatever is left of the value, including nothing.
                if (j == m)
                    return true;
                multi = true;
            }

            while (true)
            {
                if (i == n)
                    return false;
                if (value.charAt(i++) == c)
                    break;
                if (! multi)
                    return false;
            }
        }

        return i == n;
    }

    /**
     * Chooses the store by the token string: "pkcs11:" plus a library name opens a PKCS#11 token
     * and loads its objects with the password, the exact word windows loads the Windows providers
     * without using the password, and anything else is decoded as a key store file with the
     * password. Any exception prints a message and exits 1, so callers need no error handling.
     */
    public static ObjectStore openToken(String token, String password) {
        ObjectStore keyStore = null;
        try
        {
            if (token.startsWith("pkcs11:"))
            {
                keyStore = new Pkcs11Token(token.substring(7));
                ((Pkcs11Token)keyStore).loadObjects(password);
            }
            else if ("windows".equals(token))
            {
                keyStore = new MscapiKeyStore(null);
                ((MscapiKeyStore)keyStore).refreshAll();
            }
            else
            {
                keyStore = (ObjectStore) SslUtil.decodeObject(SslUtil.openKeyStore(token), password, null);
            }
        }
        catch (Exception e)
        {
            String message = e.toString();

            // StoreException codes 3 and 2 get specific messages; other codes and other exceptions
            // print their toString.
            if (e instanceof StoreException)
            {
                int code = ((StoreException) e).code;

                if (code == 3)
                {
                    message = "Token has been tampered with or your password is wrong";
                }
                if (code == 2)
                {
                    message = "Unknown token format";
                }
            }
            System.err.println("Failed to open token: " + message);
            System.exit(1);
        }
        return keyStore;
    }

    /**
     * Returns the first certificate of the given type whose name, or any value of the three listed
     * subject attributes in that order, matches pattern. Certificates are tried in store order, so
     * the earliest match wins. With no match it prints a message and exits 1, and the trailing
     * return null is never reached.
     */
    public static Certificate2 findCertificate(ObjectStore store, int type, String pattern)
    {
        Certificate2[] certs = store.getCertificates(type);
        for (int i = 0; i < certs.length; ++i)
        {
            Certificate2 cert = certs[i];
            if (cert.name != null && wildcardMatch(cert.name, pattern))
            {
                return cert;
            }
            DerCursor name = cert.getSubject();
            int[] attributes = {316532, 316540, 316539};
            for (int k = 0; k < 3; ++k)
            {
                String value;
                // The index m rises until findStringByIndex returns null, so every repeated value
                // of an attribute is tried.
                for (int m = 0; (value = name.findStringByIndex(attributes[k], m++)) != null; )
                {
                    if (wildcardMatch(value, pattern))
                        return cert;
                }
            }
        }

        System.err.println("Unable to find a matching certificate.");
        System.exit(1);
        return null;
    }

    /**
     * Checks an archive's META-INF/FIPS.DAC and returns the 14-byte key used. With knownKey null,
     * the key is first searched in the trigger class by the same window rule as the insert pass;
     * otherwise knownKey is used as given. A missing key, a missing or short DAC entry or a MAC
     * mismatch each print a message and exit 1, so a returned key always means the archive
     * verified.
     */
    public static byte[] extractFipsKey(String file, byte[] knownKey)
    {
        String triggerClass = System.getProperty("FIPS.TRIGGER.CLASS", "CL3");
        String entryName = "/" + triggerClass + ".class";

        ZipFile zipFile = null; ZipInputStream in = null;

        try
        {
            // The archive is opened twice: ZipFile gives direct access to the trigger class, and
            // ZipInputStream reads entries in stream order, as the insert pass wrote them.
            zipFile = new ZipFile(file);
            in = new ZipInputStream(new FileInputStream(file));
        }
        catch (Exception e)
        {
            System.err.println("Cannot open file `" + file + "': " + e);
            System.exit(1);
        }

        try
        {
            byte buf[] = new byte[65536];
            int i, j = 0;
            byte key[] = knownKey;

            /* EXTRACT KEY FROM CLASS */

            if (key == null)
            {

                search:
                for (Enumeration zipEntries = zipFile.entries(); zipEntries.hasMoreElements(); )
                {
                    ZipEntry e_in = (ZipEntry) zipEntries.nextElement();

                    if (e_in.toString().endsWith(entryName))
                    {
                        InputStream ms = zipFile.getInputStream(e_in);

                        do
                        {
                            // The class is read into buf until buf fills or the stream ends, and
                            // only then scanned for the key window.
                            i = ms.read(buf, j, buf.length - j);
                            if ((j += (i < 0 ? 0 : i)) == buf.length || i < 0)
                            {
                                for (int pos = 14; pos < j; pos++)
                                {
                                    if (buf[pos - 14] == 0x1B && buf[pos - 13] == 0x0B &&
                                    	buf[pos - 12] == 0x17 && buf[pos - 11] == 0x08)
                                    {
                                        int sum = 0;

                                        for (int j1 = pos - 8; j1 < pos; j1++)
                                            sum += buf[j1];

                                        if (sum == (buf[pos - 10] - 1) * 126 + buf[pos - 9] - 1) {
                                            key = new byte[14];
                                            System.arraycopy(buf, pos - 14, key, 0, 14);
                                            break search;
                                        }
                                    }
                                }
                            }
                        } while (i > 0);
                    }
                }

                if (key == null)
                {
                    System.err.println("Unable to find key in file .../" + triggerClass + ".class!");
                    System.exit(1);
                }

            }

            // dec is keyed exactly as enc is in the insert pass.
            CL3 dec = CL3.hmacContext(null, CL3.SHA1, key, 0, 14);
        
            /* DECODE FIPS.DAC */

            byte mac2[] = null;
            boolean truncated = false;

            ZipEntry e_in;
            int cref = 0;
        
            while ((e_in = in.getNextEntry()) != null)
            {

                String path = e_in.getName().toUpperCase();

                if (path.equals("META-INF/FIPS.DAC"))
                {
                    // The DAC's 21 bytes must arrive in one read; a shorter read marks it
                    // truncated, which leads to the failure exit.
                    if (in.read(mac2 = new byte[21]) != mac2.length)
                    {
                        truncated = true;
                        break;
                    }
                }
                else if (! path.startsWith("META-INF/"))
                {
                    // Mirrors the insert pass: bytes of every non-META-INF entry, in stream order,
                    // fill buf, and each full 64 KiB chunk goes to CL3.hmac with dec. cref is the
                    // fill level. Insert skips the same entries, so changing either filter breaks
                    // verification.
                    while ((i = in.read(buf, cref, buf.length - cref)) > 0)
                    {
                        if ((cref += i) == buf.length) {
                            cref = 0;
                            CL3.hmac(dec, buf, 0, buf.length, null, 0);
                        }
                    }
                }

                in.closeEntry();
            }

            if (! truncated)
            {
                if (mac2 == null)
                {
                    System.err.println("Unable to find META-INF/FIPS.DAC in `" + file + "'.");
                    System.exit(1);
                }

                // The final partial chunk is hashed last, and the 20-byte result overwrites the
                // start of buf.
                CL3.hmac(dec, buf, 0, cref, buf, 0);

                // Accepted only if the leading byte is zero and the 20 bytes equal the final CL3.hmac
                // output. Anything else falls through to the failure exit.
                if (mac2[0] == 0 && SslUtil.regionMatches(buf, 0, mac2, 1, 20))
                {
                    return key;
                }
            }

        }
        catch (Exception e)
        {
            System.err.println("Unable to process file `" + file + "': " + e);
            System.exit(1);
        }
        finally
        {
            // Both handles are closed in finally, and any close error is ignored.
            try { zipFile.close(); } catch (Exception e) { }
            try { in.close(); } catch (Exception e) { }
        }

        // Reached when the MAC differs or the DAC entry was truncated.
        System.out.println("Failed to verify file `" + file + "'!");
        System.exit(1);
        return null;
    }

}

/*
 * Drives the client side of an SSL/TLS handshake on top of SslSession: it sends the hellos and key
 * material and checks each server message as it arrives. handleMessage is the single entry for
 * incoming handshake messages. Mode 0 routes SSLv2-format messages to the V2 handlers, and any
 * other mode routes record-layer types to the remaining handlers. The bitmask pendingFlags, shared
 * by every handler, holds the message kinds accepted next; each handler checks its input, appends
 * it to the transcript with appendInput and sets the next mask, so messages must come in that
 * order. Negotiated state lives in pendingSecurity, a SessionCacheEntry found by context, address
 * and port, which is released, replaced or retained as resumption succeeds or fails.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.IOException;

public class TlsHandshake extends SslSession {
    /**
     * Server port; together with address and params it keys every SessionCacheEntry lookup and
     * replacement in this class.
     */
    private int port;
    /**
     * Set once a certificate request is accepted; handleServerHelloDone then sends the client
     * certificate or, when none was chosen, a warning alert.
     */
    private boolean certificateRequested;

    /**
     * Starts a handshake or renegotiation and returns the result of sending the client hello. A
     * call with a new context is ignored, returning 0, unless the previous handshake finished
     * (pendingFlags is 64, set after the server's Finished). With a null context the current
     * params are kept and pendingFlags is not checked.
     */
    public synchronized int beginHandshake(SSLContext context) {
        if (context != null && this.pendingFlags != 64) {
            return 0;
        }
        this.state = 0;
        // Only a server hello (bit 2) is accepted next.
        this.pendingFlags = 2;
        if (context != null) {
            this.params = context;
            // The entry tied to the old context is released before the lookup below runs against
            // the new params.
            SessionCacheEntry.release(this.pendingSecurity, this, true);
        }
        // A found entry that holds session data makes sendClientHello offer that session for
        // resumption.
        this.pendingSecurity = SessionCacheEntry.find(this.params, this.address, this.port, this.params.timeouts[1]);
        return sendClientHello();
    }

    /**
     * Any warning alert during the handshake is answered with 40, the code the handlers also
     * return for handshake failures.
     */
    public int handleWarningAlert(int level, int description) {
        return 40;
    }

    /**
     * Dispatches one incoming message of type t found at p[offset..offset+length). Each type is
     * accepted only when its bit is set in pendingFlags. Mode 0 treats t as an SSLv2 message type
     * and turns any rejection or thrown exception into -1. Other modes return 10 for a message
     * that is out of order or of unknown type, and do not catch exceptions.
     */
    public int handleMessage(byte[] p, byte t, int offset, int length, int mode) {
        if (mode == 0) {
            try {
                switch (t) {
                    case (byte) 4:
                        if ((this.pendingFlags & 2) != 0) {
                            return handleServerHelloV2(p, offset, length);
                        }
                        return -1;
                    case (byte) 5:
                        if ((this.pendingFlags & 4) != 0) {
                            return handleServerVerifyV2(p, offset, length);
                        }
                        return -1;
                    case (byte) 6:
                        if ((this.pendingFlags & 16) != 0) {
                            return handleServerFinishedV2(p, offset, length);
                        }
                        return -1;
                    case (byte) 7:
                        if ((this.pendingFlags & 32) != 0) {
                            // The request is rejected through handleRequestCertificateV2, whose -1
                            // is returned as the offset.
                            offset = handleRequestCertificateV2(p, offset, length);
                            break;
                        }
                        return -1;
                    default:
                        return -1;
                }
                return offset;
            } catch (Throwable e) {
                return -1;
            }
        }
        switch (t) {
            case (byte) 0:
                // A type 0 message restarts the handshake only after a finished one (bit 64);
                // otherwise it is ignored. Failures while restarting are swallowed, so the message
                // still yields 0.
                if ((this.pendingFlags & 64) != 0) {
                    try {
                        this.reader.startHandshake((SSLContext) null);
                    } catch (Exception e2) {
                    }
                }
                return 0;
            case (byte) 2:
                if ((this.pendingFlags & 2) != 0) {
                    return handleServerHello(p, offset, length);
                }
                break;
            case (byte) 11:
                // Mask 5 admits bits 1 and 4; mask 9 below admits bits 1 and 8.
                if ((this.pendingFlags & 5) != 0) {
                    return handleCertificate(p, offset, length);
                }
                break;
            case (byte) 12:
                if ((this.pendingFlags & 9) != 0) {
                    return handleServerKeyExchange(p, offset, length);
                }
                break;
            case (byte) 13:
                if ((this.pendingFlags & 32) != 0) {
                    return handleCertificateRequest(p, offset, length);
                }
                break;
            case (byte) 14:
                if ((this.pendingFlags & 128) != 0) {
                    return handleServerHelloDone(p, offset, length);
                }
                break;
            case (byte) 20:
                if ((this.pendingFlags & 16) != 0) {
                    int result;
                    // After a good Finished the key material is cleared, bit 64 allows a later
                    // restart, and the session is kept in the cache for resumption.
                    if ((result = processFinished(p, offset, length)) == 0) {
                        clearKeys();
                        this.pendingFlags = 64;
                        SessionCacheEntry.retain(this.pendingSecurity, this);
                        return 0;
                    }
                    return result;
                }
                break;
        }
        // Types whose bit is not set, and unknown types, fall through to 10.
        return 10;
    }

    /**
     * Parses the server key exchange: a run of two-byte-length-prefixed parameters, then a
     * signature unless the server sent no certificate. On success the parameters become serverKey
     * for sendClientKeyExchange and the message joins the transcript. The next mask keeps a
     * pending certificate-request bit and adds 128 for server hello done. Returns 47 for a bad
     * layout and 40 when the size limit or signature check fails.
     */
    private int handleServerKeyExchange(byte[] p, int offset, int length) {
        int remaining = length - 4;
        int ptr = offset + 4;
        int i = 0;
        // Suites whose key-exchange field (bits 8 to 11) equals 256 carry two parameters; all
        // others carry three.
        int min = (SslSession.tableLookup(this.pendingSecurity.cipherSuite) & 3840) == 256 ? 2 : 3;
        // Each pass needs at least a length prefix and one byte. A zero length or reaching min
        // stops the scan, so i == min means every parameter was found.
        while (remaining >= 3) {
            int sigLen = CL3.readShort(p, ptr);
            if (sigLen == 0) {
                break;
            }
            ptr += 2 + sigLen;
            remaining -= 2 + sigLen;
            i++;
            if (i >= min) {
                break;
            }
        }
        if (i == min) {
            // The bytes from the first prefix through the last parameter, ptr - (offset + 4) of
            // them, are imported as the key.
            this.serverKey = CL3.importKey(CL3.FORMAT_KEY_EXCHANGE, p, offset + 4, ptr - (offset + 4));
            // finSize counts the parameter bytes, the span hashed for the signature check.
            int finSize = (length - 4) - remaining;
            int plength = -3;
            Certificate2 crt;
            // Without a peer certificate no signature may follow, so plength 0 must match an empty
            // remainder. With a certificate, a remainder of two bytes or less leaves plength at
            // -3, which matches nothing and yields 47.
            if ((crt = this.pendingSecurity.peerCertificate) == null) {
                plength = 0;
            } else if (remaining > 2) {
                // keyKind 1 expects a signature of the certificate's blockSize. Otherwise a
                // signature starting with byte 48 is taken whole, and any other is assumed to
                // carry a two-byte length.
                plength = crt.keyKind == 1 ? crt.blockSize : p[ptr] == 48 ? remaining : remaining - 2;
            }
            // When the expected length is two short of the remainder, the remainder is re-read
            // from the prefix. Example: blockSize 128 and 130 bytes left give plength 128; the
            // prefix reads 128, ptr skips it, and the check below passes.
            if (plength == remaining - 2) {
                remaining = CL3.readShort(p, ptr);
                ptr += 2;
            }
            if (plength == remaining) {
                // When bit 4096 is set, the imported key may be at most 64 bytes.
                if ((SslSession.tableLookup(this.pendingSecurity.cipherSuite) & 4096) == 0 || CL3.keySizeBytes(this.serverKey) <= 64) {
                    if (crt != null) {
                        try {
                            byte[] hout = hashServerParams(p, offset + 4, finSize, null, 0, crt.keyKind == 1);
                            // A good signature sets crt to null, which the next test treats as
                            // success. A bad or throwing check leaves crt set and gives 40.
                            if (crt.verify(hout, 0, hout.length, crt.keyKind == 0 ? 0 : 16777216, p, ptr, remaining)) {
                                crt = null;
                            }
                        } catch (Exception ex) {
                            this.failure = ex;
                        }
                    }
                    if (crt == null) {
                        appendInput(p, offset, length);
                        this.pendingFlags = (this.pendingFlags & 32) | 128;
                        return 0;
                    }
                }
                return 40;
            }
        }
        return 47;
    }

    /**
     * Answers the server's hello done by sending the client's flight, in a fixed order. The
     * certificate, or warning alert 41 when none was chosen, comes before the key exchange. The
     * certificate verify signs a transcript that already holds the key exchange. deriveKeys needs
     * the secret that sendClientKeyExchange stores. Bit 1 is then the only one set, and
     * sendFinished's result is returned.
     */
    private int handleServerHelloDone(byte[] p, int offset, int length) {
        // The server's message enters the transcript first, because sendCertificateVerify signs
        // the whole buffer.
        appendInput(p, offset, length);
        int result;
        if (this.certificateRequested) {
            if (this.pendingSecurity.localCertificate == null) {
                if (sendAlert(1, 41) != 0) {
                    return -1;
                }
            } else if ((result = sendCertificates()) != 0) {
                return result;
            }
        }
        if ((result = sendClientKeyExchange()) != 0) {
            return result;
        }
        if (this.pendingSecurity.localCertificate != null && (result = sendCertificateVerify()) != 0) {
            return result;
        }
        deriveKeys();
        this.pendingFlags = 1;
        return sendFinished(true);
    }

    /**
     * Checks the server certificate, parsed by parseCertificates, against the key kinds in the
     * suite's upper 16 bits. i becomes 1 for an accepted key. It becomes 2 when the suite also
     * uses key-exchange field 256 and, if bit 4096 is set, the key's blockSize is at most 64.
     * Returns 47 when no kind matches.
     */
    private int handleCertificate(byte[] p, int offset, int length) {
        int result;
        if ((result = parseCertificates(p, offset, length)) != 0) {
            return result;
        }
        Certificate2 crt = this.pendingSecurity.peerCertificate;
        int i = 0;
        int m = SslSession.tableLookup(this.pendingSecurity.cipherSuite);
        int bx = m >>> 16;
        // each byte of the upper half names a key kind the suite accepts
        do {
            // Kind 1 in the suite pairs with certificate keyKind 1, and kind 2 with keyKind 0;
            // only the low 7 bits of each byte are compared.
            if ((bx & 127) == 1 && crt.keyKind == 1) {
                i = 1;
                if ((m & 3840) == 256 && ((m & 4096) == 0 || crt.blockSize <= 64)) {
                    i = 2;
                }
                break;
            }
            if ((bx & 127) == 2 && crt.keyKind == 0) {
                i = 1;
                break;
            }
        } while ((bx >>>= 8) != 0);
        if (i != 0) {
            // 40 admits a key exchange (8) or certificate request (32). 168 also admits server
            // hello done (128), because sendClientKeyExchange can then encrypt with the
            // certificate key alone.
            this.pendingFlags = i == 1 ? 40 : 168;
            appendInput(p, offset, length);
            return 0;
        }
        return 47;
    }

    /**
     * Parses a certificate request: a count of certificate types, the type bytes, then a
     * two-byte-length authority list passed to findClientCertificate. The first type of 1 or 2
     * that yields a certificate is used. If none does, localCertificate stays null and
     * handleServerHelloDone sends a warning alert. In either case the request is recorded, bit 128
     * is set and the message is appended.
     */
    private int handleCertificateRequest(byte[] p, int offset, int length) {
        // A server that sent no certificate may not ask for one, so this gives 40.
        if (this.pendingSecurity.peerCertificate == null) {
            return 40;
        }
        int mask = SslSession.tableLookup(this.pendingSecurity.cipherSuite);
        int i;
        int listLength;
        int al;
        // With n type bytes the list length must be length - n - 7: 4 header bytes, the count byte
        // and the two-byte prefix. Example: length 20 and n 2 give 11, with the prefix read at
        // offset + 7.
        if ((i = p[offset + 4] & 255) > 0 && (listLength = length - i - 7) >= 0 && CL3.readShort(p, al = offset + i + 5) == listLength) {
            this.pendingSecurity.localCertificate = null;
            int j = 0;
            do {
                byte type;
                if ((type = p[offset + j + 5]) == 1 || type == 2) {
                    // Field 256 accepts either type. Field 768 accepts only the type matching the
                    // server key's kind (type 1 with keyKind 1, type 2 with keyKind 0) and skips
                    // the others. Any other field gives 47.
                    if ((mask & 3840) != 256) {
                        if ((mask & 3840) != 768) {
                            return 47;
                        }
                        if ((this.pendingSecurity.peerCertificate.keyKind != 1 || type != 1) && (this.pendingSecurity.peerCertificate.keyKind != 0 || type != 2)) {
                            continue;
                        }
                    }
                    try {
                        if ((this.pendingSecurity.localCertificate = this.params.findClientCertificate(this.peerInfo, p, al + 2, listLength, type == 1 ? 1 : 0, (mask & 4096) != 0)) != null) {
                            break;
                        }
                    } catch (Exception ex) {
                        // A failed lookup ends the handshake with 40 and keeps the exception in
                        // failure.
                        this.failure = ex;
                        return 40;
                    }
                }
            } while (++j < i);
            this.certificateRequested = true;
            this.pendingFlags = 128;
            appendInput(p, offset, length);
            return 0;
        }
        return 47;
    }

    /**
     * Checks the server hello and chooses between resuming the cached session and starting a full
     * handshake. A matching session id with the same suite and no compression derives keys at once
     * and sets bit 1. A different id drops the cached entry for a fresh one. A full handshake
     * needs an offered suite, zero compression and acceptance by params, and then expects a
     * certificate (4) or, for suites without key kinds, a key exchange (8).
     */
    private int handleServerHello(byte[] p, int offset, int length) {
        int sidoffset = 0;
        byte sidlen = (byte) 0;
        byte compression = (byte) 0;
        short cipher = (short) -1;
        if (length >= 39) {
            // Only version bytes 3 then 0 are accepted; anything else gives 47.
            if (p[offset + 4] != (byte) 3 || p[offset + 5] != (byte) 0) {
                return 47;
            }
            this.retries = 768;
            // The first four random bytes are read unsigned and passed on as seconds times 1000.
            this.params.onServerTime(this.peerInfo, (((long) CL3.readInt(p, offset + 6, 4)) & 4294967295L) * 1000);
            setServerRandom(p, offset + 6, 32);
            sidoffset = offset + 39;
            sidlen = p[sidoffset - 1];
            // The body is 42 fixed bytes plus the session id, so the length must match exactly.
            // Example: a 32-byte id needs length 74. Any mismatch leaves cipher at -1, which gives
            // 47.
            if (sidlen >= 0 && sidlen <= 32 && length - 42 == sidlen) {
                cipher = (short) CL3.readShort(p, sidoffset + sidlen);
                compression = p[sidoffset + sidlen + 2];
            }
        }
        if (cipher == -1) {
            return 47;
        }
        appendInput(p, offset, length);
        int mask = SslSession.tableLookup(cipher);
        try {
            // Resumption is tried only when the cached entry holds session data.
            if (this.pendingSecurity.sessionData != null) {
                if (this.pendingSecurity.sessionData.length == sidlen && CL3.regionMatches(p, sidoffset, this.pendingSecurity.sessionData, 0, sidlen)) {
                    // An anonymous suite (upper half zero) is resumed only if params allow
                    // anonymous peers.
                    if (cipher == this.pendingSecurity.cipherSuite && compression == 0 && ((mask & -65536) != 0 || this.params.allowAnonymous(this.peerInfo))) {
                        deriveKeys();
                        this.pendingFlags = 1;
                        return 0;
                    }
                    return 40;
                }
                // The old entry is released and a new one built for the same context, address and
                // port.
                SessionCacheEntry.release(this.pendingSecurity, this, false);
                this.pendingSecurity = new SessionCacheEntry(this.params.contextId, this.address, this.port, this.params.timeouts[1]);
            }
            this.pendingSecurity.sessionData = new byte[sidlen];
            System.arraycopy(p, sidoffset, this.pendingSecurity.sessionData, 0, sidlen);
            this.pendingSecurity.version = 768;
            short[] ids = this.params.suiteIds;
            int i = 0;
            // A suite the client never offered gives 40.
            while (i < ids.length && ids[i] != cipher) {
                i++;
            }
            if (i == ids.length) {
                return 40;
            }
            this.pendingSecurity.cipherSuite = cipher;
            if (compression != 0) {
                return 40;
            }
            if (!this.params.isAcceptable(this.peerInfo, this.pendingSecurity)) {
                return 40;
            }
            if ((mask & -65536) == 0 && !this.params.allowAnonymous(this.peerInfo)) {
                return 40;
            }
            this.pendingFlags = (mask & -65536) != 0 ? 4 : 8;
            return 0;
        } catch (Exception ex2) {
            this.failure = ex2;
            return 40;
        }
    }

    /**
     * Handles an SSLv2 server hello. Without a session hit it parses the certificate, picks a
     * suite, switches protocolVersion to 512 and sends a client master key holding a fresh 16-byte
     * secret. With a hit it reuses the cached secret. Both paths then take the server's connection
     * id, derive read and write keys with MD5 and send the client finished carrying that id,
     * leaving bit 4 for the server verify.
     */
    private int handleServerHelloV2(byte[] p, int offset, int length) {
        byte[] b;
        int nextkey = offset + 11;
        short cipherSuite = (short) 0;
        int length2 = 0;
        // The header needs version 2 at offset + 3, SSLv2 enabled, and three lengths whose sum
        // fits in the bytes after the 11-byte header. The sum is taken as a long so it cannot
        // overflow.
        if (length > 11 && CL3.readShort(p, offset + 3) == 2 && this.params.ssl2Enabled) {
            int certLength = CL3.readShort(p, offset + 5);
            int specsLength = CL3.readShort(p, offset + 7);
            int randomLength = CL3.readShort(p, offset + 9);
            if (certLength < 0 || specsLength < 0 || randomLength < 0 || (long) certLength + specsLength + randomLength > length - 11) {
                return -1;
            }
            // A zero session-hit byte means a full handshake.
            if (p[offset + 1] == (byte) 0) {
                if (this.pendingSecurity.sessionData != null) {
                    SessionCacheEntry.release(this.pendingSecurity, this, false);
                    this.pendingSecurity = new SessionCacheEntry(this.params.contextId, this.address, this.port, this.params.timeouts[1]);
                }
                byte[] enc = new byte[certLength];
                System.arraycopy(p, nextkey, enc, 0, enc.length);
                Certificate2 cert;
                try {
                    cert = new Certificate2(enc, null);
                    if (!this.params.checkCertificate(this.peerInfo, cert, false)) {
                        // A rejected or unparsable certificate returns 4.
                        return 4;
                    }
                } catch (Exception ex) {
                    this.failure = ex;
                    return 4;
                }
                int start = nextkey + enc.length;
                short[] ids = this.params.suiteIds;
                nextkey = start + specsLength;
                // pick the first configured suite whose 3-byte spec the server offers
                search:
                for (int i = 0; i < ids.length; i++) {
                    short id = ids[i];
                    if (id == 4 || id == 3) {
                        for (int j = start; j + 3 <= nextkey; j += 3) {
                            length2 = CL3.readInt(p, j, 3);
                            if (id == 4 && length2 == 65664 || id == 3 && length2 == 131200) {
                                cipherSuite = id;
                                break search;
                            }
                        }
                    }
                }
                // No shared suite returns 1.
                if ((this.pendingSecurity.cipherSuite = cipherSuite) == 0) {
                    return 1;
                }
                // The previous version is saved in retries before switching to 512.
                this.retries = this.protocolVersion;
                this.protocolVersion = 512;
                this.pendingSecurity.version = 512;
                // Suite 3 sends 11 secret bytes in the clear and suite 4 sends none; (id & 1) * 11
                // gives that. Example: suite 3 with a 128-byte certificate block makes the message
                // 10 + 11 + 128 = 149 bytes.
                int keysize = (cipherSuite & 1) * 11;
                int size = 10 + keysize + cert.blockSize;
                b = new byte[size];
                b[0] = (byte) 2;
                CL3.writeInt(length2, b, 1, 3);
                CL3.writeShort(keysize, b, 4);
                CL3.writeShort(cert.blockSize, b, 6);
                byte[] secret = new byte[16];
                this.pendingSecurity.secret = secret;
                CL3.fillRandom(null, secret, 0, 16);
                // Sixteen bytes are copied, but the encrypted block written at keysize + 10
                // overwrites what follows the clear part.
                if (keysize != 0) {
                    System.arraycopy(secret, 0, b, 10, 16);
                }
                this.pendingSecurity.peerCertificate = cert;
                // The remaining 16 - keysize secret bytes are encrypted with the server
                // certificate.
                byte[] encrypted = cert.publicEncrypt(0, null, secret, keysize, 16 - keysize);
                System.arraycopy(encrypted, 0, b, keysize + 10, encrypted.length);
                if (writeData(b, 0, size, false) != 0) {
                    return -1;
                }
            } else {
                // A session hit needs a cached session; the 33-byte buffer only holds the client
                // finished.
                if (this.pendingSecurity.sessionData == null) {
                    return -1;
                }
                b = new byte[33];
            }
            // The server's connection id, read after the specs at nextkey, becomes randoms[1].
            this.randoms[1] = new byte[randomLength];
            System.arraycopy(p, nextkey, this.randoms[1], 0, this.randoms[1].length);
            // key material: secret, tag byte, tail of our random, server's random
            byte[] input = new byte[33 + this.randoms[1].length];
            System.arraycopy(this.pendingSecurity.secret, 0, input, 0, 16);
            System.arraycopy(this.randoms[0], 16, input, 17, 16);
            System.arraycopy(this.randoms[1], 0, input, 33, this.randoms[1].length);
            // Tag bytes 48 and 49 ('0' and '1') make the two MD5 digests differ. The first digest
            // becomes the read key and the second the write key.
            input[16] = (byte) 48;
            CL3 msgDigest = CL3.md5Context(null);
            byte[] readKey = new byte[16];
            CL3.md5(msgDigest, input, 0, input.length, readKey, 0);
            this.reader.setKey(readKey);
            input[16] = (byte) 49;
            byte[] writeKey = new byte[16];
            CL3.md5(msgDigest, input, 0, input.length, writeKey, 0);
            this.writer.setKey(writeKey);
            // The client finished is type 3 followed by the connection id, and its send result is
            // returned.
            b[0] = (byte) 3;
            int keyLength = this.randoms[1].length;
            System.arraycopy(this.randoms[1], 0, b, 1, keyLength);
            this.pendingFlags = 4;
            return writeData(b, 0, keyLength + 1, true);
        }
        return -1;
    }

    /**
     * Expects the 16-byte challenge sent in the client hello, held in randoms[0][16..32), back
     * after the type byte; anything else gives -1. Bits 16 and 32 are set before the check,
     * allowing a server finished or certificate request next.
     */
    private int handleServerVerifyV2(byte[] p, int offset, int length) {
        this.pendingFlags = 48;
        if (length - 1 != 16 || !CL3.regionMatches(p, offset + 1, this.randoms[0], 16, 16)) {
            return -1;
        }
        return 0;
    }

    /**
     * Completes an SSLv2 handshake. The bytes after the type byte become the session id, and
     * params must accept the session with its secret. The connection is then marked open with
     * state 1, the entry is cached and the keys are cleared.
     */
    private int handleServerFinishedV2(byte[] p, int offset, int length) {
        this.pendingSecurity.sessionData = new byte[(length - 1)];
        System.arraycopy(p, offset + 1, this.pendingSecurity.sessionData, 0, length - 1);
        try {
            if (!this.params.isAcceptable(this.peerInfo, this.pendingSecurity, this.pendingSecurity.secret)) {
                return -1;
            }
        } catch (Exception ex) {
            this.failure = ex;
            return -1;
        }
        this.state = 1;
        // The write timeout is cleared and the read timeout set from timeouts[0] for the open
        // connection.
        this.writer.setTimeout(0L);
        this.reader.setTimeout((long) this.params.timeouts[0]);
        // In non-blocking mode a thread waiting on this object is woken and this one waits until
        // notified; an interrupt just ends the wait.
        if (!this.blocking && this.waiting) {
            notifyAll();
            this.waiting = false;
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        SessionCacheEntry.retain(this.pendingSecurity, this);
        clearKeys();
        return 0;
    }

    /**
     * Client authentication is refused under SSLv2: after setting bit 16 this returns -1, which
     * handleMessage passes on as failure.
     */
    private int handleRequestCertificateV2(byte[] p, int offset, int length) {
        this.pendingFlags = 16;
        return -1;
    }

    /**
     * Builds and sends the client hello. It uses record format unless SSLv2 is enabled and the
     * cached version is not above 512, in which case an SSLv2-format hello with the same suites is
     * sent. suiteIds must be non-empty, because the record-format loop reads the first id
     * unconditionally.
     */
    private int sendClientHello() {
        short[] ids = this.params.suiteIds;
        int sidlen = this.pendingSecurity.sessionData == null ? 0 : this.pendingSecurity.sessionData.length;
        // On a first hello the version comes from the cached session when resuming, and otherwise
        // from params; a 0 version fails with -1. On a later hello the current version is saved in
        // retries.
        if (this.protocolVersion == 0) {
            this.protocolVersion = sidlen != 0 ? this.pendingSecurity.version : this.params.getProtocolVersion();
            if (this.protocolVersion == 0) {
                return -1;
            }
        } else {
            this.retries = this.protocolVersion;
        }
        if (!this.params.ssl2Enabled || this.pendingSecurity.version > 512) {
            generateRandom();
            // The 43 fixed bytes are header 4, version 2, random 32, id length 1, suite-list
            // length 2 and compression 2; the id and 2 bytes per suite are added. Example: no id
            // and 3 suites give 49 bytes, with suites at 41, 43 and 45.
            appendInput(null, 0, 43 + sidlen + 2 * ids.length);
            byte[] buf = this.inputBuffer;
            buf[4] = (byte) 3;
            System.arraycopy(this.randoms[0], 0, buf, 6, 32);
            if ((buf[38] = (byte) sidlen) != 0) {
                System.arraycopy(this.pendingSecurity.sessionData, 0, buf, 39, sidlen);
            }
            int i = sidlen + 39;
            CL3.writeShort(ids.length * 2, buf, i);
            int i2 = 0;
            do {
                short id = ids[i2];
                i += 2;
                CL3.writeShort(id, buf, i);
                i2++;
            } while (i2 < ids.length);
            // One compression method is offered; its count byte follows the last suite.
            buf[i + 2] = (byte) 1;
            // The record length excludes the 4-byte handshake header.
            return sendRecord(1, buf, 0, this.inputLength - 4, true);
        }
        // SSLv2-compatible hello with 3-byte cipher specs
        int specsLength = 3 * ids.length;
        // Reserves the 9-byte header, the 16-byte challenge, the id and 3 bytes per suite, plus 6
        // spare bytes for the extra specs that ids 4 and 3 add.
        appendInput(null, 0, 31 + specsLength + sidlen);
        byte[] buf = this.inputBuffer;
        buf[0] = (byte) 1;
        buf[1] = (byte) 3;
        int length = 9;
        for (int i = 0; i < ids.length; i++) {
            int spec = 0;
            short s = ids[i];
            if (s == 4) {
                spec = 65664;
            } else if (s == 3) {
                spec = 131200;
            }
            if (spec != 0) {
                CL3.writeInt(spec, buf, length, 3);
                length += 3;
                specsLength += 3;
            }
            // Each suite id goes in the low two bytes of a 3-byte spec. Ids 4 and 3 are preceded
            // by an extra spec, which also grows specsLength.
            CL3.writeShort(s, buf, length + 1);
            length += 3;
        }
        CL3.writeShort(specsLength, buf, 3);
        CL3.writeShort(sidlen, buf, 5);
        if (sidlen != 0) {
            System.arraycopy(this.pendingSecurity.sessionData, 0, buf, length, sidlen);
            length += sidlen;
        }
        // Only the last 16 bytes of randoms[0] are filled. They form the challenge that
        // handleServerVerifyV2 checks and that key derivation uses.
        this.randoms[0] = new byte[32];
        CL3.fillRandom(null, this.randoms[0], 16, 16);
        CL3.writeShort(16, buf, 7);
        System.arraycopy(this.randoms[0], 16, buf, length, 16);
        length += 16;
        this.inputLength = length;
        return writeData(buf, 0, length, true);
    }

    /**
     * Sends the certificate verify for the chosen client certificate. With version 769 the whole
     * transcript is signed, with MD5 plus SHA-1 for keyKind 1 and SHA-1 otherwise. Other versions
     * use finishedHash with flag 272 or 256. The body is a two-byte length followed by the
     * signature, and any exception gives 40.
     */
    private int sendCertificateVerify() {
        try {
            byte[] digest = this.protocolVersion == 769 ? this.pendingSecurity.localCertificate.sign(this.inputBuffer, 0, this.inputLength, this.pendingSecurity.localCertificate.keyKind == 1 ? Certificate2.HASH_MD5_SHA1 : Certificate2.HASH_SHA1) : finishedHash(null, null, 0, this.pendingSecurity.localCertificate.keyKind == 1 ? 272 : 256);
            // The signature is computed before this message is appended, so it covers only earlier
            // messages.
            int al = appendInput(null, 0, digest.length + 6);
            CL3.writeShort(digest.length, this.inputBuffer, al + 4);
            System.arraycopy(digest, 0, this.inputBuffer, al + 6, digest.length);
            return sendRecord(15, this.inputBuffer, al, digest.length + 2, false);
        } catch (Exception ex) {
            this.failure = ex;
            return 40;
        }
    }

    /**
     * Sends the client key exchange and derives the 48-byte session secret. For key-exchange field
     * 256, a premaster secret is built with first byte 3 and 46 random bytes from index 2. It is
     * encrypted under the key from the server key exchange if one arrived, and otherwise under the
     * certificate key.
     */
    private int sendClientKeyExchange() {
        byte[] finished = null;
        byte[] prm = null;
        int msglen = 0;
        if ((SslSession.tableLookup(this.pendingSecurity.cipherSuite) & 3840) == 256) {
            prm = new byte[48];
            CL3.fillRandom(null, prm, 2, 46);
            prm[0] = (byte) 3;
            if (this.serverKey == null) {
                finished = this.pendingSecurity.peerCertificate.publicEncrypt(0, null, prm, 0, 48);
            } else {
                finished = new byte[CL3.keySizeBytes(this.serverKey)];
                CL3.rsaEncrypt(this.serverKey, CL3.RSA_PAD_PKCS1, null, prm, 0, 48, finished, 0);
            }
        }
        int cl = appendInput(null, 0, (msglen + 4) + finished.length);
        int byteoff = cl + 4;
        if (msglen != 0) {
            CL3.writeShort(finished.length, this.inputBuffer, byteoff);
            byteoff += 2;
        }
        System.arraycopy(finished, 0, this.inputBuffer, byteoff, finished.length);
        // serverKey is cleared once used, so a later handshake cannot pick it up.
        this.serverKey = null;
        if (sendRecord(16, this.inputBuffer, cl, finished.length + msglen, msglen > 2) != 0) {
            return -1;
        }
        // The premaster bytes, both randoms, and a flag set for version 769 or a suite whose high
        // byte is 254 feed prf. The result is stored as the secret before handleServerHelloDone
        // calls deriveKeys.
        this.pendingSecurity.secret = prf(prm, 4, this.randoms[0], this.randoms[1], 48, 0, this.protocolVersion == 769 || (this.pendingSecurity.cipherSuite & 65280) == 65024);
        return 0;
    }

    /**
     * port is assigned before startHandshake runs, so that cache lookups keyed on it during the
     * handshake see the right value.
     */
    public TlsHandshake(SSLSocket sock, boolean halfClose, SSLContext context, int port, boolean blocking) throws IOException, SslException {
        this.port = port;
        startHandshake(sock, halfClose, 0, context, blocking);
    }
}

/*
 * Runs the record-level and key-schedule part of an SSL 3.0/TLS 1.0 session, and leaves handshake
 * messages to subclasses through beginHandshake, handleMessage and handleWarningAlert.
 * startHandshake creates a writer and a reader SslEngine and lets the subclass start. It then
 * waits, either on this monitor or by reading records itself, until processFinished moves state
 * from 0 to 1. Incoming record payloads go through processRecords, which reassembles messages and
 * dispatches them, while handshake bytes gather in inputBuffer through appendInput, which is the
 * transcript hashed by finishedHash and prf. deriveKeys expands the pending master secret into
 * per-side keys, which sendFinished installs in the writer and an accepted change-cipher message
 * installs in the reader; teardown ends in closeInternal, reached from close, closeGracefully and
 * the error paths.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public abstract class SslSession
{
    /**
     * Byte forms of the seven PRF labels, chosen by index in prf (deriveKeys passes 5). The
     * platform charset is used only if the ISO8859_1 conversion throws.
     */
    public static final byte[][] LABELS = new byte[7][];
    /**
     * 64-byte pad blocks of 0x36 and 0x5C. finishedHash copies only the first 48 of each, and its
     * SHA-1 steps use just 40 of them.
     */
    public static final byte[] IPAD, OPAD;
    /**
     * Two 4-byte sender labels indexed by side. sendFinished hashes with this side's entry, and
     * processFinished checks the peer's entry at side ^ 1.
     */
    public static final byte[][] SENDER_LABELS;
    /**
     * Per-suite bit fields read by deriveKeys through tableLookup. The low nibble picks the MAC
     * key size, bits 0xf0 the cipher key class, and bits 0x2000 and 0x4000 the exportable
     * variants.
     */
    public static final int[] LOOKUP_TABLE;

    static
    {
        String[] ss = { "client finished", "server finished", "client write key", "server write key",
                        "master secret", "key expansion", "IV block" };
        for (int i = 0; i < LABELS.length; i++)
        {
            try
            {
                LABELS[i] = ss[i].getBytes("ISO8859_1");
            }
            catch (Throwable t)
            {
                LABELS[i] = ss[i].getBytes();
            }
        }
        IPAD = new byte[64];
        OPAD = new byte[64];
        int i = 0;
        do
        {
            IPAD[i] = 0x36;
            OPAD[i] = 0x5C;
        }
        while (++i < 64);
        byte[] r1 = { 0x43, 0x4c, 0x4e, 0x54 };
        byte[] r2 = { 0x53, 0x52, 0x56, 0x52 };
        SENDER_LABELS = new byte[][] { r1, r2 };
        LOOKUP_TABLE = new int[] 
        {
        0, -2105474815, -2105474814, -2105462511,
        -2105474799, -2105474798, -2105462495, -2105474750,
        -2105462478, -2105474766, -2105474734, 274994,
        262706, 262738, 209458, 197170,
        197202, 144178, 131890, 131922,
        78642, 66354, 66386, 13073,
        785, 13106, 818, 850,
        -2105458382, 148274, -2105458414, 148242,
        131858 };
    }
    
    /**
     * Folds the low byte of a cipher suite into the 33-entry table. Bytes 0..32 index directly,
     * 0x62..0x66 drop by 0x46 onto 28..32, and 0xfe/0xff drop by 0xf5 onto 9/10; for example 0x64
     * gives index 30. Any other low byte falls outside the table.
     */
    public static int tableLookup(int cipherSuite)
    {
        int i = cipherSuite & 0xff;
        if (i >= 0x62)
            i -= (i >= 0xfe ? 0xf5 : 0x46);
        return LOOKUP_TABLE[i];
    }

    /**
     * Set to null once closeInternal or closeGracefully has closed or restored the socket, so
     * later close paths skip it.
     */
    public SSLSocket socketLink;
    /**
     * When true, closing waits for the peer's closing alert and may hand the socket back through
     * closeOrRestore(true) instead of closing it.
     */
    public boolean halfClose;
    /**
     * Set by sendFinished. processFinished sends its own Finished only while this is false, and
     * clearKeys resets it.
     */
    private boolean handshakeDone;
    public int protocolVersion; // SSL Protocol version
    public SslEngine reader, writer;
    /**
     * 0 while handshaking, 1 once processFinished accepts the peer, 2 after closeGracefully starts
     * closing, and 3 after closeInternal; most entry points stop once it is 3.
     */
    public int state;
    /**
     * Bit 0x01 suppresses the closing alerts sent by closeGracefully and the reply to a peer's
     * closing alert.
     */
    public int flags;
    public SSLContext params;
    public Object peerInfo;
    public InetAddress address;
    /**
     * pendingSecurity holds the parameters being negotiated (secret, suite, certificates);
     * processFinished copies the reference into activeSecurity.
     */
    public SessionCacheEntry pendingSecurity, activeSecurity;
    /**
     * Indexed by side: generateRandom fills randoms[side] and setServerRandom fills the other
     * slot. Key expansion feeds randoms[1] before randoms[0].
     */
    public final byte[][] randoms = new byte[2][];
    /**
     * Filled per side by deriveKeys. The writer takes the entry at side and the reader the entry
     * at side ^ 1.
     */
    private final byte[][] macKeys = new byte[2][];
    private final byte[][] encKeys = new byte[2][];
    private final byte[][] ivs = new byte[2][];
    /**
     * 0 or 1; selects which random, key set and sender label belong to this end.
     */
    private int side;
    public CL3 serverKey;
    /**
     * Growing handshake transcript. inputLength counts its valid bytes, and bytes past it are
     * scratch room that appendInput reserves.
     */
    public byte[] inputBuffer;
    public int inputLength;

    /**
     * Message being reassembled across records by processRecords; null when no message is pending.
     */
    private byte[] resume;
    /**
     * Expected total size of the pending message, header included.
     */
    private int messageLength;
    /**
     * Bytes of the pending message already copied into resume.
     */
    private int recordOffset;
    /**
     * Two-byte scratch reused for outgoing alerts and for the one-byte change-cipher message in
     * sendFinished.
     */
    private byte[] alertBytes = new byte[2];
    /**
     * Bit 0x01 must be set before an incoming change-cipher message is accepted; accepting one
     * leaves the value 0x10.
     */
    public int pendingFlags;
    public int retries;
    /**
     * First error seen. Most paths set it only while it is null, so the original cause survives
     * for startHandshake and close to rethrow.
     */
    public Exception failure;
    public boolean blocking;
    public boolean connected;
    /**
     * 0 while open, 1 after a non-hard closeInternal (reported as a handshake failure), and -1
     * after an orderly close; close throws whenever it is nonzero.
     */
    public int shutdown;
    /**
     * HMAC contexts keyed from the two halves of pendingSecurity.secret, cached by prf and dropped
     * by clearKeys.
     */
    public CL3 prfHmacMd5;
    public CL3 prfHmacSha1;
    /**
     * Rendezvous flag for non-blocking mode: startHandshake sets it before waiting, and
     * processFinished clears it after notifying.
     */
    public boolean waiting;

    /**
     * Wires the session to the socket, creates the writer and reader engines, and lets the
     * subclass start the handshake. A zero from beginHandshake means the handshake is still
     * running and this thread must wait for it; any other value goes straight to the failure
     * report.
     */
    public synchronized void startHandshake(SSLSocket socket, boolean close, int side, SSLContext params, boolean blocking) 
    	throws IOException, SslException
    {
        this.params = params;
        this.socketLink = socket;
        this.peerInfo = socket.attachment;
        this.halfClose = close;
        this.side = side;
        this.blocking = blocking;
        this.address = socket.getInetAddress();
        writer = new SslEngine(this, socket.getRawOutputStream(), null, blocking);
        reader = new SslEngine(this, null, socket.getRawInputStream(), blocking);
        if (beginHandshake(null) == 0)
        {
            // timeouts[2] bounds the whole wait; zero waits without limit.
            int timeout = params.timeouts[2];
            try
            {
                // In non-blocking mode another thread feeds records, and processFinished wakes
                // this wait, which releases the monitor so that thread can enter the synchronized
                // methods. In blocking mode this thread reads records itself until readRecords
                // returns nonzero or state leaves 0.
                if (!blocking)
                {
                    waiting = true;
                    if (timeout != 0)
                        wait(timeout);
                    else
                        wait();
                    // processFinished has cleared waiting and is parked in wait(); this notify
                    // lets it return. After a timeout, waiting stays true and nothing is notified.
                    if (!waiting)
                        notifyAll();
                }
                else
                {
                    while (reader.readRecords(timeout) == 0 && state == 0);
                }
            }
            catch (InterruptedException e)
            {
            }
            // On success the socket gets back the timeout it had before the handshake.
            if (state == 1)
            {
                socketLink.setSoTimeout(socketLink.currentTimeout);
                return;
            }
            // Still in state 0 means a timeout or an interrupt. The half-close wait is disabled so
            // the socket is closed, not restored.
            if (state == 0)
            {
                halfClose = false;
                closeGracefully();
            }
        }

        // Failures other than SslException propagate unchanged as runtime or I/O exceptions.
        if (failure != null && !(failure instanceof SslException))
        {
            if (failure instanceof RuntimeException)
                throw (RuntimeException)failure;
            throw (IOException)failure;
        }
        // With no recorded cause, the code is 4 when a non-hard close set shutdown to 1, and 3
        // otherwise. The exception is tagged with the peer address and the socket attachment.
        SslException sex = (failure == null ? new SslException(shutdown == 1 ? 4 : 3, 0, null)
                : (SslException)failure);
        sex.remoteAddress = address;
        sex.extra = peerInfo;
        throw sex;
    }

	public synchronized SessionCacheEntry getOutputState() {
        return activeSecurity;
    }

    /**
     * Single teardown step: releases the pending cache entry and the writer's cipher, and sets
     * state 3. A hard close leaves shutdown as it was. A non-hard close sets it to 1, which close
     * reports as a handshake failure and which also stops the socket from being restored.
     */
    private void closeInternal(boolean hard)
    {
        if (pendingSecurity != null)
            SessionCacheEntry.release(pendingSecurity, this, hard);
        writer.releaseCipher();        
        if (!hard)
            shutdown = 1;
        state = 3;
        if (socketLink != null)
        {
            try
            {
                // The socket is restored only for a half-close with shutdown 0 and no failure;
                // errors while closing are dropped.
                socketLink.closeOrRestore(halfClose && shutdown == 0 && failure == null);
            }
            catch (Exception ex)
            {
            }
            socketLink = null;
        }
        // Wakes a non-blocking thread parked in startHandshake or closeGracefully.
        if (!blocking)
            notifyAll();
    }

    /**
     * An unclosed session is shut with the half-close wait turned off, so collection never blocks
     * on the peer; errors are dropped.
     */
    public void finalize()
    {
        if (state != 3)
        {
            try
            {
                halfClose = false;
                closeGracefully();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reserves length bytes at the end of the transcript and returns where they start. When space
     * is short, the buffer grows to capacity + length + 4096: an empty buffer asked for 100 bytes
     * becomes 4196 long and the call returns 0. Null data only reserves the room, which
     * finishedHash and sendCertificates fill in place.
     */
    public final int appendInput(byte[] data, int offset, int length)
    {
        int capacity = (inputBuffer == null ? 0 : inputBuffer.length);
        int used = inputLength;
        if (capacity - used < length)
        {
            byte[] newb = new byte[capacity + length + 4096];
            if (capacity != 0)
                System.arraycopy(inputBuffer, 0, newb, 0, used);
            inputBuffer = newb;
        }
        if (data != null)
            System.arraycopy(data, offset, inputBuffer, used, length);
        inputLength += length;
        return used;
    }

    /**
     * Builds SSL 3.0 style MD5 and SHA-1 hashes over the transcript, the pending secret and the
     * pads. Bit 0x10 asks for 16 MD5 bytes followed by 20 SHA-1 bytes (36 from start), and
     * otherwise SHA-1 alone is produced. Bit 0x100 returns a signature by the local certificate
     * instead. A label adds 4 sender bytes after the transcript; null omits them.
     */
    public final byte[] finishedHash(byte[] label, byte[] result, int start, int flags)
    {
        boolean mode = (flags & 0x10) != 0;
        // No result array is needed only when SHA-1 alone is to be signed, because that case signs
        // outer directly.
        if (result == null && (flags & 0x110) != 0x100)
            result = new byte[start + (mode ? 0x10 : 0) + 20];
        byte[] secret = pendingSecurity.secret;
        // For MD5, outer is secret(48) | OPAD(48) | inner MD5(16). The SHA-1 step reuses it as
        // secret(48) | OPAD(40) | inner SHA-1(20) at 88.
        byte[] outer = new byte[112];
        System.arraycopy(secret, 0, outer, 0, 48);
        System.arraycopy(OPAD, 0, outer, 48, 48);
        // The 100 reserved bytes hold label(4), secret(48) and IPAD(48). Without a label, len
        // drops those 4 bytes, so the secret starts at res.
        int res = appendInput(null, 0, 100);
        int len;
        if (label != null)
        {
            System.arraycopy(label, 0, inputBuffer, res, 4);
            len = inputLength;
        }
        else
            len = inputLength - 4;
        System.arraycopy(secret, 0, inputBuffer, len - 96, 48);
        System.arraycopy(IPAD, 0, inputBuffer, len - 48, 48);
        // MD5 must finish first, because the SHA-1 inner hash then overwrites outer[88..108],
        // which overlaps the MD5 inner hash at 96..112.
        if (mode)
        {
            CL3.md5(null, inputBuffer, 0, len, outer, 96);
            CL3.md5(null, outer, 0, 112, result, start);
        }
        // len - 8 cuts the IPAD to 40 bytes for SHA-1.
        CL3.sha1(null, inputBuffer, 0, len - 8, outer, 88);
        // Dropping the scratch bytes leaves the transcript as it was before this call.
        inputLength = res;
        if (mode || (flags & 0x100) == 0)
            CL3.sha1(null, outer, 0, 108, result, start + (mode ? 0x10 : 0));
        if ((flags & 0x100) == 0)
            return result;
        // With bit 0x10, the 36 hash bytes are signed; otherwise the 108-byte SHA-1 outer input is
        // passed to sign with the SHA-1 hash kind.
        return (mode ? pendingSecurity.localCertificate.sign(result, 0, 36, 16777216)
                : pendingSecurity.localCertificate.sign(outer, 0, 108, Certificate2.HASH_SHA1));
    }

    /**
     * Drops derived keys, randoms, the transcript and cached PRF contexts, and resets
     * handshakeDone, so a new handshake starts empty.
     */
    public final void clearKeys()
    {
        macKeys[0] = null;
        encKeys[0] = null;
        ivs[0] = null;
        randoms[0] = null;
        macKeys[1] = null;
        encKeys[1] = null;
        ivs[1] = null;
        randoms[1] = null;
        inputBuffer = null;
        inputLength = 0;
        prfHmacMd5 = null;
        prfHmacSha1 = null;
        handshakeDone = false;
    }

    /**
     * Builds this side's 32-byte random: 4 bytes of Unix time in seconds, then 28 random bytes.
     */
    public final void generateRandom()
    {
        CL3.writeInt((int)(System.currentTimeMillis() / 1000), randoms[side] = new byte[32], 0);
        CL3.fillRandom(null, randoms[side], 4, 28);
    }

    /**
     * Stores the peer's random in the other slot as exactly 32 bytes. Longer input keeps its last
     * 32 bytes; shorter input is right-aligned after zeros, so 16 bytes land at 16..32.
     */
    public final void setServerRandom(byte[] rnd, int offset, int length)
    {
        if (length > 32)
        {
            offset += (length - 32);
            length = 32;
        }
        System.arraycopy(rnd, offset, randoms[side ^ 1] = new byte[32], 32 - length, length);
    }

    /**
     * Fills size bytes from offset in a new array of size + offset. The SSL 3.0 branch ignores
     * labelIndex and mixes the secret with two 32-byte seeds. The TLS branch uses the label, and a
     * null seed1 makes the seed the 36-byte MD5+SHA-1 digest of the transcript.
     */
    public final byte[] prf(byte[] secret, int labelIndex, byte[] seed1, byte[] seed2, int size, int offset, boolean tls)
    {
        byte[] generated = new byte[size + offset];
        if (!tls) // SSL 3.0: one 16-byte block per round, with prefixes 'A', 'BB', 'CCC', ...
        {
            // prefixLength is the most 16-byte rounds the output can need, and it is also the room
            // kept for the longest letter prefix.
            int end = size + offset;
            int prefixLength = (end + 15) / 16;
            int secretLength = secret.length;
            int outerStart = prefixLength + secretLength + 64;
            // work = prefix room | secret | seed1 | seed2 | secret | 20-byte SHA-1 result, so the
            // SHA-1 input ends where the MD5 input (secret | SHA-1) begins.
            byte[] work = new byte[outerStart + (secretLength + 20)];
            System.arraycopy(secret, 0, work, prefixLength, secretLength);
            System.arraycopy(secret, 0, work, outerStart, secretLength);
            System.arraycopy(seed1, 0, work, prefixLength + secretLength, 32);
            System.arraycopy(seed2, 0, work, prefixLength + secretLength + 32, 32);
            int round = 0;
            while (true)
            {
                int j = 0;
                do
                {
                    // Round r writes r + 1 copies of 'A' + r ending just before the secret, so the
                    // SHA-1 input starts one byte earlier each round.
                    work[prefixLength - 1 - j] = (byte)('A' + round);
                }
                while (++j <= round);
                int start = prefixLength - 1 - round;
                CL3.sha1(null, work, start, outerStart - start, work, outerStart + secretLength);
                // Whole blocks go straight to the output; the last partial block is hashed into
                // scratch and copied byte by byte. Example: size 40 and offset 0 give prefixLength
                // 3, two full rounds reaching 32, then 8 bytes from the third.
                if (end - offset >= 16)
                {
                    CL3.md5(null, work, outerStart, secretLength + 20, generated, offset);
                    offset += 16;
                    if (offset == end)
                        return generated;
                }
                else
                {
                    CL3.md5(null, work, outerStart, secretLength + 20, work, outerStart + secretLength);
                    int k = 0;
                    do
                    {
                        generated[offset] = work[outerStart + secretLength + k];
                        if (++offset == end)
                            return generated;
                    }
                    while (++k < 16);
                }
                round++;
            }
        }

        // TLS: output of the first keyed hash is XORed with the output of the second
        int paddedSize = (size + 15) & ~0xf;
        // paddedSize rounds size up to whole 16-byte MD5 blocks, so the first stream writes
        // complete blocks: 104 stays 104, and 36 becomes 48.
        byte[] label = LABELS[labelIndex];
        // work = SHA-1 block (0..20) | chaining values (20..40) | label | seed | first-stream
        // output (paddedSize); the seed starts at label.length + 40.
        int seedStart = label.length + 40;
        byte[] work;
        if (seed1 != null)
        {
            System.arraycopy(seed1, 0, work = new byte[seedStart + paddedSize + seed1.length + seed2.length],
                    seedStart, seed1.length);
            System.arraycopy(seed2, 0, work, seedStart + seed1.length, seed2.length);
        }
        else
        {
            CL3.md5Sha1(null, inputBuffer, 0, inputLength, work = new byte[seedStart + paddedSize + 36], seedStart);
        }
        System.arraycopy(label, 0, work, 40, label.length);
        int outPos = work.length - paddedSize;
        // seedLength covers label plus seed, the data both HMAC streams chain over.
        int seedLength = outPos - 40;
        CL3 k1, k2;
        
        // A null secret keys both HMACs with zero bytes.
        if (secret == null)
        {
            k1 = CL3.hmacContext(null, CL3.MD5, label, 0, 0);
            k2 = CL3.hmacContext(null, CL3.SHA1, label, 0, 0);
        }
        else if (secret == pendingSecurity.secret && prfHmacMd5 != null)
        {
            // Contexts cached for the pending master secret are reused; the match is by reference,
            // not by content.
            k1 = prfHmacMd5;
            k2 = prfHmacSha1;
        }
        else
        {
            // The secret is split into halves of (length + 1) / 2 bytes, which share the middle
            // byte when the length is odd; 48 bytes give 0..24 for MD5 and 24..48 for SHA-1.
            int m = (secret.length + 1) / 2;
            k1 = CL3.hmacContext(null, CL3.MD5, secret, 0, m);
            k2 = CL3.hmacContext(null, CL3.SHA1, secret, secret.length - m, m);
            // Only contexts for the pending master secret are cached.
            if (secret == pendingSecurity.secret)
            {
                prfHmacMd5 = k1;
                prfHmacSha1 = k2;
            }
        }
        
        // first stream: chaining value kept at 24..40, output blocks written from outPos on
        CL3.hmac(k1, work, 40, seedLength, work, 24);
        while (true)
        {
            CL3.hmac(k1, work, 24, 16 + seedLength, work, outPos);
            outPos += 16;
            // Stops after the block that fills the padded output, before computing an A(i+1) that
            // would go unused.
            if (outPos >= work.length)
                break;
            CL3.hmac(k1, work, 24, 16, work, 24);
        }

        // second stream: chaining value kept at 20..40, current block at 0..20
        int firstOutput = seedLength + 40;
        // The MD5 stream must be complete here, because its chaining value at 24..40 is
        // overwritten by the SHA-1 chaining value at 20..40.
        CL3.hmac(k2, work, 40, seedLength, work, 20);
        int count = 0;
        while (true)
        {
            CL3.hmac(k2, work, 20, 20 + seedLength, work, 0);
            do
            {
                // Each output byte is MD5-stream byte count XOR SHA-1 block byte count % 20, and a
                // new SHA-1 block is produced every 20 bytes.
                generated[offset + count] = (byte)(work[firstOutput + count] ^ work[count % 20]);
                if (++count == size) 
                    return generated;
            }
            while (count % 20 != 0);
            // A(i+1) = HMAC-SHA1(A(i)), written in place.
            CL3.hmac(k2, work, 20, 20, work, 20);
        }
    }

    /**
     * Hashes randoms[0] | randoms[1] | the given bytes. With mode, MD5 goes to start and SHA-1 to
     * start + 16; otherwise SHA-1 alone goes to start. A null result gets an array just large
     * enough.
     */
    public final byte[] hashServerParams(byte[] data, int offset, int length, byte[] result, int start, boolean mode)
    {
        int encryptionOffset = start + (mode ? 0x10 : 0);
        if (result == null)
            result = new byte[encryptionOffset+20];
        byte[] plaintext = new byte[64 + length];
        System.arraycopy(randoms[0], 0, plaintext, 0, 32);
        System.arraycopy(randoms[1], 0, plaintext, 32, 32);
        System.arraycopy(data, offset, plaintext, 64, length);
        if (mode)
            CL3.md5(null, plaintext, 0, plaintext.length, result, start);
        CL3.sha1(null, plaintext, 0, plaintext.length, result, encryptionOffset);
        return result;
    }

    /**
     * Expands the pending master secret into per-side MAC keys, cipher keys and IVs, sized by the
     * suite's table value. The key block is MAC[0] | MAC[1] | key[0] | key[1] | IV[0] | IV[1]: a
     * 20-byte MAC, a 24-byte key and an 8-byte IV need 2*(20+24) + 2*8 = 104 bytes, with the IVs
     * from offset 88.
     */
    public final void deriveKeys()
    {
        int tableValue = tableLookup(pendingSecurity.cipherSuite);
        boolean exportable = (tableValue & 0x6000) != 0;
        int macKeyLength = (tableValue & 0xf) == 1 ? 16 : 20;
        // bufLength is the key size handed to the engine, and keyLength is the number of bytes
        // taken from the key block. They differ only for exportable suites, whose short keys are
        // stretched below.
        int cipherMask = tableValue & 0xf0;
        int keyLength, bufLength, ivLength;
        if (cipherMask == 0x50)
            bufLength = keyLength = 24;
        else if (cipherMask == 0x30)
        {
            bufLength = 8;
            keyLength = (tableValue & 0x2000) != 0 ? 5 : 8;
        }
        else if (cipherMask != 0)
        {
            bufLength = 16;
            keyLength = exportable ? (tableValue & 0x4000) == 0 ? 5 : 7 : 16;
        }
        else
            bufLength = keyLength = 0;
        // Only cipher classes above 0x10 get an 8-byte IV.
        ivLength = cipherMask <= 0x10 ? 0 : 8;
        // IVs follow both MAC keys and both cipher keys in the key block
        int ivOffset = 2 * (macKeyLength + keyLength);
        int keyBlockSize = 2 * (macKeyLength + keyLength) + 2 * ivLength;
        
        // The TLS PRF is used for version 0x301 or for a suite whose high byte is 0xfe, and the
        // SSL 3.0 construction otherwise.
        boolean tls = protocolVersion == 0x301 || (pendingSecurity.cipherSuite & 0xff00) == 0xfe00;
        byte[] keyBlock = prf(pendingSecurity.secret, 5, randoms[1], randoms[0], keyBlockSize, 0, tls);
        
        int i = 0, offset = 0;
        do
        {
            System.arraycopy(keyBlock, offset, macKeys[i] = new byte[macKeyLength], 0, macKeyLength);
            offset += macKeyLength;
        }
        while (++i < 2);
        
        if (keyLength != 0)
        {
            // For exportable suites, each side's key bytes are followed by randoms[j] and
            // randoms[j ^ 1], and the MD5 of that buffer gives the final bufLength bytes.
            byte[] exportInput = keyLength != 0 && exportable ? new byte[keyLength + 32*2] : null;
            int j = 0;
            do
            {
                encKeys[j] = new byte[bufLength];
                System.arraycopy(keyBlock, offset, (keyLength != 0 && exportable ? exportInput : encKeys[j]), 0, keyLength);
                offset += keyLength;
                if (keyLength != 0 && exportable)
                {
                	// exportable
                    System.arraycopy(randoms[j], 0, exportInput, keyLength, 32);
                    System.arraycopy(randoms[j ^ 1], 0, exportInput, keyLength + 32, 32);
                    // The MD5 lands at the start of keyBlock. Both MAC keys are already copied
                    // out, and the remaining key bytes sit past offset 32, so nothing still needed
                    // is lost.
                    CL3.md5(null, exportInput, 0, exportInput.length, keyBlock, 0);
                    System.arraycopy(keyBlock, 0, encKeys[j], 0, bufLength);
                }
                if (ivLength != 0)
                {
                    if (keyLength != 0 && exportable)
                    {
                        // Exportable IVs are the MD5 of the two randoms alone, read from the start
                        // of keyBlock; other IVs are read in order from ivOffset.
                        CL3.md5(null, exportInput, keyLength, 64, keyBlock, 0);
                        ivOffset = 0;
                    }
                    System.arraycopy(keyBlock, ivOffset, ivs[j] = new byte[ivLength], 0, ivLength);
                    ivOffset += ivLength;
                }
            }
            while (++j < 2);
        }
    }

    /**
     * Handles a record that arrives outside the regular record stream. It returns 0 when
     * handleMessage accepts the record; otherwise it sends an alert, closes and returns -1.
     */
    public final synchronized int processRecord(byte[] buffer, int offset, int length)
    {
        if (state == 3)
            return -1;
        int result = 10;
        try
        {
            // Only a side other than 0 in state 0 passes the record to handleMessage; in other
            // cases result stays 10 and that alert is sent.
            if (side != 0 && state == 0 && (result = handleMessage(buffer, buffer[offset], offset, length, 0)) == 0)
                return 0;
        }
        catch (Throwable t)
        {
            result = 47;
        }
        // With ssl2Enabled on side 0, errors are answered in the raw form. A first byte of 0 is
        // the peer's own error, whose 16-bit code at offset + 1 becomes code / 2 + 40, so 4 gives
        // 42.
        if (side == 0 && params.ssl2Enabled)
        {
            result = -1;
            if (state == 0)
            {
                if (buffer[offset] == 0)
                {
                    int code = CL3.readShort(buffer, offset + 1) / 2 + 40;
                    failure = new SslException(2, code, null);
                }
                else if ((result = handleMessage(buffer, buffer[offset], offset, length, 0)) == 0)
                    return 0;
            }
            // sendAlertRaw returns -1, so the record-layer alert below is not sent as well.
            if (result > 0)
                result = sendAlertRaw(2, result);
        }
        if (result > 0)
            sendAlert(2, result);
        closeInternal(false);
        return -1;
    }

    /**
     * Consumes the payload of one record of type index, which may hold several messages or part of
     * one. Returns 0 when all bytes are used, index while a message is incomplete, -2 after the
     * peer's closing alert, and -1 once the session has closed.
     */
    public final synchronized int processRecords(int index, byte[] buffer, int offset, int length)
    {
        int alert = -1;
        try
        {
            while (true)
            {
                if (length <= 0)
                    return 0;
                int messageOffset;
                if (resume == null)
                {
                    resume = buffer;
                    // Type 0x14 messages are 1 byte, 0x15 are 2 bytes, and 0x16 are a 4-byte
                    // header whose last 3 bytes give the body length.
                    if (index == 0x14)
                        messageLength = 1;
                    else if (index == 0x15)
                        messageLength = 2;
                    else if (index == 0x16)
                    {
                        messageLength = 4;
                        if (length >= 4)
                            messageLength += CL3.readInt(buffer, offset + 1, 3);
                    }
                    // An incomplete message is copied into resume. If even the 4-byte header is
                    // cut short, messageLength stays 4 until the header is completed below.
                    if (messageLength > length)
                    {
                        System.arraycopy(buffer, offset, resume = new byte[messageLength], 0, length);
                        recordOffset = length;
                        return index;
                    }
                    // A complete message is used in place in the caller's buffer.
                    messageOffset = offset;
                    length -= messageLength;
                    offset += messageLength;
                }
                else
                {
                    // a handshake header split across records: complete it first to learn the length
                    if (index == 0x16 && recordOffset < 4)
                    {
                        int chunk = 4 - recordOffset;
                        if (chunk > length)
                            chunk = length;
                        System.arraycopy(buffer, offset, resume, recordOffset, chunk);
                        if ((recordOffset += chunk) < 4)
                            return index;
                        length -= chunk;
                        offset += chunk;
                        messageLength += CL3.readInt(resume, 1, 3);
                        // Once the length is known, resume grows to the full message and keeps the
                        // header bytes. Example: 2 header bytes, then a 10-byte record: 2 more
                        // bytes complete the header and 8 go to the body.
                        System.arraycopy(resume, 0, resume = new byte[messageLength], 0, recordOffset);
                    }
                    int chunk = messageLength - recordOffset;
                    if (chunk > length)
                        chunk = length;
                    System.arraycopy(buffer, offset, resume, recordOffset, chunk);
                    if ((recordOffset += chunk) < messageLength)
                        return index;
                    length -= chunk;
                    offset += chunk;
                    messageOffset = 0;
                }
                
                byte[] fragment = resume;
                
                // Cleared before dispatch so the next pass of the loop starts a new message.
                resume = null;
                if (state == 3)
                    return -1;
                if (index == 0x16)
                {
                    // In state 2, handshake messages are not processed and the session closes.
                    if (state != 2 && (alert = handleMessage(fragment, fragment[messageOffset], messageOffset, messageLength, 0x03)) == 0)
                        continue;
                    break;
                }
                if (index == 0x14)
                {
                    if (state == 2)
                        break;
                    if (fragment[messageOffset] == 0x01)
                    {
                        // Change-cipher is accepted only when bit 0x01 of pendingFlags is set; the
                        // reader then switches to the peer's keys.
                        if ((0x01 & pendingFlags) != 0)
                        {
                            int side2 = side ^ 1;
                            reader.initCiphers(macKeys[side2], encKeys[side2], ivs[side2]);
                            pendingFlags = 0x10;
                            continue;
                        }
                        alert = 10;
                        break;
                    }
                    alert = 47;
                    break;
                }
                if (index != 0x15)
                    break;
                
                byte alertLevel;
                if ((alertLevel = fragment[messageOffset]) != 0x01 && alertLevel != 0x02)
                {
                    alert = 47;
                    break;
                }
                byte alertDescription;
                if ((alertDescription = fragment[messageOffset + 1]) == 0x00)
                {
                    // A closing alert (description 0) causes a hard close. It is answered with a
                    // warning-level closing alert unless the session is already closing or bit
                    // 0x01 of flags is set.
                    if (alertLevel == 0x01 && state != 0x02 && (flags & 0x01) == 0)
                        sendAlert(0x01, 0x00);
                    closeInternal(true);
                    return -2;
                }
                if (state == 0x02)
                    break;
                if (alertLevel == 0x01)
                {
                    // Warning descriptions must lie in 42..46, or in 41..46 for version 0x300 when
                    // side is 1; handleWarningAlert decides what follows.
                    int i = 42 - (protocolVersion == 0x300 ? side : 0);
                    if (alertDescription < i || alertDescription > 0x2e)
                    {
                        alert = 47;
                        break;
                    }
                    if ((alert = handleWarningAlert(alertLevel, alertDescription)) == 0)
                        continue;
                    break;
                }
                // A fatal alert records the peer's description as the failure and closes without a
                // reply.
                if (failure == null)
                    failure = new SslException(2, alertDescription, null);
                break;
            }
        }
        catch (Throwable t)
        {
            alert = 47;
        }
        // A local error is sent as a fatal alert, which sendAlert records as the failure if none
        // is set yet.
        if (alert > 0)
        {
            sendAlert(0x02, alert);
            alert = -1;
        }
        closeInternal(false);
        return alert;
    }

    /**
     * Ends the session after a transport or parse error. For alert -2 (peer closed), states 1 and
     * 2 close hard and return -2, while state 0 falls through as a failure. A positive alert is
     * sent, or only recorded for version 0x200, unless the session is already closing.
     */
    public final synchronized int handleError(int alert, Exception ex)
    {
        if (state == 3)
            return -1;
        if (alert == -2)
        {
            if (state == 0x01 || state == 0x02)
            {
                closeInternal(true);
                return -2;
            }
        }
        else
         if (alert > 0 && state != 0x02)
            if (protocolVersion == 0x200)
                failure = new SslException(1, alert, null);
            else
                sendAlert(0x02, alert);
        if (failure == null && ex != null)
        {
            failure = ex;
            // An exception with alert -1 after the handshake closes hard, so shutdown is not
            // marked as a handshake failure.
            if (alert == -1 && (state == 0x02 || state == 0x01))
            {
                closeInternal(true);
                return -1;
            }
        }
        closeInternal(false);
        return -1;
    }

    /**
     * Returns 0 to keep processing, a positive alert to send, or a negative value to close without
     * one.
     */
    public abstract int handleWarningAlert(int level, int description);

    /**
     * Same contract: 0 means the message was handled, and a positive value is an alert that
     * processRecords sends.
     */
    public abstract int handleMessage(byte[] buffer, byte type, int offset, int length, int flags);

    /**
     * startHandshake waits for the handshake only when this returns 0.
     */
    public abstract int beginHandshake(SSLContext params);

    /**
     * Parses a certificate handshake message: a 4-byte header, a 3-byte list length that must
     * equal length - 7, then encodings each prefixed with a 3-byte length. Returns 0 once
     * params.checkCertificate accepts the chain and the first certificate is stored for the peer;
     * otherwise returns an alert code.
     */
    public final int parseCertificates(byte[] buffer, int offset, int length)
    {
        int result = length - 7;
        if (result >= 0 && CL3.readInt(buffer, offset + 4, 3) == result)
        {
            offset += 7;
            Certificate2 first = null;
            Certificate2 previous = null;
            while (result >= 3)
            {
                try
                {
                    int length2 = CL3.readInt(buffer, offset, 3);
                    offset += 3;
                    if (length2 <= 0)
                        return 47;
                    if ((result -= 3) < length2)
                        return 47;
                    byte[] data;
                    System.arraycopy(buffer, offset, data = new byte[length2], 0, length2);
                    Certificate2 parentCert = new Certificate2(data, null, null);
                    // The first entry is the leaf, and each later entry calls verifyIssuer against
                    // the entry before it.
                    if (first == null)
                        first = parentCert;
                    else
                        parentCert.verifyIssuer(previous, true);
                    previous = parentCert;
                    offset += length2;
                    // The list must end exactly on an entry boundary; an empty list or 1–2
                    // trailing bytes leave the loop and give 47.
                    if ((result -= length2) != 0)
                        continue;
                    if (params.checkCertificate(peerInfo, first, side != 0))
                    {
                        pendingSecurity.peerCertificate = first;
                        return 0;
                    }
                    return 46;
                }
                catch (StoreException e)
                {
                    // StoreException codes 12 and 13 map to 45, 25 to 44 and 11 to 43. Other codes
                    // and other exceptions give 42, and the exception is kept as the failure.
                    failure = e;
                    if (e.code == 12 || e.code == 13)
                        return 45;
                    if (e.code == 25)
                        return 44;
                    if (e.code == 11)
                        return 43;
                }
                catch (Exception e)
                {
                    failure = e;
                }
                return 42;
            }
        }
        return 47;
    }

    /**
     * Checks the peer's Finished (a 4-byte header plus 36 hash bytes) against finishedHash with
     * the peer's sender label, then completes the handshake: state 1, the timeouts set, and a
     * waiting startHandshake released.
     */
    public final int processFinished(byte[] data, int offset, int length)
    {
        if (length - 4 != 36)
            return 47;
        if (!CL3.regionMatches(data, offset + 4, finishedHash(SENDER_LABELS[side ^ 1], null, 0, 0x10), 0, 36))
            return 40;
        
        // If this side has not sent its Finished yet, the peer's message joins the transcript
        // first, so our Finished covers it.
        if (!handshakeDone)
        {
            appendInput(data, offset, length);
            if (sendFinished(false) != 0)
                return -1;
        }
        try
        {
            // activeSecurity takes the pending parameters before the acceptance check, so it is
            // set even when the peer is rejected with 40.
            if (!params.isAcceptable(peerInfo, activeSecurity = pendingSecurity, pendingSecurity.secret))
                return 40;
        }
        catch (Exception e)
        {
            failure = e;
            return 40;
        }
        state = 0x01;
        writer.setTimeout(0L);
        reader.setTimeout((long) params.timeouts[0]);
        // Hands off to the thread parked in startHandshake, then waits until that thread notifies
        // back.
        if (!blocking && waiting)
        {
            notifyAll();
            waiting = false;
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        return 0;
    }

    /**
     * Sends a two-byte alert record; version 0x200 sends nothing. A fatal alert wraps any earlier
     * non-SslException failure in a new SslException. A failed write is ignored for description 0
     * and recorded otherwise. Returns -1 for fatal or failed sends and 0 for the rest.
     */
    public final int sendAlert(int alertLevel, int alertDescription)
    {
        if (protocolVersion == 0x200)
            return -1;
        if ((alertBytes[0] = (byte)alertLevel) == 0x2 && !(failure instanceof SslException))
            failure = new SslException(1, alertDescription, failure);
        alertBytes[1] = (byte)alertDescription;
        try
        {
            writer.writeRecords(0x15, alertBytes, 0, 2, 2);
        }
        catch (Exception e)
        {
            if (alertDescription != 0)
            {
                if (failure == null)
                    failure = e;
                return -1;
            }
        }
        return alertLevel == 0x02 ? -1 : 0;
    }

    /**
     * Writes the 4-byte handshake header in front of the body, so the caller must leave
     * buffer[offset..offset+4) free, and sends header plus body as record type 22. Interrupted
     * writes retry without limit, and other I/O errors return -1.
     */
    public final int sendRecord(int recordType, byte[] buffer, int offset, int length, boolean sendNow)
    {
        buffer[offset] = (byte)recordType;
        CL3.writeInt(length, buffer, offset + 1, 3);
        do
        {
            try
            {
                writer.writeRecords(22, buffer, offset, length + 4, sendNow ? 2 : 0);
                return 0;
            }
            catch (InterruptedIOException e)
            {
            }
            catch (IOException e)
            {
                if (failure == null)
                    failure = e;
                return -1;
            }
        }
        while (true);
    }

    /**
     * Sends the one-byte change-cipher record, switches the writer to this side's keys, then sends
     * Finished under those keys. data holds 4 header bytes followed by the 36-byte hash.
     */
    public final int sendFinished(boolean end)
    {
        alertBytes[0] = 1;
        try
        {
            writer.writeRecords(20, alertBytes, 0, 1, 1);
        }
        catch (Exception e)
        {
            if (failure == null)
                failure = e;
            return -1;
        }
        writer.initCiphers(macKeys[side], encKeys[side], ivs[side]);
        byte[] data = finishedHash(SENDER_LABELS[side], null, 4, 0x10);
        int offset = 4;
        int length = 36;
        if (sendRecord(0x14, data, 0, length, true) != 0)
            return -1;
        // With end set, our Finished joins the transcript, so the peer's Finished, checked later,
        // covers it.
        if (end)
            appendInput(data, 0, length+offset);
        handshakeDone = true;
        return 0;
    }

    /**
     * Writes the local chain straight into reserved transcript space: a 4-byte header, a 3-byte
     * list length, then each encoding with a 3-byte length, walking issuerCert. The loop relies on
     * getEncodedLength equalling that total. Any error returns -1.
     */
    public final int sendCertificates()
    {
        Certificate2 loop = pendingSecurity.localCertificate;
        byte[] data;
        try
        {
            int size = loop.getEncodedLength();
            int offset = appendInput(null, 0, 7 + size);
            data = inputBuffer;
            int index = offset + 4;
            CL3.writeInt(size, data, index, 3);
            index += 3;
            int end = index + size;
            do
            {
                int len = loop.encoded.length;
                CL3.writeInt(len, data, index, 3);
                System.arraycopy(loop.encoded, 0, data, index + 3, len);
                loop = loop.issuerCert;
                index += 3 + len;
            }
            while (index < end);
            return sendRecord(0x0b, data, offset, size + 3, false);
        }
        catch (Throwable t)
        {
        }
        return -1;
    }

    /**
     * Shuts the reader, closes if not yet closed, and throws when shutdown is set: 1 gives a
     * handshake-failure SocketException, and -1 gives the recorded IOException or a socket-closed
     * one. Only 0 passes, and it then becomes -1, so a second close throws.
     */
    public void close(boolean clean) throws IOException
    {
        reader.shutdown();
        if (state != 3)
            closeInternal(clean);
        if (shutdown != 0)
            throw (shutdown > 0 ? new SocketException("SSL handshake failure") : 
            		failure instanceof IOException ? (IOException)failure : new SocketException("socket closed"));
        shutdown = -1;
    }

    public void closeGracefully() throws IOException
    {
        boolean clean = true;
        synchronized (this)
        {
            if (state == 0x01)
            {
                if ((flags & 0x01) == 0)
                    sendAlert(0x01, 0x00);
            }
            else if (state == 0)
            {
                // Closing mid-handshake sends description 0 at fatal level and makes the final
                // close non-hard, so shutdown becomes 1.
                clean = false;
                if ((flags & 0x01) == 0)
                    sendAlert(0x02, 0x00);
            }
            else if (state == 0x03)
            {
                if (shutdown == 0 && failure == null)
                    shutdown = -1;
                return;
            }
            // Entering state 2 releases the writer's cipher. In blocking mode without a half-close
            // wait, the socket is closed here.
            if (state != 0x02)
            {
                state = 0x02;
                ((SslEngine)reader).nonBlocking = true;
                writer.releaseCipher();
                if (!blocking)
                    notifyAll();
                else if (!halfClose || shutdown != 0)
                {
                    try
                    {
                        socketLink.closeOrRestore(false);
                    }
                    catch (IOException ioe)
                    {
                    }
                    socketLink = null;
                }
            }
            if (blocking && (!halfClose || shutdown != 0))
            {
                close(clean);
                return;
            }
        }
        // Locks the reader, then the session, while waiting for the peer's closing alert.
        synchronized (reader)
        {
            synchronized (this)
            {
                // Non-blocking mode waits in 3-second rounds until state or shutdown changes.
                // Blocking mode reads with a 3-second timeout: -2 means the peer's closing alert
                // was handled, so shutdown returns to 0 and close does not throw, while any other
                // nonzero value ends the loop and close throws.
                while (halfClose && shutdown == 0 && state == 2)
                {
                    reader.nonBlocking = false;
                    try
                    {
                        if (!blocking)
                        {
                            wait(3000);
                            continue;
                        }
                        socketLink.setSoTimeout(3000);
                        if ((shutdown = reader.readRecords(3000)) != -2)
                            continue;
                        shutdown = 0;
                    }
                    catch (InterruptedException e)
                    {
                    }
                    break;
                }
                close(clean);
            }
        }
    }

    public synchronized OutputStream getOutputStream() throws IOException
    {
        // Handed out only while the session is not closed.
        if (state != 0x03 && writer.outputWrapper != null)
            return writer.outputWrapper;
        throw new SocketException("Socket closed");
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        // Also refused once the reader has recorded readError -1.
        if (state != 0x03 && reader.inputWrapper != null && reader.readError != -1)
            return reader.inputWrapper;
        throw new SocketException("Socket closed");
    }

    /**
     * Sends application data through the writer. Interrupted writes retry without limit; other I/O
     * errors are recorded and return -1.
     */
    public final int writeData(byte[] buffer, int offset, int length, boolean flags)
    {
        do
        {
            try
            {
                writer.writeDirect(buffer, offset, length, flags ? 2 : 0);
                return 0;
            }
            catch (InterruptedIOException e)
            {
            }
            catch (IOException e)
            {
                if (failure == null)
                    failure = e;
                return -1;
            }
        }
        while (true);
    }

    /**
     * Sends an error outside the record layer as a 5-byte message with the description in its last
     * two bytes. At fatal level the failure gets code description / 2 + 40, the same mapping
     * processRecord applies to the peer's error.
     */
    public final int sendAlertRaw(int level, int description)
    {
        if (level == 2 && !(failure instanceof SslException))
            failure = new SslException(1, description/2+40, failure);
        byte[] data = new byte[5];
        CL3.writeShort(description, data, 3);
        try
        {
            writer.writeDirect(data, 0, 5, 2);
        }
        catch (Exception e)
        {
            if (failure == null)
                failure = e;
            return -1;
        }
        return level == 2 ? -1 : 0;
    }
}

/*
 * Implements a record layer over raw socket streams. Each instance either reads (built with an
 * input stream) or writes (built with only an output stream). Writers buffer data into records
 * through writeRecords or writeDirect, seal them with a sequence-numbered digest and an optional
 * cipher, and prepend a header. Readers parse records in readRecords, either on a daemon worker
 * thread (run) or on the caller's thread when synchronous. They hand application data to
 * readBuffered through pendingLength and readOffset under the object monitor. Payload always sits
 * at inputBuffer[75], so headers, sequence bytes and digest input can be laid out in the bytes
 * before it.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * This class is the main engine of the SSL record layer.
 *
 */
public final class SslEngine implements Runnable
{

    /**
     * Session that owns this engine; it supplies the cipher suite, protocol version, error
     * handling and record processing.
     */
    public SslSession connection;
    
    /**
     * Computes the digest for size payload bytes at inputBuffer[75], writes it to out[offset] and
     * advances sequence. It first lays out bytes 64–74 as 8 big-endian sequence bytes, the type
     * and a 2-byte length, overwriting whatever was there, so any header must be written
     * afterwards.
     */
    public void sealRecord(int size, byte out[], int offset, int recordType)
    {
        // escreve o TAMANHO
        CL3.writeShort(size, inputBuffer, 73);
        // escreve o TIPO de registro
        inputBuffer[72] = (byte)recordType;
        //
        // O "PREFIXO": parte alta do sequence number
        //
        if (sequence >>> 32 != 0L)     
        	CL3.writeInt((int)(sequence >>> 32), inputBuffer, 64);  
        else
        {
	    	inputBuffer[64] = 0;
	    	inputBuffer[65] = 0;
	    	inputBuffer[66] = 0;
	    	inputBuffer[67] = 0;
        }
        // O "SUFIXO": 4 bytes (sequence)
        int x= (int) sequence;
        inputBuffer[68] = (byte)(x >>> 24);
        inputBuffer[69] = (byte)(x >>> 16);
        inputBuffer[70] = (byte)(x >>> 8);
        inputBuffer[71] = (byte)x;
        //
        // calcula o MAC em duas etapas (hash interno e externo)
        if(macLength == 16)
        {
            // MD5 path: the inner digest covers sequence, type, length and payload (size + 11
            // bytes from offset 64, e.g. 111 bytes for size 100). Its 16-byte result goes to
            // ivBuffer[64], and only those 16 bytes are fed to the outer digest, whose prefix was
            // absorbed in initCiphers.
            CL3.md5(innerDigest, inputBuffer, 64,    size + 11,   ivBuffer, 64);
            CL3.md5(outerDigest, ivBuffer, 64, 16,      out, offset);
        } else {            
    		// SHA-1 path: hashing starts at 68, so only the low 4 sequence bytes are included
    		// (size + 7 bytes). The 20-byte inner result lands at ivBuffer[60..80), and the outer
    		// call hashes all 80 bytes of ivBuffer, including its secret and pad prefix.
    		CL3.sha1(innerDigest, inputBuffer, 68,   size + 7,    ivBuffer, 60);
    		CL3.sha1(outerDigest, ivBuffer, 0, 80,        out, offset);
        }
        // Advanced once per sealed record; initCiphers resets it to 0.
        sequence++;
    }
    
    
    
    /**
     * Encrypts or decrypts n bytes in place at inputBuffer[75] and returns the resulting length.
     * Kind 16 keeps the length. For block kinds, a writer pads to a multiple of 8 and a reader
     * drops the padding named by the last decrypted byte.
     */
    private int applyCipher(int n)
    {
        if(cipherKind == 16)
        {
            CL3.rc4(cipher, inputBuffer, 75, inputBuffer, 75, n);
            return n;
        }
        if(isWriter != 0)
        {
	    	// Pads up to the next multiple of 8, always adding at least one byte. For example,
	    	// n=37 gives to=40 with three bytes of value 2, and n=40 gives to=48 with eight bytes
	    	// of value 7. The loop leaves n equal to to.
	    	int to = (n + 8) & ~7;
	    	for(int pad = to - n - 1; n < to; n++)
	    	    inputBuffer[75 + n] = (byte)pad;

	    	if(cipherKind == 48 || cipherKind == 80)
	    	    CL3.desCbc(cipher, CL3.CBC_ENCRYPT, iv, 0, inputBuffer, 75, inputBuffer, 75, n);
	    	else
				if(cipherKind == 32)
	    	    	CL3.rc2Cbc(cipher, CL3.CBC_ENCRYPT, iv, 0, inputBuffer, 75, inputBuffer, 75, n);
	    	return n;
        }
        // decifra e remove o padding
        if(cipherKind == 48 || cipherKind == 80)
        {
            CL3.desCbc(cipher, CL3.CBC_DECRYPT, iv, 0, inputBuffer, 75, inputBuffer, 75, n);
        } else
        	if(cipherKind == 32)
        	    CL3.rc2Cbc(cipher, CL3.CBC_DECRYPT, iv,  0, inputBuffer, 75, inputBuffer, 75, n);
        // The last byte gives the pad count, plus one for itself; e.g. 48 decrypted bytes ending
        // in 7 return 40.
        return n - (inputBuffer[74 + n] & 0xff) - 1;
    }
    
    
    
    
    /**
     * Installs the pending suite for this engine's direction. The lookup's high nibble picks the
     * cipher kind (0 means none) and its low nibble picks a 16- or 20-byte digest. It pre-feeds
     * the digest contexts with the secret plus 48 pad bytes, so sealRecord only adds per-record
     * data, and it restarts sequence at 0.
     */
    public void initCiphers(byte secret[], byte key[], byte iv[])
    {
    	int suite = SslSession.tableLookup(connection.pendingSecurity.cipherSuite);
    	// Any previous key is destroyed before the new one replaces it.
    	if(cipher != null)
    	    CL3.destroyKey(cipher);
    	
    	cipherKind = suite & 0xf0;	
    	if(cipherKind != 0)
    	{
    	    int len = key.length;
    	    if(cipherKind == 16)
    	        cipher = CL3.rc4Key(key, 0, len);
	    	else
	    	    if(cipherKind == 48 || cipherKind == 80)
	    	        cipher = CL3.desKey(key, 0, len);
		    	else
		    		if(cipherKind == 32)
		    		    cipher = CL3.rc2Key(key, 0, len, len * 8);
	    	// Zeroes the caller's key array after the key schedule is built, so the array cannot
	    	// be reused afterwards.
	    	do
	    	    key[--len] = 0;
	    	while(len > 0);
    	}
    	this.iv = iv;
    	// Low nibble 1 selects 16-byte digests; any other value selects 20.
    	macLength = (suite & 0xf) != 1 ? 20 : 16;

    	
    	// inputBuffer gets the secret followed by IPAD and ivBuffer gets the secret followed by
    	// OPAD. sealRecord later overwrites parts of both.
    	System.arraycopy(secret, 0, inputBuffer, 0, macLength);

    	System.arraycopy(SslSession.IPAD, 0, inputBuffer, macLength, 48);

    	System.arraycopy(secret, 0, ivBuffer, 0, macLength);
    	
    	System.arraycopy(SslSession.OPAD, 0, ivBuffer, macLength, 48);
    	
    	if(macLength == 16)
    	{
    	    innerDigest = CL3.md5Context(null);
    	    CL3.md5(innerDigest, inputBuffer, 0, 48 + 16, null, 0);
    	    outerDigest = CL3.md5Context(null);
    	    CL3.md5(outerDigest, ivBuffer, 0, 48 + 16, null, 0);
    	} else
    	{
            outerDigest = CL3.sha1Context(null);
            // Zeroes bytes 60–63, so the 64-byte SHA-1 inner prefix ends in four zero bytes
            // standing in place of the high sequence bytes that sealRecord's SHA-1 path skips. The
            // outer context is not pre-fed because sealRecord hashes the whole 80-byte ivBuffer.
            CL3.writeInt(0, inputBuffer, 60);
            innerDigest = CL3.sha1Context(null);
            CL3.sha1(innerDigest, inputBuffer, 0, 48 + 16, null, 0);
    	}
    	sequence = 0L;
    }

    
    public synchronized void releaseCipher()
    {
    	// Only a writing engine has outputWrapper set. Clearing it makes later writes fail with
    	// "Socket closed".
    	if(outputWrapper != null)
    	{
            if(cipher != null)
            {
                CL3.destroyKey(cipher);
                cipher = null;
            }
            outputWrapper = null;
    	}
    }
    
    
    
    
    
    /**
     * Marks a handshake as wanted. With a callback it also drives reading on the caller's thread
     * until data is pending or the session state leaves 0. Without one, readRecords starts the
     * handshake on its next header read using connection.params, since deadline is 0.
     */
    public synchronized void startHandshake(SSLContext callback)
    	throws IOException
    {
	    if(!handshakePending || callback != null)
	    {
	        handshakePending = true;
	        deadline = 0L;
	        handshaker = callback;
	        if(callback != null)
	            do
	            {
	                if(pendingLength != 0)
	                    break;
	                // A zero-length buffer lets a synchronous engine run one readRecords pass and
	                // return 0 without consuming data.
	                readBuffered(new byte[0], 0, 0);
	            } while(connection.state == 0);
	    }
    }
    
    
    public void notifyClosed()
    	throws IOException
    {
    	connection.closeGracefully();
    }

    
    
    
    /**
     * Declares the handshake finished, so 2-byte-header records are returned as raw data and type
     * 23 records are accepted. A non-zero timeout schedules a new handshake that readRecords
     * starts once timeout milliseconds have passed.
     */
    public synchronized void setTimeout(long timeout)
    {
	    handshakeDone = true;
	    if(timeout != 0L)
	    {
	        handshakePending = true;
	        deadline = timeout + System.currentTimeMillis();
	    }
    }

    
    
    
    /**
     * Buffers data of the given record type and writes the pending record
     * when the type changes, the buffer is full or a flush is requested.
     */
    public synchronized void writeRecords(int type, byte b[], int off, int len, int close)
		throws IOException
    {
	    // Only engines built for writing have an output wrapper, and releaseCipher clears it.
	    if(outputWrapper == null)
	        throw new IOException("Socket closed");
	    // se for dado de aplicação, então escrever direto
	    if(type == 23 && connection.protocolVersion == 512)
	    {
	        // In protocol 512 (2-byte headers), type 23 data skips buffering and is framed by
	        // writeDirect.
	        writeDirect(b, off, len, close);
	        return;
	    }
	    while(true) 
	    {
	        // Sends the buffered record when a different type arrives. After the first chunk, type
	        // is 0, so this also fires whenever more data follows a buffered chunk; that is how
	        // full buffers and close requests get written.
	        if(pendingLength != 0 && recordType != type)
	        {
	            int hdrLen = 5;
	            int used = pendingLength;
	            pendingLength = 0;
	            if(macLength != 0)
	            {
	            	// Seals before the header is written because sealRecord rewrites bytes 64–74.
	            	// The digest goes right after the payload at 75 + used, and the cipher may
	            	// then pad the total.
	            	sealRecord(used, inputBuffer, 75 + used, recordType);
                    used += macLength;
                    used = cipherKind != 0 ? applyCipher(used) : used;
                    hdrLen += used;
	            } else
	            {
	            	hdrLen += used;
	            	// Without a digest, a type 20 write appends a fixed 6-byte second record after
	            	// the pending one: type 20, bytes 3 and 0, length 1, body 1. len is cleared,
	            	// so the caller's bytes are not buffered.
	            	if(type == 20)
		            {
			            inputBuffer[75 + used] = 20;
			            inputBuffer[75 + used + 1] = 3;
			            inputBuffer[75 + used + 2] = 0;
			            inputBuffer[75 + used + 3] = 0;
			            inputBuffer[75 + used + 5] = 1;
			            inputBuffer[75 + used + 4] = 1;
		
			            hdrLen += 6;
			            len = 0;
	            	}
	            }
	            // The 5-byte header occupies 70–74, directly before the payload, so header and
	            // body go out in one write of hdrLen bytes.
	            inputBuffer[70] = (byte)recordType;
	            inputBuffer[71] = 3;
	            inputBuffer[72] = 0;           
	            CL3.writeShort(used, inputBuffer, 73);
	            output.write(inputBuffer, 70, hdrLen);
	        }
	        if(len <= 0)
	        	break;
	        if(type != 0)
	        {
	            // The record type is latched once per call; clearing type means later passes only
	            // send when data is pending.
	            this.recordType = type;
	            type = 0;
	        }
	        int chunkLen = len;
	        // Records hold at most 8192 payload bytes. With 10000 bytes and an empty buffer, the
	        // first pass copies 8192, and the second sends that record and buffers the remaining
	        // 1808, which stay pending unless close is non-zero.
	        if(len > 8192 - pendingLength)
	        {
	            chunkLen = 8192 - pendingLength;
	            len -= chunkLen;
	        } else
	        	len = 0;
	        System.arraycopy(b, off, activeBuffer, 75 + pendingLength, chunkLen);
	        // Returns with data still buffered when the record is not full and close is 0. A later
	        // write of another type, or one with close set, sends it.
	        if((pendingLength += chunkLen) < 8192 && close == 0)
	            break;
	        off += chunkLen;
	    }
	    // Close 2 also flushes the socket stream; close 1 only forces the record out.
	    if(close == 2)
	        output.flush();
    }
    
    
    
    
    
    /**
     * Reads exactly remaining bytes into buffer[offset..], keeping partial progress in
     * pendingRead, so a call that returns 0 must be repeated with the same buffer, offset and
     * length. Returns remaining when complete, 0 when not yet complete, and -1 at end of stream. A
     * negative timeout polls without blocking, a positive one sets a deadline after which timeouts
     * are rethrown, and 0 retries timeouts unless nonBlocking is set.
     */
    public final int readWithTimeout(byte buffer[], int offset, int remaining, int timeout)
    	throws InterruptedException, IOException
    {
    	long deadline = timeout > 0 ? timeout + System.currentTimeMillis() : 0L;
    	int count = pendingRead;
    	pendingRead = 0;
        // se não bloqueante e não tem nada para ler: retornar
    	if(timeout < 0)
    	{
	        int avail;
	        if((avail = input.available()) == 0)
            {
	            pendingRead = count;
	            return 0;
            }
	        // Reads no more than is still missing, so bytes of the next record stay in the stream.
	        // For example, remaining 5, count 2 and available 10 reads 3.
	        avail = avail <= remaining - count && avail >= 0 ? avail : remaining - count;
	        int bytesRead = 0;
	        if((bytesRead = input.read(buffer, offset + count, avail)) < 0)
	            return -1;
	        if((count += bytesRead) == remaining)
	            return remaining;
            pendingRead = count;
	        return 0;
    	}
    	while(!closed) 
    	{
	        int len = 0;
	        try
	        {
	            len = input.read(buffer, count + offset, remaining - count);
	        } 
	        catch(InterruptedIOException iioe)
	        {
	            // Only timeout exceptions are retried or turned into a 0 return; any other
	            // interruption is rethrown with progress saved.
	            if(iioe.getMessage().toLowerCase().indexOf("timed out") != -1)
	            {
	                if(timeout > 0 && deadline <= System.currentTimeMillis())
	                {
	                    pendingRead = count;
	                    throw iioe;
	                }
	                if(nonBlocking)
	                {
	                    pendingRead = count;
	                    return 0;
	                }
	            } else
	            {
	                pendingRead = count;
	                throw iioe;
	            }
	            continue;
	        }
	        catch(SocketException se)
	        {
                pendingRead = count;
	            throw se;
	        }
	        if(len > 0)
	        {
	            if((count += len) == remaining)
	                return remaining;
	            continue;
	        }
        	if(len < 0)
        	    return -1;
    	}
        // Reached once closed is set; the saved count lets the read resume.
        pendingRead = count;
    	throw new InterruptedException();
    }
    
    
    
    
    
    
    
    /**
     * Worker loop for asynchronous engines. It reads one record at a time, publishes its end
     * offset in pendingLength and waits until readBuffered drains it and notifies. notifyAll wakes
     * readers after every record. A negative result is stored in readError and ends the thread, as
     * does closed.
     */
    public void run()
    {
    	try
    	{
	        int read = 0;
	        while(true) 
	        {
		        read = readRecords(0);
		        synchronized(this)
		        {
		            notifyAll();
		            if(closed)
		                break;
		            if(read < 0)
		            {
		                readError = read;
		                break;
		            }
		            if(inputWrapper == null)
		                continue;
		            pendingLength = read;
		            do
		            {
		                if(pendingLength <= 0)
		                    break;
		                wait();
		            } while(!closed);
		        }
	        }
    	} 
    	catch(InterruptedException interruptedexception) 
    	{
    	}
    }
    
    
    
    
    
    /**
     * Reads and processes records until one yields application data or a result for the caller.
     * Returns the end offset of application data (payload starts at 75), 0 when input is
     * incomplete or reading was interrupted, a processRecord(s) result, or a handleError result.
     * -3 marks a timeout whose exception is kept in timeoutException. inReadCall tells shutdown to
     * leave key destruction to this method.
     */
    public int readRecords(int currentTimeout)
    {
        int readResult = 0;
        int indentifiedRecType = 0;
        inReadCall = true;
        if(closed)
        {
            inReadCall = false;
            return 0;
        }
        try
        {
	        while(true) 
	        {
		        // registro com cabeçalho de 2 bytes
		        if(connection.protocolVersion == 512)
		        {	        	
		            // readingHeader survives a 0 return, so an incomplete body is resumed without
		            // rereading the header.
		            if(!readingHeader)
		            {
			            if((readResult = readWithTimeout(inputBuffer, 0, 2, currentTimeout)) < 0)
			            {
			                readResult = connection.handleError(-2, null);
			                break;
			            }
			            if(readResult == 0)
			                break;
			            readingHeader = true;
		            }
		            
		            // Pega o comprimento de 2 bytes!
   		            int encryptedLength = 0;
		            // The 2-byte header must have its high bit set; the low 15 bits give the body
		            // length, e.g. 0x8064 means 100 bytes.
		            if(((encryptedLength = CL3.readShort(inputBuffer, 0)) & 0x8000) == 0)
		            {
		                readResult = connection.handleError(10, null);
		                break;
		            }
                    
	            	int plainLen = encryptedLength & 0x7fff;
	            	
	            	// Se o Record não cabe no inputBuffer, aumentar o buffer
	            	if(plainLen > bufferLimit)
	            	{
	            	    // Grows the buffer to 33792 bytes, keeping the first 75 bytes.
	            	    byte oldBuffer[] = inputBuffer;
	            	    bufferLimit = 33792;
	            	    byte newBuffer[] = new byte[bufferLimit];
	            	    activeBuffer = newBuffer;
	            	    inputBuffer = newBuffer;
	            	    System.arraycopy(oldBuffer, 0, newBuffer, 0, 75);
	            	}
	            	// With a key, the body is read to offset 59, so its leading 16-byte digest
	            	// fills 59–74 and the payload still starts at 75.
	            	if((readResult = readWithTimeout(inputBuffer, cipher != null ? 59 : 75, plainLen, currentTimeout)) < 0)
	            	{
	            	    readResult = connection.handleError(-2, null);
	            	    break;
	            	}
	            	if(readResult == 0)
	            	    break;
	            	readingHeader = false;
	            	if(cipher == null)
	            	{
	            	    sequence++;
	            	    // Before setTimeout marks the handshake done, records go to the session;
	            	    // afterwards the end offset is returned as data.
	            	    readResult = !handshakeDone ? connection.processRecord(inputBuffer, 75, readResult) : readResult + 75;
	            	    break;
	            	}
	            	// Decrypts in place, saves the received digest to bytes 0–15, puts the 16-byte
	            	// key from ivBuffer where the digest was and appends the 4-byte sequence after
	            	// the payload. It then hashes key, payload and sequence into 59–74 for
	            	// comparison.
	            	CL3.rc4(cipher, inputBuffer, 59, inputBuffer, 59, readResult);
	            	System.arraycopy(inputBuffer, 59, inputBuffer, 0, 16);
	            	System.arraycopy(ivBuffer, 0, inputBuffer, 59, 16);
	            	CL3.writeInt((int)sequence, inputBuffer, readResult + 59);
	            	CL3.md5(innerDigest, inputBuffer, 59, readResult + 4, inputBuffer, 59);
	            	if(!CL3.regionMatches(inputBuffer, 0, inputBuffer, 59, 16))
	            	{
	            	    readResult = connection.handleError(20, null);
	            	    break;
	            	}
	            	// Drops the 16 digest bytes from the count, leaving the payload length.
	            	readResult -= 16;
	            	sequence++;
	            	readResult = !handshakeDone ? connection.processRecord(inputBuffer, 75, readResult) : readResult + 75;
	            	break;
		        }
		        if(!readingHeader)
		        {
			        // A pending handshake starts only on blocking or timed reads, not the -1 poll
			        // used by available. It uses the supplied context, or the session's params
			        // once any deadline has passed.
			        if(handshakePending && currentTimeout >= 0)
			        {
			            if(handshaker == null && (deadline == 0L || deadline < System.currentTimeMillis()))
			                handshaker = connection.params;
			            if(handshaker != null)
			            {
			                handshakePending = false;
			                // A non-zero result from beginHandshake is returned as is.
			                if((readResult = connection.beginHandshake(handshaker)) != 0)
			                    break;
			                handshaker = null;
			            }
			        }
			        
			        // obtém o cabeçalho de 5 bytes no deslocamento 70 do inputBuffer
			        if((readResult = readWithTimeout(inputBuffer, 70, 5, currentTimeout)) <= 0)
			        {
			            if(readResult == 0)
			                break;
			            readResult = connection.handleError(-2, null);
			            break;
			        }
			        readingHeader = true;
		        }

		        // tipo de registro
		        byte indetifiedType = inputBuffer[70];
		        // After processRecords returns a positive value, the next record's type byte in
		        // the same call must equal that value.
		        if(indentifiedRecType != 0 && indentifiedRecType != indetifiedType)
		        {
		            readResult = connection.handleError(10, null);
		            break;
		        }
		        // Accepts types 20–22 always and 23 only after the handshake is done. Anything
		        // else is either a 2-byte-header record, signalled by the high bit, or an error.
		        if((indetifiedType != 23 || !handshakeDone) && (indetifiedType < 20 || indetifiedType > 22))
		        {
		            if((indetifiedType & 0x80) != 0)
		            {
		                int recordLen = 0;
		                // The first two header bytes hold a 15-bit length. Three body bytes
		                // already sit at 72–74, so recordLen - 3 remain to be read into 75, and
		                // processRecord gets the body from 72.
		                if((recordLen = CL3.readShort(inputBuffer, 70) & 0x7fff) > 5)
		                {
		                    if(recordLen > bufferLimit)
		                    {
		                        byte oldBuffer[] = inputBuffer;
		                        bufferLimit = 33792;
		                        byte newBuffer[] = new byte[bufferLimit];
		                        activeBuffer = newBuffer;
		                        inputBuffer = newBuffer;
		                        System.arraycopy(oldBuffer, 0, newBuffer, 0, 75);
		                    }
		                    if((readResult = readWithTimeout(inputBuffer, 75, recordLen - 3, currentTimeout)) < 0)
		                    {
		                        readResult = connection.handleError(-2, null);
		                        break;
		                    }
		                    if(readResult == 0)
		                        break;
		                    readingHeader = false;
		                    readResult = connection.processRecord(inputBuffer, 72, recordLen);
		                    break;
		                }
		                if(recordLen == 3 && inputBuffer[2] == 0)
		                {
		                    readResult = connection.processRecord(inputBuffer, 72, recordLen);
		                    break;
		                }
		            }
		            readResult = connection.handleError(10, null);
		            break;
		        }
		        
		        // Byte 71 must be 3.
		        if(inputBuffer[71] != 3)
                {
                    readResult = connection.handleError(10, null);
                    break;
                }
		        
                // lê o tamanho do registro (unsigned short) 2-bytes (16bits)
		        int recordLen;
		        // A record above bufferLimit grows the buffer to 75 + 18432 bytes; a longer one is
		        // rejected.
		        if((recordLen = CL3.readShort(inputBuffer, 73)) > bufferLimit)
                { // o tamanho não pode ter o valor acima do limite 
                    if(recordLen > 18432)
                    {
                        readResult = connection.handleError(10, null);
                        break;
                    }
                    byte oldBuffer[] = inputBuffer;
                    bufferLimit = 18432;
                    byte newBuffer[] = new byte[75 + bufferLimit];
                    activeBuffer = newBuffer;
                    inputBuffer = newBuffer;
                    System.arraycopy(oldBuffer, 0, newBuffer, 0, 75);
                }
                
                // The body read passes timeout 0, so once a header has arrived, the body is waited
                // for regardless of the caller's timeout unless nonBlocking is set.
                if((readResult = readWithTimeout(inputBuffer, 75, recordLen, 0)) <= 0)
                {
                    if(readResult == 0)
                        break;
                    readResult = connection.handleError(-2, null);
                    break;
                }
                
                readingHeader = false;
                
                // decifra e remove o padding
                if(cipherKind != 0 && (readResult = applyCipher(readResult)) < macLength)
                    readResult = macLength;
                if(macLength != 0)
                {
                    // Recomputes the digest of the received payload into ivBuffer[64] and compares
                    // it with the digest that follows the payload; this also advances sequence.
                    sealRecord(readResult -= macLength, ivBuffer, 64, indetifiedType);
                    if(!CL3.regionMatches(inputBuffer, 75 + readResult, ivBuffer, 64, macLength))
                    {
                        readResult = connection.handleError(20, null);
                        break;
                    }
                }
                if(indetifiedType == 23)
                {
                    // Application data returns its end offset: a 100-byte payload gives 175, which
                    // callers read from readOffset 75.
                    readResult += 75;
                    break;
                }
                // Other types go to the session; a positive result continues with the next record,
                // and 0 or less ends the loop.
                if((indentifiedRecType = connection.processRecords(indetifiedType, activeBuffer, 75, readResult)) <= 0)
                {
                    readResult = indentifiedRecType;
                    break;
                }
            }
    	}
        catch(InterruptedIOException iioe)
    	{
    	        // readBuffered later turns -3 into a thrown timeout.
    	        timeoutException = iioe;
    	        readResult = -3;
    	} 
        catch(InterruptedException interruptedexception)
    	{
    	        // Thrown by readWithTimeout once closed; reported as no data.
    	        readResult = 0;
    	} 
        catch(Exception e) 
        {
	        readResult = connection.handleError(-1, e);
    	}
        // shutdown skips key destruction while a read is running, so it is done here.
        if(closed && cipher != null)
        {
	        CL3.destroyKey(cipher);
	        cipher = null;
        }
        inReadCall = false;
        return readResult;
    }
    
    
    
    
    
    /**
     * Marks the engine closed and detaches the input wrapper, so readBuffered and available fail.
     * The key is destroyed here unless a read is running, in which case readRecords does it.
     * Asynchronous engines also wake waiting threads.
     */
    public void shutdown()
    {
    	closed = true;
    	inputWrapper = null;
    	if(inReadCall)
    	    return;
    	if(cipher != null)
    	{
    	    CL3.destroyKey(cipher);
    	    cipher = null;
    	}
    	if(!synchronous)
    	    notifyAll();
    }
    
    
    
    
    
    /**
     * Copies at most len bytes of buffered application data from
     * activeBuffer[readOffset..pendingLength) into b. When nothing is buffered, an asynchronous
     * engine waits for the worker, bounded by the socket timeout, while a synchronous one calls
     * readRecords itself. Stored errors become -1 or exceptions.
     */
    public synchronized int readBuffered(byte b[], int off, int len)
        throws IOException
    {
    	while(true)
    	{
    	    if(inputWrapper == null)
    	        throw new IOException("Socket closed");
            // ficando o dado no buffer, então devolver
    	    if(pendingLength > 0)
    	    {
                    if(len > pendingLength - readOffset)
                        len = pendingLength - readOffset;
                    // Once the record is fully consumed, the offsets reset and the worker waiting
                    // in run is woken for the next record.
                    System.arraycopy(activeBuffer, readOffset, b, off, len);
                    if((readOffset += len) == pendingLength)
                    {
                        pendingLength = 0;
                        readOffset = 75;
                        if(!synchronous)
                            notifyAll();
                    }
                    return len;
    	    }
    	    // se temos alguma mensagem de erro
    	    if(readError != 0)
    	    {
                // A timeout is reported once and then cleared, so a later read can try again. -2
                // is reported as end of stream, and any other code as the session's failure.
                if(readError == -3)
                {
                    readError = 0;
                    throw timeoutException != null ? timeoutException : new InterruptedIOException("Read timed out");
                }
                if(readError == -2)
                    return -1;
                else
                    throw connection.failure instanceof IOException ? (IOException)connection.failure : new IOException("SSL failure");
    	    }
    	    int timeout = connection.socketLink.currentTimeout;
    	    try
    	    {
                if(!synchronous)
                {
                    if(timeout != 0)
                    {
                            // Waits in slices until data or an error arrives, recomputing the time
                            // left; e.g. with timeout 5000 and a wake at 2000 ms, it waits about
                            // 3000 more. Expiry sets readError -3 so the next pass throws.
                            long deadline = System.currentTimeMillis() + (long)timeout;
                            do
                            {
                                    wait(timeout);
                                    if(pendingLength > 0)
                                        break;
                                    if(readError != 0)
                                        break;
                                    timeout = (int)(deadline - System.currentTimeMillis());
                            } while(timeout > 0);
                            if(pendingLength > 0 || readError != 0)
                                continue;
                            readError = -3;
                            continue;
                    }
                    wait();
                    continue;
                }
                // A negative result becomes readError and is reported on the next pass.
                if((pendingLength = readRecords(timeout)) < 0)
                {
                    readError = pendingLength;
                    pendingLength = 0;
                    continue;
                }
                // Zero-length requests return 0 after one readRecords pass; others keep looping
                // until data or an error arrives.
                if(len != 0)
                    continue;
                return 0;
    	    }
    	    catch(InterruptedException interruptedexception)
    	    {
                throw new IOException("Interrupted read");
    	    }
    	}
    }
    
    
    
    
    
    /**
     * Returns the unread bytes of the current record, -1 after end of stream, or throws the stored
     * failure. Synchronous engines with nothing pending first poll with timeout -1, which returns
     * no data when the socket reports none available.
     */
    public synchronized int available()
    	throws IOException
    {
        if(inputWrapper == null)
        	throw new IOException("Socket closed");
        if(synchronous && pendingLength == 0 && readError == 0 && (pendingLength = readRecords(-1)) < 0)
        {
        	readError = pendingLength;
        	pendingLength = 0;
        }
        if(readError != 0)
        {
        	if(readError == -2)
        	    return -1;
        	else
        	    throw connection.failure instanceof IOException ? (IOException)connection.failure : new IOException("SSL failure");
        } else
        	return pendingLength > 0 ? pendingLength - readOffset : 0;
    }
    
    
    
    
    
    /**
     * Sets up the 2-byte-header format. The key array becomes ivBuffer and is placed before each
     * digest input, and the stream cipher and digest context are rebuilt. A reading engine starts
     * its sequence at 1 and gets a larger buffer.
     */
    public synchronized void setKey(byte key[])
    {
        ivBuffer = key;
        cipher = CL3.rc4Key(key, 0, key.length);
        innerDigest = CL3.md5Context(null);
        if(isWriter == 0)    	    
        {
            sequence = 1L;
            inputBuffer = new byte[32840 + 2];
            activeBuffer = inputBuffer;
        }
    }

    
    
    /**
     * Frames data as 2-byte-header records of up to 8192 bytes each. With a key, each record holds
     * the 16-byte digest of key, payload and sequence, then the payload, all encrypted, behind a
     * header with the high bit set: l=100 writes 118 bytes from offset 57 with header 0x8074.
     */
    public void writeDirect(byte b[], int off, int len, int close)
        throws IOException
    {
    	if(outputWrapper == null)
    	    throw new IOException();
    	while(len > 0)
    	{
    	    int l = 8192;
    	    if(len < 8192)
    	        l = len;
    	    len -= l;
    	    System.arraycopy(b, off, inputBuffer, 75, l);
    	    off += l;
    	    if(cipher != null)
    	    {
                // The key fills 59–74 as the digest prefix and is then overwritten by the digest
                // itself, so the record body starts at 59.
                System.arraycopy(ivBuffer, 0, inputBuffer, 59, 16);
                CL3.writeInt((int)sequence, inputBuffer, 75 + l);
                CL3.md5(innerDigest, inputBuffer, 59, 16 + 4 + l, inputBuffer, 59);
                CL3.rc4(cipher, inputBuffer, 59, inputBuffer, 59, 16 + l);
                CL3.writeShort(0x8000 | 16 + l, inputBuffer, 57);
                output.write(inputBuffer, 57, 18 + l);	
    	    } else
    	    {
                CL3.writeShort(0x8000 | l, inputBuffer, 73);
                output.write(inputBuffer, 73, 2 + l);
    	    }
    	    // Close 2 flushes after every record.
    	    if(close == 2)
    	        output.flush();
    	    sequence++;
    	}
    }

    

    
 
    
    

    /**
     * Largest body inputBuffer can take beyond its 75-byte prefix; raised when bigger records
     * arrive.
     */
    private int bufferLimit;
    /**
     * Bytes 0–74 hold headers, sequence bytes and digest scratch, and payload always starts at 75.
     * activeBuffer is always reassigned together with it to the same array.
     */
    private byte inputBuffer[];
    private byte activeBuffer[];
    /**
     * Digest scratch holding the secret and pad prefix, then the inner hash at 60 or 64. In the
     * 2-byte-header format it holds the key.
     */
    private byte ivBuffer[];

    public InputStream input;
    public OutputStream output;
    public InputStream inputWrapper;
    public OutputStream outputWrapper;
    public boolean nonBlocking;
    private boolean synchronous;
    private boolean handshakePending;
    private boolean handshakeDone;
    private boolean closed;
    private boolean readingHeader;
    public boolean inReadCall;
    /**
     * Type of the record being buffered by writeRecords.
     */
    private int recordType;
    /**
     * Reader: end offset of unread data in activeBuffer, 0 when empty. Writer: bytes buffered
     * after offset 75.
     */
    private int pendingLength;
    /**
     * Next byte to hand out; starts at 75 and returns there when a record is drained.
     */
    private int readOffset;
    /**
     * 0, or the negative readRecords result still to report: -3 for a timeout, -2 for end of
     * stream, anything else for a failure.
     */
    public int readError;
    /**
     * Bytes already read by an unfinished readWithTimeout call.
     */
    private int pendingRead;
    /**
     * 1 for an engine built for writing; selects padding over unpadding in applyCipher.
     */
    private int isWriter;
    /**
     * 16 or 20 after initCiphers; 0 means records carry no digest.
     */
    private int macLength;
    /**
     * High nibble of the suite lookup: 16 uses rc4, 32 rc2, 48 or 80 des, and 0 no cipher.
     */
    private int cipherKind;
    private long sequence;
    private long deadline;
    public InterruptedIOException timeoutException;
    private SSLContext handshaker;
    private Thread worker;
    private CL3 cipher;
    private CL3 innerDigest;
    private CL3 outerDigest;
    private byte iv[];


    /**
     * Builds a reading engine when sockIn is given, starting the daemon worker unless sync is
     * true, and a writing engine over sockOut otherwise. For file streams a descriptor-sharing
     * wrapper is tried first, and a plain wrapper is used if that throws.
     */
    public SslEngine(SslSession session, OutputStream sockOut, InputStream sockIn, boolean sync)
        throws IOException
    {
    	bufferLimit = 10240;
    	inputBuffer = new byte[bufferLimit + 75];
    	activeBuffer = inputBuffer;
    	// 84 bytes: a 64-byte prefix plus room for a 20-byte digest.
    	ivBuffer = new byte[64 + 20];
    	readOffset = 75;
    	connection = session;
    	if(sockIn != null)
    	{
	        input = sockIn;
	        if(input instanceof FileInputStream)
	            try
	            {
	                inputWrapper = new EngineFileInputStream(this);
	            }
	            catch(Throwable t) { }
	        if(inputWrapper == null)
	            inputWrapper = new EngineInputStream(this);
	        if((synchronous = sync) == false)
	        {
	            worker = new Thread(this);
	            worker.setDaemon(true);
	            worker.start();
	        }
    	} else
    	{
	        isWriter = 1;
	        output = sockOut;
	        if(output instanceof FileOutputStream)
	        	try
                {
                    outputWrapper = new EngineFileOutputStream(this);
                }
                catch(Throwable t) { }
        if(outputWrapper == null)
            outputWrapper = new EngineOutputStream(this);
    	}
    }

    
}

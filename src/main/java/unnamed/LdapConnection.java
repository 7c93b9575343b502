package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * A minimal LDAP client. It supports the bare minimum of the LDAP protocol,
 * which is simple bind and search with filters and a list of attributes.
 */
public class LdapConnection
    {
    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private int messageId;
    private byte[] buffer = new byte[4096];
    private int messageTag;
    // Fields available from last received message
    /**
     * The LDAP result code of the last completed LDAP operation
     */
    public int resultCode;
    /**
     * The matching Dn part of the result code of the last completed LDAP operation
     */
    public String matchedDn;
    /**
     * The matching diagnostic message part of the result code of the last completed LDAP operation
     */
    public String diagnosticMessage;
    private String [] referrals;
    // Fields available from last received BIND
    private byte [] responseData;
    // Buffer control fields
    private int readStart;
    private int readEnd;
    private int messageStart;
    private int contentStart;
    /**
     * The end of the last parsed Ber element
     */
    private int position;

            // Ber encoding helper
    private final int writeTlvBytes (int end, int tag, int length, byte [] bytes)
        {
        if (bytes != null)
            {
            if (length < 0) length = bytes.length;
            System.arraycopy (bytes, 0, buffer, end -= length, length);
            }
        else if (length <= 0) length = 0; else length -= end;
        int index = end;
        int value = length;
        do { buffer [-- index] = (byte)value; } while ((value >>>= 8) > 0);
        if (length >= 128)
            buffer [-- index] = (byte)(end - index + 127);
        buffer [-- index] = (byte)tag;
        return index;
        }

    private final int writeTlvString (int end, int tag, String value)
      throws IOException
        {
        return writeTlvBytes (end, tag, -1, value.getBytes ("UTF8"));
        }

    private final int writeTlvInt (int end, int tag, int value)
        {
        int index = end;
        do { buffer [-- index] = (byte)value; } while ((value >>>= 8) > 0);
        // Integers are signed: a positive value whose first byte has the high bit set gets a
        // leading zero (200 is 00 C8); the booleans (tags 1 and 132) keep their single 0xFF
        if (buffer [index] < 0 && end - index < 4 && tag != 1 && tag != 132)
            buffer [-- index] = 0;
        buffer [index - 1] = (byte)(end - index);
        buffer [index - 2] = (byte)tag;
        return index - 2;
        }

    private final int readTlvHeader (int index, int expectedTag)
      throws IOException
        {
        if (expectedTag > 0 && (buffer [index] & 0xFF) != expectedTag)
            closeWithError ("Bad LDAP message");
        int length;
        if ((length = buffer [++ index]) < 0)
            {
            int lengthBytes = length & 0x7F;
            length = 0;
            while (-- lengthBytes >= 0)
                length = (length << 8) + (buffer [++ index] & 0xFF);
            }
        position = ++ index + length;
        return index;
        }

    private final int readIntValue (int index, int expectedTag)
      throws IOException
        {
        int value = 0;
        index = readTlvHeader (index, expectedTag);
        while (index < position)
            value = (value << 8) + (buffer [index ++] & 0xFF);
        return value;
        }

    private final byte [] readBytesValue (int index, int expectedTag)
      throws IOException
        {
        index = readTlvHeader (index, expectedTag);
        byte [] value = new byte [position - index];
        System.arraycopy (buffer, index, value, 0, value.length);
        return value;
        }

    private final String readStringValue (int index, int expectedTag)
      throws IOException
        {
        index = readTlvHeader (index, expectedTag);
        return new String (buffer, index, position - index, "UTF8");
        }

    private int countElements (int oldPosition)
      throws IOException
        {
        int position = this.position;
        this.position = oldPosition;
        int index = 0;
        while (this.position < position)
            {
            readTlvHeader (this.position, -1);
            index ++;
            }
        this.position = position;
        return index;
        }

    private final String [] readStringList (int index, int expectedTag)
     throws IOException
        {
        index = readTlvHeader (index, expectedTag);
        String strings [] = new String [countElements (index)];
        int position = this.position;
        this.position = index;
        int stringIndex = 0;
        while (this.position < position)
            strings [stringIndex ++] = readStringValue (this.position, 4);
        return strings;
        }

    private final byte [][] readBytesList (int index, int expectedTag)
     throws IOException
        {
        index = readTlvHeader (index, expectedTag);
        byte [][] bytes = new byte [countElements (index)][];
        int position = this.position;
        this.position = index;
        int bytesIndex = 0;
        while (this.position < position)
            bytes [bytesIndex ++] = readBytesValue (this.position, 4);
        return bytes;
        }

    /**
     * Allocate buffer space for sending an LDAP message, eventually discarding
     * any unread data in input buffer.
     *
     * @param size the estimated size of the message to send, does not
     *        have to be completely accurate
     * @return position in buffer from which a message is written backwards,
     *        which is the buffer length
     */
    public final int prepareBuffer (int size)
      throws IOException
        {
        // Reset any old message data
        resultCode = (byte)0xFF;
        matchedDn = diagnosticMessage = null;
        referrals = null;
        readMessage (0, -1);
        // Check if buffer is big enough
        if (buffer.length < size)
            buffer = new byte [size];
        return buffer.length;
        }

    /**
     * Close the LDAP connection, disregarding any activity in progress and
     * optionally throw exception to indicate cause of event.
     *
     * @param exception description for exception or 'null' to close silently
     */
    public final synchronized void closeWithError (String exception)
      throws IOException
        {
        try
            {
            try
                {
                output.write ("".getBytes ("ISO8859_1"));
                }
            catch (UnsupportedEncodingException ex) { output.write ("".getBytes ()); }
            }
        catch (Throwable ex) {}
        try
            {
            socket.close ();
            }
        catch (Exception ex) {}
        socket = null;
        input = null;
        output = null;
        if (exception != null)
            throw new IOException (exception);
        }

    /**
     * Continue transmitting LDAP request and await reply from server. This method
     * receives and parses the LDAP header of the server reply, and optionally
     * check for the expected type.
     *
     * @param position start of the request content written in the buffer,
     *        or 0 to send nothing
     * @param expected expected Ber tag, 0 to accept any tag, -1 to skip received
     *        responses, or -2 to not wait for a response
     * @return position in receive buffer where the message content is
     * @exception IOException invalid protocol or any transport error
     */
    public final int readMessage (int position, int expected)
      throws IOException
        {
        // Send message and receive response
        if (position > 0)
            {
            synchronized (this)
                {
                // Write message header
                int messageStart = writeTlvBytes (writeTlvInt (position, 2, ++ messageId), 48, buffer.length, null);
                // Send the LDAP request to the server
                output.write (buffer, messageStart, buffer.length - messageStart);
                }
            if (expected == -2)
                return 0;
            }
        // If no response data and not waiting for it just return
        if (expected == -1)
            {
            if (readStart == readEnd)
                return 0;
            }
        // Read an LDAP response, scrap any messages until we get the expected one
        do
            {
            int length = 0;
            int read = 0;
            // Move remaining newly read bytes to start of buffer
            if (readStart < readEnd)
                {
                System.arraycopy (buffer, readStart, buffer, 0, read = readEnd - readStart);
                }
            // Start assuming the length is unknown
            length = -1;

            // Now read until we have the full message header & length.
            while ((length == -1) || (read < length))
                {
                // Receive next chunk so that we have at least the full BER header
                if ((read < 5) || (read < length))
                    {
                    // No, receive more data
                    int count = input.read (buffer, read, buffer.length - read);
                    if (count <= 0)
                        throw new EOFException ("LDAP");
                    read += count;
                    }
                // Now parse and check the BER message header
                if ((read >= 5) && (length == -1))
                    {
                    // A message from the server must start with a sequence tag
                    if (buffer [0] != 0x30)
                        break;
                    // Parse the LDAP message header
                    position = readTlvHeader (0, 0x30);
                    // Request whole message based on content length
                    length = this.position;
                    // Allocate a buffer that is large enough to hold the whole message
                    if (buffer.length < length)
                        {
                        byte [] data = new byte [length];
                        System.arraycopy (buffer, 0, data, 0, read);
                        buffer = data;
                        }
                    }
                }
            // The message did not start with a sequence header
            if (length == -1)
                closeWithError ("Bad LDAP message");
            readStart = this.position;
            readEnd = read;
            }
        // Parse the Ldap message id
        // When skipping, stop at the end of the buffered data: later answers to an earlier request are
        // passed over by their message id
        while (expected == -1 ? readStart < readEnd : readIntValue (position, 2) != messageId);
        // Return immediately if we did not expect a message
        if (expected == -1)
            return 0;
        // Remember position where message starts and read its tag
        messageStart = this.position;
        messageTag = buffer [this.position];
        // Skip Tag and Length part of LDAP response
        position = readTlvHeader (messageStart, expected);
        // If the message carries an LDAP result then we need to parse more
        if ((messageTag & 0xE0) == 0x60)
            if ((0x100AAA2 & (1 << (messageTag & 0x1F))) != 0)
                {
                // Parse result code and diagnostics
                int localPosition = this.position;
                resultCode = readIntValue (position, 10);
                matchedDn = readStringValue (this.position, 4);
                diagnosticMessage = readStringValue (this.position, 4);
                // Check if optional referrals are present
                referrals = (buffer [this.position] == -93) ?
                    readStringList (this.position, -1) : null;
                position = this.position;
                this.position = localPosition;
                }
        // Return start of response
        return contentStart = position;
        }

    /**
     * Send an Ldap bind request to the server and wait for its response.
     *
     * @param version Ldap version, like 3
     * @param user the Dn of the user to bind as
     * @param credentials the users credentials
     * @return the resultCode from the Ldap server
     * @exception IOException invalid protocol or any transport error
     */
    public int sendBindRequest (int version, String user, byte [] credentials)
      throws IOException
        {
        int startPosition = prepareBuffer (128 + user.length () * 2 +
            ((credentials == null) ? 0 : credentials.length));
        int position = writeTlvBytes (writeTlvInt (writeTlvString (writeTlvBytes (
            // Write the login credentials (if any) to the LDAP buffer
            startPosition, 128, (credentials == null) ? startPosition : -1, credentials),
            // Write the users name (Dn) into the LDAP buffer
            4, user), 2, version), 96, startPosition, null);
        position = readMessage (position, 97);
        // Extract any authentication token as server auth reply
        responseData = (buffer [position] == (byte)0x87) ? readBytesValue (position, -1) : null;
        return resultCode;
        }

    /**
     * Closes the connection silently. This does not send any LDAP
     * unbind/disconnect message to the server.
     *
     * @exception IOException
     */
    public void close ()
      throws IOException
        {
        closeWithError (null);
        }

    /**
     * Parse the string representation of a search filter and encode it
     * into a Ber tree in the buffer. The search filter specifies which entries
     * to return in a search operation.
     *
     * @param filter the search filter in a string expression
     * @param oldPosition position in the buffer to place filter data
     * @return position of the filter data written before oldPosition
     * @exception IOException
     */
    public int parseFilter (String filter, int oldPosition)
      throws IOException
        {
        // Stack of buffer positions where the enclosing filter expressions end,
        // deeper nesting fails with IllegalArgumentException
        int [] position = new int [32];
        int stackSize = 0;
        int filterEnd = filter.length ();
        int tag = 0;
        try
            {
            // Build the filter backwards, easier that way
            if (filter.length () != 0)
              {
              // If the filter does not end with a ')' then the filter consists
              // of one token only, place parentheses around it
              if (filter.charAt (filterEnd - 1) != ')')
                {
                filter = "(" + filter + ")";
                filterEnd += 2;
                }
              while (-- filterEnd >= 0)
                {
                // Parse the Ber tree from the end
                if (filter.charAt (filterEnd) != ')')
                    throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                position [stackSize ++] = oldPosition;
                int tokenEnd = filterEnd;
                // A nested expression ends here, its items come next
                if (filter.charAt (filterEnd - 1) == ')')
                    continue;
                do filterEnd --; while (filter.charAt (filterEnd) != '(');
                // Locate the components of the attribute expression
                int attributeEnd = filterEnd;
                int tokenStart = filterEnd + 1;
                int ruleEnd = 0;
                int ruleStart = 0;
                boolean dnAttributes = false;
                char c;
                // Find the end of the attribute description
                do attributeEnd ++;
                while ((c = filter.charAt (attributeEnd)) >= 'A' && c <= 'Z' ||
                    c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ||
                    c == '-' || c == '.' || c == ';');
                int valueStart = attributeEnd + 2;
                char next = filter.charAt (valueStart - 1);
                if (c == ':')
                    {
                    // Extensible match with optional ":dn" and matching rule
                    if (next == 'd' && filter.charAt (valueStart) == 'n' && filter.charAt (valueStart + 1) == ':')
                        {
                        dnAttributes = true;
                        valueStart += 3;
                        next = filter.charAt (valueStart - 1);
                        }
                    if (next != '=')
                        {
                        ruleEnd = valueStart;
                        ruleStart = valueStart - 1;
                        do ruleEnd ++;
                        while ((c = filter.charAt (ruleEnd)) >= 'A' && c <= 'Z' ||
                            c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ||
                            c == '-' || c == '.');
                        next = filter.charAt ((valueStart = ruleEnd + 2) - 1);
                        }
                    if (c != ':' || next != '=')
                        throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                    tag = 169;
                    }
                else if (c == '=')
                    {
                    tag = 163;
                    valueStart --;
                    }
                else if (next == '=')
                    {
                    if (c == '>')
                        tag = 165;
                    else if (c == '<')
                        tag = 166;
                    else if (c == '~')
                        tag = 168;
                    else
                        throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                    }
                String attribute = filter.substring (tokenStart, attributeEnd);
                String value = filter.substring (valueStart, tokenEnd);
                // Wildcards turn an equality match into a substring match,
                // a single wildcard into a present match
                if (tag == 163 && value.indexOf ('*') >= 0)
                    tag = 164;
                if (value.length () == 1 && tag == 164)
                    tag = 135;
                byte [] bytes = value.getBytes ("UTF8");
                int size = bytes.length;
                // Now translate escapes in the value into their binary representation
                if (value.indexOf ('\\') >= 0)
                    {
                    int target = 0;
                    int index = 0;
                    while (index < bytes.length)
                        {
                        int b;
                        if ((b = bytes [index ++]) == '\\')
                            {
                            if (index + 2 > bytes.length)
                                throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                            // Starting with 1, two hex digits make the value reach 256
                            b = 1;
                            while (b < 256)
                                {
                                char digit = (char)bytes [index ++];
                                if (digit >= '0' && digit <= '9')
                                    b = b * 16 + (digit - '0');
                                else if (digit >= 'A' && digit <= 'F')
                                    b = b * 16 + (digit - 'A' + 10);
                                else if (digit >= 'a' && digit <= 'f')
                                    b = b * 16 + (digit - 'a' + 10);
                                else
                                    throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                                }
                            }
                        bytes [target ++] = (byte)b;
                        }
                    size = target;
                    }
                int end;
                if (tag == 164)
                    {
                    // Write the substring parts, from the last one backwards
                    int partEnd = size;
                    int index = size;
                    int partTag = 130;
                    while (-- index >= 0)
                        if (bytes [index] == '*')
                            {
                            int length = partEnd - (index + 1);
                            if (length > 0)
                                {
                                // Copy out any value data between two wildcard tokens in the buffer
                                System.arraycopy (bytes, index + 1, buffer, oldPosition - length, length);
                                oldPosition = writeTlvBytes (oldPosition - length, partTag, oldPosition, null);
                                }
                            partTag = 129;
                            partEnd = index;
                            }
                    // Initial value data before the first wildcard
                    if (partEnd > 0)
                        oldPosition = writeTlvBytes (oldPosition, 128, partEnd, bytes);
                    end = writeTlvString (writeTlvBytes (oldPosition, 48, position [stackSize - 1], null), 4, attribute);
                    }
                else if (tag == 169)
                    {
                    end = writeTlvBytes (writeTlvInt (oldPosition, 132, dnAttributes ? 0xFF : 0), 131, size, bytes);
                    if (tokenStart < attributeEnd)
                        end = writeTlvString (end, 130, attribute);
                    if (ruleStart != 0)
                        end = writeTlvString (end, 129, filter.substring (ruleStart, ruleEnd));
                    }
                else if (tag == 135)
                    // The attribute name alone is the content: skip the header it is written with
                    end = writeTlvString (oldPosition, 4, attribute) + 2;
                else
                    // Write the attribute and the value to match
                    end = writeTlvString (writeTlvBytes (oldPosition, 4, size, bytes), 4, attribute);
                // Write the filter item
                oldPosition = writeTlvBytes (end, tag, position [-- stackSize], null);
                char before;
                while (filterEnd > 0 && (before = filter.charAt (filterEnd - 1)) != ')')
                    {
                    // Combine the written items with the operator before them, again while an operator precedes the group
                    if (before == '&')
                        tag = 160 /* AND */;
                    if (before == '|')
                        tag = 161 /* OR */;
                    if (before == '!')
                        tag = 162 /* NOT */;
                    if (oldPosition != position [stackSize - 1])
                        {
                        filterEnd -= 2;
                        if (filter.charAt (filterEnd) == '(')
                            {
                            oldPosition = writeTlvBytes (oldPosition, tag, position [-- stackSize], null);
                            continue;
                            }
                        }
                    throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
                    }
                }
              return oldPosition;
              }
            }
        catch (IndexOutOfBoundsException ex) {}
        throw new IllegalArgumentException ("Bad LDAP filter (" + filterEnd + ")");
        }

    /**
     * Send Ldap search request for entries in a specified subtree with an optional search
     * filter to restrict the results.
     *
     * @param baseDn the root of the search
     * @param flags an integer whose two low bits select the scope (as 2 minus the value)
     *        and whose higher bits give the alias dereferencing
     * @param sizeLimit is the max return number of entries,
     *        zero if no limit other than the server is imposed
     * @param timeLimit the max time allowed for search operation in seconds,
     *        zero if no limit other than the server is imposed
     * @param typesOnly if true, then only attribute types (names) are returned,
     *        not any values
     * @param filter is the search filter
     * @param attributes an optional array with attribute names to return from
     *        a matching entry
     */
    public void sendSearchRequest (String baseDn, int flags, int sizeLimit, int timeLimit, boolean typesOnly, String filter, String [] attributes)
      throws IOException
        {
        // Estimate size of the message buffer to use
        int attributeSize = 0;
        if (attributes != null)
          for (int index = 0; index < attributes.length; index ++)
            attributeSize = attributeSize + attributes [index].length () + 3;
        int startPosition = prepareBuffer (
            128 + baseDn.length () + filter.length () * 4 + attributeSize);
        // The buffer is filled backwards, so the attributes that end the message come first
        int position = startPosition;
        if (attributes != null)
            for (int index = 0; index < attributes.length; index ++)
                position = writeTlvString (position, 4, attributes [index]);
        position = writeTlvBytes (writeTlvString (writeTlvInt (writeTlvInt (writeTlvInt (writeTlvInt (writeTlvInt (
            // Filter for selection, after the attribute list sequence
            parseFilter (filter, writeTlvBytes (position, 48, startPosition, null)),
            // Search parameters
            1, typesOnly ? 0xFF : 0x00), 2, timeLimit), 2, sizeLimit),
            // Dereferencing and search scope
            10, flags >> 2), 10, 2 - (flags & 0x03)),
            // Search base (search DN)
            4, baseDn), 99, startPosition, null);
        // Write header and send Ldap search request
        readMessage (position, -2);
        }

    /**
     * Read one entry from the Ldap connection, after a search operation has been
     * sent to the server.
     *
     * @return an array with the dn followed by name and values pairs, the strings of
     *         a message with tag 0x73, or 'null' on the last message
     * @exception IOException invalid protocol or any transport error
     */
    public Object [] readSearchEntry ()
      throws IOException
        {
        readMessage (0, 0);
        if (messageTag == 0x64)
          {
          String dn = readStringValue (contentStart, 4);
          int beforePosition = readTlvHeader (position, 48);
          Object [] attributes = new Object [1 + 2 * countElements (beforePosition)];
          attributes [0] = dn;
          int oldPosition = position;
          position = beforePosition;
          int attributeIndex = 1;
          for (; position < oldPosition; )
              {
              String name = readStringValue (readTlvHeader (position, 48), 4);
              // Return binary attributes as a byte array, string otherwise
              attributes [attributeIndex ++] = name;
              int binary = name.indexOf (";binary");
              attributes [attributeIndex ++] = (binary > 0 && (binary + 7 == name.length () || name.charAt (binary + 7) == ';')) ? (Object)readBytesList (position, 49) : readStringList (position, 49);
              }
          return attributes;
          }
        if (messageTag == 0x73)
            return readStringList (messageStart, 115);
        if (messageTag != 0x65)
            throw new IOException ("Illegal LDAP message: " + messageTag);
        return null;
        }

    public LdapConnection (Socket socket)
      throws IOException
        {
        this.socket = socket;
        this.input = socket.getInputStream ();
        this.output = socket.getOutputStream ();
        }
    }

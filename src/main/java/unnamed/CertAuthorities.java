package unnamed;

import java.util.StringTokenizer;

//-----------------------------------------------------------------------------
// Static class to encapsulate the certificate authority (CA) database.
// <p>
// The CA identifiers, as read from the application properties, are kept
// locally in one array; all further data is looked up in the properties.
// <p>
// Note that this class only reads the 'online.CAs' property once, when
// first needed, and afterward does not react to changes in the properties.
//-----------------------------------------------------------------------------

public class CertAuthorities
{
  //---------------------------------------------------------------------------
  // Escapes '+' and '/' for use in a URL.

  static private String
  escapePlusSlash(final String IN)
  {
    // Only '/' and '+' are replaced. For example, "a+b/c=" becomes "a%2Bb%2Fc=".
    final StringBuffer SB = new StringBuffer();
    final int L = IN.length();

    for (int i = 0; i < L; i++)
      switch (IN.charAt(i))
      {
        case '/':
          SB.append("%2F");
          break;

        case '+':
          SB.append("%2B");
          break;

        default:
          SB.append(IN.charAt(i));
          break;
      }

    return SB.toString();
  }

  //---------------------------------------------------------------------------
  // Array holding the identifiers of certificate authorities as read from
  // the properties. Lazily initialized by {@link #getAuthorities()}.

  static private String[] authorities;

  //---------------------------------------------------------------------------
  // List of all certificate authority keys.
  //
  // @return List of key Ids as they appear in the properties.

  static public String[] getAuthorities()
  {
    // The property is read only once. Tokens are split on whitespace, and a missing or blank
    // property gives an empty array.
    if (authorities == null)
    {
      final StringTokenizer ST
        = new StringTokenizer(TokenFrame.settings.getProperty("online.CAs", ""));

      authorities = new String[ST.countTokens()];
      for (int i = 0; i < authorities.length; i++)
        authorities[i] = ST.nextToken();
    }

    return authorities;
  }

  //---------------------------------------------------------------------------
  // Returns a property of the given CA.
  //
  // @param i Index of CA.
  // @param SUFFIX Property name following the CA key.
  // @return Property value, or null.

  static public String
  getAuthorityProperty(final int i, final String SUFFIX)
  {
    // getAuthorities must have run first, since only it fills the array, and i must be a valid
    // index. The property looked up is "<CA id>.<SUFFIX>".
    return TokenFrame.settings.getProperty(authorities[i] + "." + SUFFIX);
  }

  static public String
  getAuthorityName(final int i)
  {
    return getAuthorityProperty(i, "name");
  }

  static public String
  getChallenge(final int i)
  {
    return getAuthorityProperty(i, "challenge");
  }

  static public String
  getScheme(final int i)
  {
    return getAuthorityProperty(i, "scheme");
  }

  static public String
  getRequestInstructions(final int i)
  {
    return getAuthorityProperty(i, "request.instructions");
  }

  static public String
  getPickupInstructions(final int i)
  {
    return getAuthorityProperty(i, "pickup.instructions");
  }

  //---------------------------------------------------------------------------
  // Finds the certificate authority whose pickup URI equals the given one.
  //
  // @param URI The URI to look for.
  // @return The index of the CA, or -1 to indicate unknown.

  static public int
  findAuthorityByPickupUri(final String URI)
  {
    // This does not trigger loading, so before getAuthorities runs every URI is unknown.
    if (URI == null || authorities == null)
      return -1;

    for (int i = 0; i < authorities.length; i++)
      if (URI.equals(getAuthorityProperty(i, "pickup.uri")))
        return i;

    return -1;
  }

  //---------------------------------------------------------------------------
  // Fills the Id into the CA's pickup template in place of "%ID%".
  //
  // @param p Index number of CA.
  // @param UID The Id to put into the template.
  // @return The pickup URI.

  static public String
  makePickupUri(final int p, final String UID)
  {
    final String TEMPLATE = getAuthorityProperty(p, "pickup.template");
    // The template must contain "%ID%". Only the first occurrence is replaced, and 4 is the
    // marker's length. For example, "x?id=%ID%" with "42" gives "x?id=42".
    final int m = TEMPLATE.indexOf("%ID%");

    return TEMPLATE.substring(0, m) + UID + TEMPLATE.substring(m + 4);
  }

  //---------------------------------------------------------------------------
  // Called to initialize a certificate request, using the
  // parameters as configured in the application properties.
  //
  // @param pp OUT parameter. On return, 0 holds the browser command,
  // 1 the request URI or the name of the request file.
  // @param tf Caller of the request routines.
  // @param p The index of the CA.
  // @param derRequest The request data.
  // @throws Exception If the request cannot be prepared.

  static public void
  fillRequest(final String[] pp, final TokenFrame tf, final int p, final byte[] derRequest)
    throws Exception
  {
    final String SELF   = authorities[p];
    // The scheme property must be set. A scheme other than the three handled below leaves pp[1]
    // unchanged.
    final String SCHEME = TokenFrame.settings.getProperty(SELF + ".scheme");
    final String TARGET = TokenFrame.settings.getProperty(SELF + ".request.uri");

    // Falls back to "browser.exe" when the CA has no browser setting.
    pp[0] = TokenFrame.settings.getProperty(SELF + ".browser", "browser.exe");

    if (SCHEME.equals("PKCS#10"))
    {
      pp[1] = TARGET;
    }
    else if (SCHEME.equals("SPKAC query"))
    {
      pp[1] = TARGET + escapePlusSlash(Asn1Encoder.base64Encode(derRequest));
    }
    else if (SCHEME.equals("SPKAC keygen"))
    {
      String REQ_FILE = null;

      final int[] StatusResponse = new int[2];

      final byte[] RESPONSE = SslUtil.fetchHttpResponse(StatusResponse, TARGET);
      // Element 0 is used as the start of the body within RESPONSE, and element 1 as the HTTP
      // status code.
      final int OFFS = StatusResponse[0];
      final int RESP_SIZE = RESPONSE.length;

      if (StatusResponse[1] / 100 == 2) // 2xx reply
      {
        // The body is RESP_SIZE - OFFS bytes long. The spare room holds the base tag and the patch
        // inserted below.
        final byte[] HTML = new byte[RESP_SIZE + 2048];
        System.arraycopy(RESPONSE, OFFS, HTML, 0, RESP_SIZE - OFFS);

        int k = 0;
        // Case-insensitive search for "</head>". The bound keeps k + 6 inside the body, and
        // reaching the bound means there was no match.
        for (; k < RESP_SIZE - OFFS - 7
             && !(HTML[k] == '<'
                  && HTML[k + 1] == '/'
                  && (HTML[k + 2] == 'h' || HTML[k + 2] == 'H')
                  && (HTML[k + 3] == 'e' || HTML[k + 3] == 'E')
                  && (HTML[k + 4] == 'a' || HTML[k + 4] == 'A')
                  && (HTML[k + 5] == 'd' || HTML[k + 5] == 'D')
                  && HTML[k + 6] == '>');
             k++)
          ;

        if (k != RESP_SIZE - OFFS - 7) // Good: </HEAD> found
        {
          final byte[] BASE_HREF = SslUtil.toLatin1Bytes("<base href=\"" + TARGET + "\">");
          final int BASE_HREF_SIZE = BASE_HREF.length;

          // Shifts the rest of the page, from "</head>" on, to the right and copies the base tag
          // into the gap. This makes relative links resolve against TARGET when the saved file is
          // opened locally.
          System.arraycopy(HTML, k, HTML, k + BASE_HREF_SIZE, RESP_SIZE - OFFS - k);
          System.arraycopy(BASE_HREF, 0, HTML, k, BASE_HREF_SIZE);

          int m = 0;
          for (; m < RESP_SIZE + BASE_HREF_SIZE - OFFS - 8
               && !(HTML[m] == '<'
                    && (HTML[m + 1] == 'k' || HTML[m + 1] == 'K')
                    && (HTML[m + 2] == 'e' || HTML[m + 2] == 'E')
                    && (HTML[m + 3] == 'y' || HTML[m + 3] == 'Y')
                    && (HTML[m + 4] == 'g' || HTML[m + 4] == 'G')
                    && (HTML[m + 5] == 'e' || HTML[m + 5] == 'E')
                    && (HTML[m + 6] == 'n' || HTML[m + 6] == 'N')
                    && (HTML[m + 7] == ' ' || HTML[m + 7] == '\t' || HTML[m + 7] == '\n'));
               m++)
            ;

          if (m != RESP_SIZE + BASE_HREF_SIZE - OFFS - 8) // KEYGEN tag found
          {
            final byte[] PATCH = SslUtil.toLatin1Bytes(
              "Key included by KeyMan!<input type=hidden value=\"" +
                Asn1Encoder.base64Encode(derRequest) + "\"");

            final int PATCH_SIZE = PATCH.length;
            // The patch overwrites the 8-byte "<keygen ", turning the tag into a hidden input that
            // carries the encoded request. The original attributes and closing '>' follow the
            // patch's closing quote.
            System.arraycopy(HTML, m, HTML, m + PATCH_SIZE - 8, RESP_SIZE + BASE_HREF_SIZE - OFFS - m);
            System.arraycopy(PATCH, 0, HTML, m, PATCH_SIZE);

            // Only the page is written, not the spare room after it.
            SslUtil.writeFileBytes(REQ_FILE = SslUtil.createTempFileName("htm"),
              java.util.Arrays.copyOf(HTML, RESP_SIZE + BASE_HREF_SIZE - OFFS + PATCH_SIZE - 8));
          }

          // Else fall thru to error
        }

        // fall thru to error
      }

      // A non-2xx status, a missing "</head>" or a missing keygen tag all end here, because
      // REQ_FILE is set only on full success.
      if (REQ_FILE == null)
        throw new RuntimeException("Malformed HTML reply");

      pp[1] = REQ_FILE;
    }
  }
}
//-----------------------------------------------------------------------------
// end of file
//-----------------------------------------------------------------------------

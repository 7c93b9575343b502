/*
 * Static helpers that turn SSL and key-store failures into short text, log stack traces, format
 * certificate data, and locate, fetch and decode key-store material from files, the clipboard,
 * browser profiles and network addresses. The static initializer runs once before any call and
 * fills the shared state the other methods read: userDatFiles, profileCertDirs and tempDir.
 * openKeyStore resolves a name to raw bytes, a pair of database files or a ready store object, and
 * decodeObject then turns raw bytes into a parsed object by trying formats in a fixed order.
 * Fetches over https first call buildTrustedCerts, which installs the trust configuration
 * globally, while describeException and logException feed error text to the UI and the log file.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

/**
 * Utilities for converting exceptions, keystores etc into strings and presenting them in the UI.
 * Everything here is static, so SslUtil should be treated as a namespace.
 */
public class SslUtil
{
  /**
   * Registry data files found at class load; null when the file does not exist, which makes
   * openKeyStore return null for the registry name.
   */
  public static String[] userDatFiles;
  /**
   * Flat list of triples filled at class load: browser label, profile name, then the path of the
   * cert7.db or cert8.db file. It is null when no profile was found, and openKeyStore matches
   * requested profile names against each second element.
   */
  public static String[] profileCertDirs;

  /**
   * Reason texts for StoreException, read through lookupOrDefault with a 1-based index, so reason
   * 2 gives the second entry, "Wrong format"; a null slot or an index past the end yields
   * "reason=" plus the number.
   */
  private static String[] sslReasonNames = new String[] {
    "Wrong usage",                          //  1
    "Wrong format",                         //  2
    "Wrong signature",                      //  3
    null,                                   //  4
    null,                                   //  5
    null,                                   //  6
    null,                                   //  7
    null,                                   //  8
    null,                                   //  9
    "Mismatch of certificate issuer/subject names", // 10
    "Certificate type not supported",       // 11
    "Certificate not yet valid",            // 12
    "Certificate expired",                  // 13
    "Certificate verification failed",      // 14
    "Erroneous certificate",                // 15
    null,                                   // 16
    null,                                   // 17
    null,                                   // 18
    null,                                   // 19
    "No common cipher suites",              // 20
    "No common compression methods",        // 21
    "No certificate",                       // 22
    "Unuspported format or feature",        // 23
    "Obsolete",                             // 24
    "Certificate revoked",                  // 25
  };
  /**
   * Alert texts read with the same 1-based lookup: alert 10 gives the tenth entry, "Unexpected
   * message", while alert 0 or 48 falls back to "alert=0" or "alert=48".
   */
  private static String[] sslAlertNames = new String[] {
    null,                                   //   0
    null,                                   //   1
    null,                                   //   2
    null,                                   //   3
    null,                                   //   4
    null,                                   //   5
    null,                                   //   6
    null,                                   //   7
    null,                                   //   8
    "Unexpected message",                   //   9
    null,                                   //  10
    null,                                   //  11
    null,                                   //  12
    null,                                   //  13
    null,                                   //  14
    null,                                   //  15
    null,                                   //  16
    null,                                   //  17
    null,                                   //  18
    "Bad record MAC",                       //  19
    null,                                   //  20
    null,                                   //  21
    null,                                   //  22
    null,                                   //  23
    null,                                   //  24
    null,                                   //  25
    null,                                   //  26
    null,                                   //  27
    null,                                   //  28
    "Decompression failure",                //  29
    null,                                   //  30
    null,                                   //  31
    null,                                   //  32
    null,                                   //  33
    null,                                   //  34
    null,                                   //  35
    null,                                   //  36
    null,                                   //  37
    null,                                   //  38
    "Handshake failure",                    //  39
    "No certificate",                       //  40
    "Bad certificate",                      //  41
    "Unsupported certificate",              //  42
    "Certificate revoked",                  //  43
    "Certificate expired",                  //  44
    "Unknown certificate",                  //  45
    "Illegal parameter",                    //  46
  };

  /**
   * Indexed by SslException.reason through lookupOrDefault, so reason 1 gives "Alert" and reason 3
   * gives "Timeout".
   */
  private static String[] errorTypeNames = new String[] {
    "Alert",                                //  0
    "Peer alert",                           //  1
    "Timeout",                              //  2
  };

  /**
   * Ids handed to DerCursor.findStringByIndex by describeNames; their order is the order in which
   * the found parts appear in the text.
   */
  private static int[] attributeIds = new int[] {
    316532, 316540, 316539, -863829813,
  };

  /**
   * Directory used by createTempFileName, set at class load to the first existing candidate, or
   * "." when none exists.
   */
  public static String tempDir;

  /**
   * Maps a 1-based code to its entry; codes below 1, past the array end or on a null slot give
   * prefix followed by the code, e.g. index 5 in sslReasonNames gives "reason=5".
   */
  static private String lookupOrDefault(String[] strings, int index, String prefix)
  {
    String s = (index>=1&&index<=strings.length)?strings[index-1]:null;
    return s!=null?s:prefix+index;
  }

  /**
   * Return a one-line explanation string for a Java exception that may have
   * occurred in SSL code.
   * A complete stack trace is also written to the log, if available at the moment.
   *
   * @param e whatever Throwable was caught
   * @return The exception type or some other short error description
   */
  static public String describeException(Throwable e)
  {
    // Logging comes first, so every described exception leaves a full stack trace in the log even
    // though the returned text is short.
    logException(null, e);
    if(e instanceof SslException)
    {
      SslException se = (SslException) e;
      // Both parts use the 1-based tables; an exception with reason 1 and alert 42 reads "SSL
      // protocol: Alert, Bad certificate".
      return "SSL protocol: "+lookupOrDefault(errorTypeNames, se.reason, "reason=")+", "
        +lookupOrDefault(sslAlertNames, se.alert, "alert=");
    }
    else if(e instanceof StoreException)
    {
      StoreException se = (StoreException) e;
      return "SSL: "+lookupOrDefault(sslReasonNames, se.reason, "reason=");
    }
    else
    {
      Class cls = e.getClass();
      String className;
      // Walks up the superclass chain while the runtime class name has three characters or fewer,
      // so a longer ancestor name is shown instead; java.lang.Object ends the walk at the latest.
      while((className=cls.getName()).length()<=3)
        cls = cls.getSuperclass();
      return "Exception: "+className+"\nMessage: "+e.getMessage();
    }
  }

  /**
   * Write a message and an exception stack trace to &lt;InstallDir&gt;/km.log .
   * A new file is started if this one is more than 60000 bytes already.
   */
  static synchronized public void logException(String message, Throwable e)
  {
    // Synchronized so two threads cannot interleave their appends. Once the file exceeds 60000
    // bytes it is deleted and this entry starts a fresh one, which keeps its size near that limit
    // plus one entry.
    String fileName = TokenFrame.installDir+"/km.log";
    RandomAccessFile filP = null;
    try
    {
      File f = new File(fileName);
      if(f.length()>60000)
        f.delete();
      StringWriter s = new StringWriter();
      PrintWriter out = new PrintWriter(s);
      e.printStackTrace(out);
      out.close();
      // Each entry is a newline, the timestamp, the optional message, another newline and the full
      // trace.
      message = "\n"+new Date()+": "+(message!=null?message:"")+"\n"+s;
      filP = new RandomAccessFile(fileName, "rw");
      // Seeking to the current length appends the entry instead of overwriting the start of an
      // existing log.
      filP.seek(filP.length());
      // getBytes uses the platform default encoding.
      filP.write(message.getBytes());
    }
    catch(Exception e2)
    {
      // On any failure the message and the trace go to standard error instead, so the report is
      // not lost silently.
      System.err.println("Cannot log to file <"+fileName+">: "+e2+"\n"+message);
      e.printStackTrace();
    }
    finally
    {
      // Close failures are ignored so they cannot mask the logging itself.
      try { if(filP!=null) filP.close(); } catch(Exception ex) {}
    }
  }

  /**
   * Status 5 entries are described by the optional name plus key type, e.g. "mykey: RSA /
   * 2048-bit"; every other status uses the name and subject parts through describeNames.
   */
  static public String describeCertEntry(Certificate2 cert)
  {
    String name = cert.name;
    String desc;
    if(cert.status==5)
      desc = (name!=null&&name.length()>0)?name+": "+describeKeyType(cert):describeKeyType(cert);
    else
      desc = describeNames(name, cert.getSubject());
    return desc;
  }

  // A name starting with a space is left out.
  static public String describeNames(String name, DerCursor dc)
  {
    // Name "Web" with two found parts A and B gives "Web: A, B"; a null cursor gives just the
    // name, and a name plus a cursor with no matching ids leaves a trailing ": ".
    StringBuffer strBuf = new StringBuffer(40);
    String namePart2;
    if(name!=null&&name.length()>0&&!name.startsWith(" "))
      strBuf.append(name);
    if(dc!=null)
    {
      if(strBuf.length()>0)
        strBuf.append(": ");
      // cnt counts appended parts so the ", " separator goes only between parts, never before the
      // first.
      for(int partNo=0,cnt=0; partNo<attributeIds.length; partNo++)
        if((namePart2=dc.findStringByIndex(attributeIds[partNo],0))!=null)
        {
          if(cnt++!=0)
            strBuf.append(", ");
          strBuf.append(namePart2);
        }
    }
    return strBuf.toString();
  }

  static public String describeKeyType(Certificate2 cert)
  {
    // keyKind 1 reads as RSA and every other value as DSA; a 1024-bit key of kind 2 gives "DSA /
    // 1024-bit".
    return (cert.keyKind==1?"RSA / ":"DSA / ")+cert.getKeyBits()+"-bit";
  }

  /**
   * Return a human readable <i>how much longer?</i> time string for certificate expiration.
   *
   * @param diff Time from now that the cert is valid: negative value for expired certs.
   */
  static public String formatTimeLeft(long diff)
  {
    // diff is in milliseconds; integer division by 3600000 gives whole hours, truncating toward
    // zero, so anything under one hour, negative values included, reads "expired".
    long i = diff/(1000*3600);
    // Bands in hours: 8280 or more gives an empty string; 1080 to 8279 gives months rounded with
    // 720-hour months, e.g. 2000 hours gives (2000+360)/720 = 3 months; 48 to 1079 gives rounded
    // days, e.g. 60 hours gives (60+12)/24 = 3 days; 24 to 47 gives "1 day"; 1 to 23 gives "less
    // than a day".
    return i<=0
           ? "expired"
           : i>=23*360
             ? ""
             : i>=30*36
               ? ((i+15*24)/(30*24))+" months"
               : i>=2*24
                 ? ((i+12)/24)+" days"
                 : i>=24
                   ? "1 day"
                   : "less than a day";
  }

  /**
   * Launch a web browser to view 'url'.
   * The command template is the setting named by 'protocol' (default "explorer").
   * It is split into arguments at blanks outside double quotes; %1 is replaced
   * by the URL and other %digit symbols are dropped.
   */
  static public void openInBrowser(String protocol, final String url)
  {
    // A missing settings key yields the single word "explorer" as the whole template.
    String cmd = TokenFrame.settings.getProperty(protocol, "explorer");
    int i = 0, j = cmd.length();
    char quote = '\0';
    boolean isArg = false;
    Vector v = new Vector();
    StringBuffer s = new StringBuffer();
    // A double quote toggles quoting and marks an argument as started, so "" yields an empty
    // argument; blanks outside quotes end the current argument, and runs of blanks produce
    // nothing. "C:\Program Files\b.exe" -new %1 becomes three arguments: C:\Program Files\b.exe,
    // -new and %1.
    for(i=0; i<j; i++)
    {
      char ch = cmd.charAt(i);
      if(ch=='"')
      {
        quote = quote!='\0'?'\0':ch;
        isArg = true;
      }
      else if(ch==' '&&quote=='\0')
      {
        if(isArg)
        {
          v.addElement(s.toString());
          s.setLength(0);
        }
        isArg = false;
      }
      else
      {
        isArg = true;
        s.append(ch);
      }
    }
    if(isArg)
      v.addElement(s.toString());
    // If there is no '%1', append "%1": the URL becomes yet another arg.
    int i_noProgressiveArgs = cmd.indexOf("%1")<0?1:0;
    // The check looks at the whole template, so a %1 anywhere suppresses the extra argument; with
    // the default template the array becomes {"explorer", "%1"}.
    final String[] strings = new String[v.size()+i_noProgressiveArgs];
    v.copyInto(strings);
    if(i_noProgressiveArgs>0)
      strings[strings.length-1] = "%1";
    // Each % followed by a digit is removed and %1 is replaced by the URL, so "x%2y" becomes "xy".
    // The scan stops at the first % not followed by a digit and copies the rest unchanged; an
    // argument with no match keeps its original string because i1 stays 0.
    for(int k=0; k<strings.length; k++)
    {
      int i1 = 0, pos;
      char ch1;
      s.setLength(0);
      for(; (pos=strings[k].indexOf("%",i1))>=0 && pos+1<strings[k].length()
          && (ch1=strings[k].charAt(pos+1))>='0'&&ch1<='9'; i1=pos+2)
      {
        s.append(strings[k].substring(i1, pos));
        if(ch1=='1')
          s.append(url);
      }
      if(i1>0)
      {
        s.append(strings[k].substring(i1));
        strings[k] = s.toString();
      }
    }
    // The launch and any error dialog happen off the calling thread; exec failures are shown in a
    // note dialog and never reach the caller.
    new Thread()
    {
      public void run()
      {
        try { Runtime.getRuntime().exec(strings); }
        catch(Exception e) {NoteDialog.showNoteWithError(null,null,KMLook.slipperyImage,"Failed to launch browser!","",e);}
      }
    }
    .start();
  }

  /**
   * Return a name, in a suitable TEMP directory, that is currently free.
   */
  static public String createTempFileName(String ext)
  {
    String s;
    // The name is tempDir/KM plus the first six base-36 digits of the millisecond clock and the
    // extension, "tmp" when ext is null. With an eight-digit value the prefix changes only every
    // 36*36 = 1296 ms, so the loop may spin that long. The file is not created, so another caller
    // can still take the name.
    while(new File(s=tempDir+"/KM"+Long.toString(System.currentTimeMillis(),36).substring(0,6)+"."+(ext==null?"tmp":ext)).exists())
    {}
    // Slashes are converted last, so callers get native separators.
    return s.replace('/', File.separatorChar);
  }

  static public String toHexColonString(byte[] bytes)
  {
    // Upper-case hex pairs joined by colons: {0x0A, (byte)0xFF} gives "0A:FF", and an empty array
    // gives "". The & 0xF masks the sign extension of negative bytes after the shift.
    StringBuffer strBuf = new StringBuffer(64);
    for(int i=0; i<bytes.length; i++)
    {
      if(i>0)
        strBuf.append(':');
      byte b = bytes[i];
      strBuf.append("0123456789ABCDEF".charAt(b>>4&0xF));
      strBuf.append("0123456789ABCDEF".charAt(b&0xF));
    }
    return strBuf.toString();
  }

  static public String toHexDump(byte[] bytes)
  {
    // Sixteen bytes per line separated by blanks, the sixteenth followed by a newline; a final
    // newline is added only when the last line is short, so 16 bytes give one line, 17 give two
    // and an empty array gives "".
    StringBuffer strBuf = new StringBuffer(bytes.length*3);
    for(int i=0; i<bytes.length; i++)
    {
      byte b = bytes[i];
      strBuf.append("0123456789ABCDEF".charAt(b>>4&0xF));
      strBuf.append("0123456789ABCDEF".charAt(b&0xF));
      strBuf.append(i%16==15?'\n':' ');
    }
    if(bytes.length%16!=0)
      strBuf.append('\n');
    return strBuf.toString();
  }

  /**
   * Convert a string to Latin-1 bytes, falling back to the platform
   * default encoding.
   */
  static public byte[] toLatin1Bytes(String s)
  {
    // ISO8859_1 maps each char below 256 to one byte; the platform default is used only if that
    // encoding name is unsupported.
    try { return s.getBytes("ISO8859_1"); }
        catch(UnsupportedEncodingException e) {}
    return s.getBytes();
  }

  /**
   * Break a URL into its components.
   * The URL protocol can be omitted, it defaults to "http://".
   * The default port number is 80 for HTTP, or 443 for HTTPS, 389 for LDAP.
   * The default file part is "/".
   *
   * @return {"http", "host", port (an Integer object), "/some/file"}
   * @throws IllegalArgumentException if the URI is malformed
   */
  static public Object[] parseUrl(String uri)
  {
    String host, path, protocol;
    int k, port = -1, uriLen = uri.length();
    try
    {
      k = uri.indexOf('/');
      int j;
      // A ":/" counts as the protocol separator only when it comes no later than the first slash,
      // so "host:8080/x" is read as host and port with protocol http.
      if((j=uri.indexOf(":/"))>=0&&j<=k)
      {
        if(j==0||j+2>uriLen)
          throw new IllegalArgumentException("Malformed URI: "+uri);
        protocol = uri.substring(0, j);
        // With a single slash, as in "file:/x", the host is localhost and the path "/x" starts
        // right after the colon.
        if(uri.charAt(j+2)!='/')
        {
          host = "localhost";
          path = uri.substring(j+1);
        }
        else if(j+3>=uriLen)
          throw new IllegalArgumentException("Malformed URI: "+uri);
        else
        {
          int slash = uri.indexOf('/', j+3);
          if(slash<0)
          {
            host = uri.substring(j+3);
            path = "/";
          }
          else
          {
            host = uri.substring(j+3, slash);
            path = uri.substring(slash);
          }
        }
      }
      else
      {
        protocol = "http";
        host = uri;
        path = "/";
        if(k>0)
        {
          host = uri.substring(0, k);
          path = uri.substring(k);
        }
      }
      // Text after the first colon in host must parse as a decimal port; a failure lands in the
      // catch below.
      k = host.indexOf(':');
      if(k>0)
      {
        port = Integer.parseInt(host.substring(k+1));
        host = host.substring(0, k);
      }
      // Without an explicit port, http, https and ldap get 80, 443 and 389; any other protocol
      // keeps -1.
      if(port==-1)
      {
        if(protocol.equals("http"))
          port = 80;
        else if(protocol.equals("https"))
          port = 443;
        else if(protocol.equals("ldap"))
          port = 389;
      }
      return new Object[] {protocol, host, new Integer(port), path};
    }
    catch(Exception e)
    {
      // Every exception inside, index and number errors included, is reported as the same
      // IllegalArgumentException naming the whole uri.
      throw new IllegalArgumentException("Malformed URI: "+uri);
    }
  }

  static public void copyToClipboard(String s)
  {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection ss = new StringSelection(s);
        // The selection serves as its own clipboard owner.
        clipboard.setContents(ss, ss);
  }

  static public String getClipboardText()
  {
    try
    {
      // An empty clipboard, non-text contents or any other failure yields null.
      Transferable tf = Toolkit.getDefaultToolkit().getSystemClipboard().getContents("dummy");
      Object o = tf.getTransferData(DataFlavor.stringFlavor);
      return o!=null&&o instanceof String?(String)o:null;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  static public SSLContext buildTrustedCerts()
  {
    // A new context on each call: handlers from each non-null open window's token come first, then
    // the CA store if loaded, and the result is installed globally through
    // SocketConnection.setConfig before being returned.
    SSLContext sslCtx = new ExpiredCertificateHandler();
    for(int j=0; j<TokenFrame.openWindows.length; j++)
    {
      TokenFrame tf;
      if((tf=TokenFrame.openWindows[j])!=null)
        sslCtx.addHandler(tf.token);
    }
    if(TokenFrame.caStore!=null)
      sslCtx.addHandler(TokenFrame.caStore);
    SocketConnection.setConfig(sslCtx);
    return sslCtx;
  }

  /**
   * Open a key store, somehow.
   *
   * @param pathOrGlobalName 'protocol://host:port/file', a file name or a global name
   *   such as "Clipboard", "Windows Providers" or "Mozilla:profile".
   * @return a byte[] array with the bytes of the file, a byte[2][]
   *   of which [0] is cert7.db/cert8.db and [1] is key3.db, a SessionStore with
   *   the certificates of an HTTPS server, an MscapiKeyStore, or null.
   */
  static public Object openKeyStore(String pathOrGlobalName) throws Exception
  {
    // Names are checked in a fixed order: clipboard, providers, registry, browser profile, URI,
    // database files, plain file. A profile name is rewritten to a file path and goes through the
    // later checks like any other name.
    byte[] bytes;
    String clip;

    // Clipboard text becomes Latin-1 bytes so decodeObject can parse it like file contents; an
    // empty or non-text clipboard gives null.
    if(pathOrGlobalName.equalsIgnoreCase("Clipboard"))
      return (clip = getClipboardText())==null?null:toLatin1Bytes(clip);
    // The try below is the body of this if. Without a suffix the first listed provider is used;
    // text after the colon names the provider instead.
    if(pathOrGlobalName.equals("Windows Providers")||pathOrGlobalName.startsWith("Windows Providers:"))
    try
    {
      String[] prov = MscapiKeyStore.listProviders();
      String providerName = prov[0];
      int i = pathOrGlobalName.indexOf(':');
      if(i>0)
        providerName = pathOrGlobalName.substring(i+1);
      MscapiKeyStore mcs = new MscapiKeyStore(providerName);
      mcs.refreshAll();
      return mcs;
    }
    catch(Throwable e)
    {
      // Any Throwable becomes a RuntimeException carrying the described text, and
      // describeException also logs the trace.
      throw new RuntimeException("Failed to open Windows providers: "+describeException(e));
    }
    if(pathOrGlobalName.equalsIgnoreCase("Windows Registry"))
    return userDatFiles==null?null:readFilesConcatenated(userDatFiles);
    if(pathOrGlobalName.startsWith("Netscape:")||pathOrGlobalName.startsWith("Mozilla:"))
    {
      // The part after the first colon is matched case-insensitively against the profile name of
      // each triple; the first match replaces the name with its cert database path, and no match
      // throws IOException.
      String profileName = pathOrGlobalName.substring(pathOrGlobalName.indexOf(':')+1);
      boolean found = false;
      if(profileCertDirs!=null)
      {
        for(int i=0; i<profileCertDirs.length; i+=3)
        {
          if(profileName.equalsIgnoreCase(profileCertDirs[i+1]))
          {
            found = true;
            pathOrGlobalName = profileCertDirs[i+2];
            break;
          }
        }
      }
      if(!found)
        throw new IOException("Cannot find Netscape/Mozilla profile: "+profileName);
    }
    int i = pathOrGlobalName.indexOf(":/");
    // i>1 requires a protocol of at least two characters, so a drive-letter path such as
    // "C:/keys/a.p12" has i==1 and is read as a file.
    if(i>1)
    {
      String host, protocol, path;
      int port = 0, j, uriLen = pathOrGlobalName.length();
      protocol = pathOrGlobalName.substring(0, i).toLowerCase();
      // Parsed by hand rather than with parseUrl; port 0 means none was given, and only the https
      // branch below turns it into 443.
      if(i+2>=uriLen||pathOrGlobalName.charAt(i+2)=='/')
      {
        j = pathOrGlobalName.indexOf('/', i+3);
        if(j<0)
        {
          host = pathOrGlobalName.substring(i+3);
          path = "/";
        }
        else
        {
          host = pathOrGlobalName.substring(i+3, j);
          path = pathOrGlobalName.substring(j);
        }
        j = host.indexOf(':');
        if(j>=0)
        {
          // The port is built digit by digit; any non-digit, as in "h:44x", throws "Bad port
          // number", and an empty port after the colon leaves 0.
          for(int k=j+1; k<host.length(); k++)
          {
            char ch = host.charAt(k);
            if(ch>='0'&&ch<='9')
               port = port*10+ch-'0';
            else throw new IllegalArgumentException("Bad port number");
          }
          host = host.substring(0, j);
        }
      }
      else
      {
        // With a single slash, as in "file:/x", the host is localhost.
        host = "localhost";
        path = pathOrGlobalName.substring(i+1);
      }
      // Only an https name with no path beyond "/" takes this branch: the server's chain is
      // captured during the handshake instead of fetching a document.
      if("https".equals(protocol)&&path.length()<=1)
      {
        if(port==0)
          port = 443;
        final Certificate2[] certHolder = new Certificate2[1];
        SSLSocket s = null;
        try
        {
          // The anonymous context accepts any certificate and keeps the last one passed to
          // isTrusted in certHolder, so the handshake completes and the chain can be read
          // afterwards.
          s = new SSLSocket(host, port, new SSLContext()
            {
              public boolean isTrusted(Object socket, Certificate2 cert)
              {
                certHolder[0] = cert;
                return true;
              }
            },
            false,
            null
          );
          SessionStore keys = new SessionStore();
          Certificate2 cert = certHolder[0];
          // The first certificate is stored with flags 2 and each issuer above it with flags 1.
          int purpose = 2;
          while(cert!=null)
          {
            keys.setFlags(keys.lookupOrCopy(cert, null), purpose);
            // A certificate that is its own issuer ends the walk; otherwise it ends when
            // getIssuerCert returns null.
            if(cert==cert.getIssuerCert())
              break; // self-issued root
            cert = cert.getIssuerCert();
            purpose = 1;
          }
          return keys;
        }
        finally
        {
          // The socket is closed on every path once the chain is stored or the handshake has
          // failed.
          try { if(s!=null) s.close(); }
          catch(Exception e) {}
        }
      }
      else if("ldap".equals(protocol))
      {
        // LDAP is not supported here: an error, not null (read as "no result yet")
        if(port==0)
          port = 389;
        throw new IOException("LDAP is not supported in a URI: "+host+":"+port);
      }
      else // URL protocol
      {
        URLConnection urlCon;
        InputStream urlIs = null;
        try
        {
          // For https the shared trust configuration is rebuilt and installed before the
          // connection is opened.
          if(pathOrGlobalName.startsWith("https:"))
            buildTrustedCerts();
          urlCon = new URL(pathOrGlobalName).openConnection();
          urlCon.connect();
          urlIs = urlCon.getInputStream();
          // The buffer starts at 10240 bytes and grows by 10240 whenever it fills, then is trimmed
          // to the exact count read; an empty response gives a zero-length array.
          bytes = new byte[10240];
          int count = 0, count2;
          while((count2=urlIs.read(bytes, count, bytes.length-count))>0)
          {
            count += count2;
            if(count==bytes.length)
            {
              byte[] newBytes = new byte[bytes.length+10240];
              System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
              bytes = newBytes;
            }
          }
          byte[] newBytes = new byte[count];
          System.arraycopy(bytes, 0, newBytes, 0, count);
          return newBytes;
        }
        finally
        {
          try { if(urlIs!=null) urlIs.close(); } catch(Exception e) {}
        }
      }
    }
    else if(pathOrGlobalName.endsWith("cert7.db")
       ||pathOrGlobalName.endsWith("cert8.db")
       ||pathOrGlobalName.endsWith("key3.db"))
    {
      // key3.db names look for cert7.db, then cert8.db in the same directory; cert7.db or cert8.db
      // names derive the key file by replacing the last eight characters, so "/p/cert8.db" pairs
      // with "/p/key3.db".
      String certName = pathOrGlobalName, keyName = pathOrGlobalName;
      if(pathOrGlobalName.endsWith("key3.db"))
      {
        keyName = pathOrGlobalName;
        String s = pathOrGlobalName.substring(0, pathOrGlobalName.length()-7);
        // certName is assigned in each test, so when cert7.db is missing it ends on the cert8.db
        // name.
        if(!new File(certName = s+"cert7.db").exists()
           &&!new File(certName = s+"cert8.db").exists())
          throw new IOException("Cannot find matching cert7.db or cert8.db: "+pathOrGlobalName);
      }
      else
        keyName = pathOrGlobalName.substring(0, pathOrGlobalName.length()-8)+"key3.db";
      byte[][] matchingBytes = new byte[2][];
      matchingBytes[0] = readFileBytes(certName);
      // The key database is optional and slot 1 stays null without it, while a missing cert
      // database makes readFileBytes fail.
      if(new File(keyName).exists())
        matchingBytes[1] = readFileBytes(keyName);
      return matchingBytes;
    }
    else
      return readFileBytes(pathOrGlobalName);
  }

  static public byte[] fetchHttpResponse(int[] returnContentStart, String url)
     throws IOException
  {    
    byte[] bytes;
    Socket socket = null;
    InputStream inputStream = null;
    // parseUrl rejects malformed input with IllegalArgumentException before any socket is opened;
    // only http and https are accepted below.
    Object[] parsedUrl = parseUrl(url);
    String protocol = (String) parsedUrl[0];
    String host = (String) parsedUrl[1];
    int port = ((Integer) parsedUrl[2]).intValue();
    String userAgent = "Mozilla/4.61 [en] (Win98; I)";
    try
    {
      if("https".equals(protocol))
        socket = new SSLSocket(host, port, buildTrustedCerts(), false, null);
      else if("http".equals(protocol))
        socket = new Socket(host, port);
      else
        throw new RuntimeException("Bad URI for Online CA: "+url);
      // A minimal HTTP/1.0 request; under 1.0 the server closes the connection after the response,
      // which ends the read loop below.
      socket.getOutputStream().write(toLatin1Bytes(
        "GET "+parsedUrl[3]+" HTTP/1.0\r\n"
        +"Host: "+host+":"+port+"\r\n"
        +"User-Agent: "+userAgent+"\r\n"
        +"\r\n"
      ));
      bytes = new byte[10240];
      inputStream = socket.getInputStream();
      int count = 0, count2;
      // The buffer grows by 10240 bytes whenever it fills, with count as the fill level.
      while((count2=inputStream.read(bytes, count, bytes.length-count))>0)
        if((count+=count2)>=bytes.length)
        {
          byte[] newBytes = new byte[count+10240];
          System.arraycopy(bytes, 0, newBytes, 0, count);
          bytes = newBytes;
        }
      // count is the actual number of bytes read, bytes.length is the
      // allocated size.
      String dumpPageFileName = System.getProperty("KM.DUMP.NS.PAGE");
      // When the KM.DUMP.NS.PAGE system property names a file, the raw response including headers
      // is written there; write errors are printed and otherwise ignored.
      if(dumpPageFileName!=null)
      {
        FileOutputStream out = null;
        try
        {
          out = new FileOutputStream(dumpPageFileName);
          out.write(bytes, 0, count);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try { if(out!=null) out.close(); } catch(Exception e) {}
        }
      }
      // Skip the header up to the first empty line: k is where the content starts.
      int k = 0;
      // Looks for LF LF or LF CR LF and leaves k on the first content byte; stopping at count-2
      // keeps k+2 inside the data read. Without a blank line k ends at count-2, or 0 for responses
      // under three bytes.
      for(int len2 = count-2; k<len2; k++)
      {
        if(bytes[k]==10)
        {
          if(bytes[k+1]==10)
            {k += 2; break;}
          else if(bytes[k+1]==13&&bytes[k+2]==10)
            {k += 3; break;}
        }
      }
      // With an output array the whole response is returned and the content offset goes back in
      // element 0; without one only the content after the header is returned.
      if(returnContentStart!=null)
      {
        returnContentStart[0] = k;
        if(returnContentStart.length>1)
        {
          // Get the HTTP status code
          int status = -1;
          // The status is the run of digits after the first blank of the header, so "HTTP/1.0 404
          // Not Found" gives 404; it stays -1 when no blank comes before the content and is 0 when
          // the blank is not followed by a digit.
          for(int j=0; j<k; j++)
          {
            if(bytes[j]!=' ')
              continue;
            status = 0;
            int j2 = j+1;
            while(bytes[j2]>='0'&&bytes[j2]<='9')
               status = (status<0?0:status*10)+(bytes[j2++]-'0');
            break;
          }
          returnContentStart[1] = status;
        }
        k = 0;
      }
      byte[] content = new byte[count-k];
      System.arraycopy(bytes, k, content, 0, content.length);
      return content;
    }
    finally
    {
      // The socket is closed on every path, failed reads included.
      try { socket.close(); } catch(Exception e) {}
    }
  }

  /**
   * Turn raw key store data into a key store, certificate or session store
   * object, trying each known format in turn.
   * Objects that are not byte arrays are returned unchanged.
   */
  static public Object decodeObject(Object source, String password, Object jceProvider)
  {
    // A pair from openKeyStore holds the cert database and the optional key database, the latter
    // possibly null.
    if(source instanceof byte[][])
    {
      KeyStoreParser ksl = new KeyStoreParser();
      byte[][] spli = (byte[][]) source;
      ksl.load(spli[0], spli[1], password);
      return ksl;
    }
    // Objects openKeyStore returns ready-made pass through unchanged.
    if(!(source instanceof byte[]))
      return source;

    byte[] bytes = (byte[]) source;
    // A fixed four-byte signature selects the first parser; an array of fewer than two bytes
    // throws here. A StoreException with reason 2 means this format does not fit and the next one
    // is tried, while any other reason propagates.
    if((bytes[0]<<8|bytes[1])==14152&&bytes[2]==3&&bytes[3]==2)
    try
    {
      AltKeyStoreParser aksl = new AltKeyStoreParser();
      aksl.load(bytes, password);
      return aksl;
    }
    catch(StoreException e)
    {
      if(e.reason!=2)
        throw e;
    }
    catch(Exception e)
    {
      // try the next format
    }
    // Reason 2 or any other exception moves on to the next format. A successful load without a
    // password is turned into reason 3, which the catch rethrows to the caller.
    try
    {
      ConfigurableToken ct = new ConfigurableToken();
      ct.load(bytes, password);
      if(password==null)
        throw new StoreException(3);
      return ct;
    }
    catch(StoreException e)
    {
      if(e.reason!=2)
        throw e;
    }
    catch(Exception e)
    {
      // try the next format
    }
    // Here only reason 3 stops the search and other store failures fall through; exceptions that
    // are not StoreException propagate because only StoreException is caught.
    try
    {
      return KeyStoreHelper.loadKeyStore(bytes, password, (String) jceProvider);
    }
    catch(StoreException e)
    {
      if(e.reason==3)
        throw e;
    }
    // Use the decoded block if there is exactly one, else the raw bytes.
    int[] wholeCertLen = new int[1];
    byte[] blockBytes = Asn1Encoder.decodeBlock(bytes, 0, wholeCertLen);
    // decodeBlock runs again just past the first block: a second block means several objects, so
    // the raw bytes are parsed instead of the first block alone.
    if(blockBytes==null||Asn1Encoder.decodeBlock(bytes, wholeCertLen[0], wholeCertLen)!=null)
      blockBytes = bytes;
    if(blockBytes!=null)
    {
      // Three certificate constructors are tried in turn, and the first that does not throw
      // supplies the result.
      try { return new ParsedCertificate(blockBytes); }
      catch(Exception e)
      {
        try { return new Certificate2(blockBytes, null); }
        catch(Exception e2)
        {
          try { return new Certificate2(null, blockBytes, null); }
          catch(Exception e3) {}
        }
      }
    }
    // Input no parser accepted goes to SessionStore.restore, whose failures reach the caller.
    SessionStore sto = new SessionStore();
    sto.restore(bytes);
    return sto;
  }


  static public String[] splitFileName(String pathName)
  {
    // "/a/b.txt" gives {"/a/", "b", ".txt"} and "b" gives {"", "b", ""}; a dot before the last
    // separator, as in "x.d/f", is not an extension. Backslash is used only when there is no
    // forward slash.
    String[] path = new String[3];
    int i, j;
    if((i=pathName.lastIndexOf('/'))<0)
      i = pathName.lastIndexOf('\\');
    path[0] = pathName.substring(0, i+1);
    if((j=pathName.lastIndexOf('.'))<=i)
      j = pathName.length();
    path[1] = pathName.substring(i+1, j);
    path[2] = pathName.substring(j);
    return path;
  }

  static public void writeFileBytes(String fileName, byte[] bytes) throws IOException
  {
    // Creates or truncates the file; write errors propagate, close errors are ignored.
    FileOutputStream file = null;
    File f = new File(fileName);
    try
    {
      file = new FileOutputStream(f);
      file.write(bytes);
    }
    finally
    {
      try { if(file!=null) file.close(); }
      catch(Exception e) {}
    }
  }

  static public int totalFileSize(String[] fileNames)
  {
    // Missing files add nothing, so the total covers only existing files.
    int totalSize = 0;
    for(int i=0; i<fileNames.length; i++)
    {
      File f = new File(fileNames[i]);
      if(f.exists())
        totalSize += f.length();
    }
    return totalSize;
  }

  static public byte[] readFilesConcatenated(String[] fileNames) throws IOException
  {
    // The buffer is sized from the lengths at this moment; null comes back when no listed file
    // exists or all are empty.
    byte[] bytes = new byte[totalFileSize(fileNames)];
    if(bytes.length==0)
      return null;
    int count = 0, count2;
    for(int i=0; i<fileNames.length; i++)
    {
      FileInputStream file = null;
      File f = new File(fileNames[i]);
      if(!f.exists())
        continue;
      try
      {
        file = new FileInputStream(fileNames[i]);
        // count carries over between files, so each file lands after the previous one; reading
        // stops at end of file or when the buffer is full, so a file that has grown is cut off
        // there.
        while((count2=file.read(bytes, count, bytes.length-count))>0&&count<bytes.length)
          count += count2;
      }
      finally
      {
        try { if(file!=null) file.close(); }
        catch(Exception e) {}
      }
    }
    return bytes;
  }

  static public byte[] readFileBytes(String fileName) throws IOException
  {
    FileInputStream file = null;
    byte[] bytes = null;
    try
    {
      File f = new File(fileName);
      // Sized from File.length, so a missing file fails with FileNotFoundException when the stream
      // opens, and a file that shrank leaves trailing zeros.
      bytes = new byte[(int)f.length()];
      file = new FileInputStream(f);
      int count = 0, count2;
      while((count2=file.read(bytes, count, bytes.length-count))>0&&count<bytes.length)
        count += count2;
    }
    finally
    {
      try { if(file!=null) file.close(); }
      catch(Exception e) {}
    }
    return bytes;
  }

  static {
    // 1. user.dat, Windows Registry data
    String userDatName = "C:\\windows\\user.dat";
    // userDatFiles stays null unless the fixed registry file exists.
    if(new File(userDatName).exists())
      (userDatFiles = new String[1])[0] = userDatName;
    // 2. Netscape / Mozilla
    String userName = System.getProperty("user.name");
    // The short user name is the part before the first dot; without a dot the fixed fallback word
    // is used in the two short-name paths below.
    String shortUserName = userName.indexOf('.')>0
                           ? userName.substring(0, userName.indexOf('.')) : "NIRVANA";
    String homeDir = System.getProperty("user.home");
    // Two candidate paths switch to a fixed C:\ path when the home directory starts with
    // C:\Documents and Settings\.
    String userHomeNT = homeDir.startsWith("C:\\Documents and Settings\\")
                        ? "C:\\NIRVANA" : homeDir+"\\"+userName+"\\Application Data\\Mozilla\\Profiles\\";
    String tempHomeNT = homeDir.startsWith("C:\\Documents and Settings\\")
                         ? "C:\\NIRVANA" : homeDir+"\\"+shortUserName+"\\Application Data\\Mozilla\\Profiles\\";
    String tempHomeNT4 = "C:\\Documents and Settings\\"+userName+"\\Application Data\\Mozilla\\Profiles\\";
    String shortHomeNT4 = "C:\\Documents and Settings\\"+shortUserName+"\\Application Data\\Mozilla\\Profiles\\";
    String tempHomeW98 = "C:\\Windows\\Application Data\\Mozilla\\Profiles/";
    String[] profileNames = new String[] // browser, profile name (null: directory name), profiles directory
      {
        "Mozilla 7", null, userHomeNT,
        "Mozilla 7", null, tempHomeNT,
        "Mozilla 7", null, tempHomeNT4,
        "Mozilla 7", null, shortHomeNT4,
        "Mozilla 7", null, tempHomeW98,
        "Mozilla 7", userName, homeDir+"/.mozilla/",
        "Mozilla 7", userName, homeDir+"/Library/Mozilla/Profiles/",
        "Netscape 4", null, "C:\\Program Files\\Netscape\\Users\\",
      };

    String[] profileDirs = new String[100];
    int cnt = 0;
    // Each candidate directory is listed; a missing one makes list() return null, and the
    // resulting exception is caught so that directory is skipped.
    for(int i=0; i<profileNames.length; i+=3)
    {
      try
      {
        String[] files = new File(profileNames[i+2]).list();
        for(int j=0; j<files.length; j++)
        {
          String profileDirName = profileNames[i+2]+files[j];
          String sfn;
          String certFile = profileDirName+File.separator+"cert7.db";
          // A child directory holding cert7.db, or else cert8.db, counts as one profile, named by
          // the table entry or, when that is null, by the child directory.
          if(new File(certFile).exists()
             ||new File(certFile = profileDirName+File.separator+"cert8.db").exists())
          {
            profileDirs[cnt++] = profileNames[i];
            profileDirs[cnt++] = profileNames[i+1]!=null?profileNames[i+1]:files[j];
            profileDirs[cnt++] = certFile;
          }
          else
          {
            // Otherwise each grandchild directory is checked the same way, adding one triple per
            // match.
            try
            {
              String[] userFiles = new File(profileDirName).list();
              for(int k=0; k<userFiles.length; k++)
                if(new File(sfn=profileDirName+File.separator+userFiles[k]+File.separator+"cert7.db").exists()
                   ||new File(sfn=profileDirName+File.separator+userFiles[k]+File.separator+"cert8.db").exists())
                {
                  profileDirs[cnt++] = profileNames[i];
                  profileDirs[cnt++] = profileNames[i+1]!=null?profileNames[i+1]:files[j];
                  profileDirs[cnt++] = sfn;
                }
            }
            catch(Exception e) {}
          }
        }
      }
      catch(Exception e) {}
    }
    // profileCertDirs is trimmed to the filled length and stays null when nothing was found.
    if(cnt>0)
    {
      profileCertDirs = new String[cnt];
      System.arraycopy(profileDirs, 0, profileCertDirs, 0, cnt);
    }

    // The first existing directory in the list becomes tempDir as an absolute path; the current
    // directory is the fallback.
    tempDir = ".";
    String[] tempDirs = {"c:/temp", "c:/windows/temp", "/temp", "/tmp",};
    for(int i=0; i<tempDirs.length; i++)
    {
      File f = new File(tempDirs[i]);
      if(f.exists()&&f.isDirectory())
      {
        tempDir = f.getAbsolutePath();
        break;
      }
    }
  }
  static public final boolean regionMatches(byte[] bitPattern, int ofs1, byte[] bytes, int ofs2, int byteCount)
  {
    // Compares byteCount bytes from last to first; a byteCount of 0 or less returns true, and
    // callers must keep both ranges inside their arrays.
    for(int i2=byteCount; --i2>=0;)
      if(bitPattern[ofs1+i2]!=bytes[ofs2+i2])
        return false;
    return true;
  }

}

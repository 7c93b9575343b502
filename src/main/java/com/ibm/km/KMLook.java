/*
 * Holds the shared look of the user interface as static state: fonts, item colors, a country list
 * and a set of GIF images, plus a version string read from a VERSION resource beside the class.
 * Every image is loaded while the class initializes, in source order, through loadImage. loadImage
 * decodes the bytes and blocks on one shared MediaTracker until loading ends, and a resource that
 * cannot be read ends the process. The static block that sets version runs after all field
 * initializers because it comes later in the source. applyProperties later replaces the default
 * colors and most fonts with values parsed by getColor and getFont.
 */
package com.ibm.km;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Properties;

import unnamed.SslUtil;

//------------------------------------------------------------------------------------------------------------------------------------

public class KMLook
extends Thread
{

  public final static String[] countryNames={
      "Australia (AU)","Austria (AT)","Belgium (BE)","Brazil (BR)","Canada (CA)","China (CN)","Denmark (DK)",
      "Finland (FI)","France (FR)","Germany (DE)","India (IN)","Israel (IL)","Italy (IT)","Japan (JP)","Mexico (MX)",
      "Netherlands (NL)","Norway (NO)","South Africa (ZA)","Spain (ES)","Sweden (SE)","Switzerland (CH)","United Kingdom (GB)",
      "United States (US)","Other Countries (UU)"
  };

  /**
   * Stays "??.??" if the VERSION resource is missing, unreadable or empty, because the static
   * block only overwrites it after a read that returns at least one byte.
   */
  public static String version="??.??";
  public final static String edition="";
  /**
   * Must stay declared above every loadImage field. Static fields initialize in source order, so a
   * null tracker would make loadImage throw, print "not found" and exit. The Canvas is there only
   * because MediaTracker needs a component.
   */
  public static MediaTracker tracker=new MediaTracker(new Canvas());
  /**
   * Next tracker ID. Each loadImage call takes the current value and increments it, so every image
   * gets its own ID: 0 for Banner.gif, 1 for KM.gif, and so on.
   */
  public static int imageCount=0;
  /**
   * Both arrays are indexed alike: 0 normal, 1 active, 2 selected normal, 3 selected active,
   * following the property keys in applyProperties. Only the references are final; applyProperties
   * overwrites the elements in place, so code holding these arrays sees the new colors.
   */
  public final static Color[] backgroundColors={Color.white, new Color(240,240,0), new Color(80, 80,255),new Color(160,160,255)};
  public final static Color[] foregroundColors={Color.black,Color.black,Color.white,Color.black};

  /**
   * applyProperties leaves this value alone.
   */
  public static Color highlightColor=Color.yellow;

  /**
   * These are defaults until applyProperties reassigns the fields. A component that copied a Font
   * before that call keeps the old one, and labelFont and fixedSmallFont are never reassigned
   * there.
   */
  public static Font normalFont=new Font("Helvetica",Font.PLAIN,12);
  public static Font menuBarFont=new Font("Helvetica",Font.BOLD,12);
  public static Font headFont=new Font("Helvetica",Font.BOLD,18);
  public static Font boldFont=new Font("Helvetica",Font.BOLD,14);
  public static Font labelFont=new Font("Helvetica",Font.PLAIN,10);
  public static Font remarkFont=new Font("Helvetica",Font.PLAIN,10);
  public static Font smallFont=new Font("Helvetica",Font.PLAIN,10);
  public static Font smallBoldFont=new Font("Helvetica",Font.BOLD,10);
  public static Font errorFont=new Font("Helvetica",Font.BOLD,14);
  public static Font fixedFont=new Font("Courier",Font.PLAIN,12);
  public static Font fixedSmallFont=new Font("Courier",Font.PLAIN,10);

  /**
   * Each image from here on is loaded synchronously during class initialization, so the first use
   * of KMLook waits for every GIF, and one unreadable resource exits the process before the class
   * is usable.
   */
  public final static Image bannerImage=loadImage("Banner.gif");
  public final static Image logoImage=loadImage("KM.gif");

  public final static Image[] blueButtonImages={loadImage("BlueZ.gif"),loadImage("BlueZS.gif")};
  public final static Image nextDisabledImage=loadImage("Next26D.gif");
  public final static Image prevDisabledImage=loadImage("Prev26D.gif");
  public final static Image goCaDisabledImage=loadImage("GoCA26D.gif");

  public final static Image[] exportImages=new Image[]{loadImage("Export32N.gif"),loadImage("Export32S.gif")};
  public final static Image[] importImages=new Image[]{loadImage("Import32N.gif"),loadImage("Import32S.gif")};
  public final static Image[] deleteImages=new Image[]{loadImage("Delete32N.gif"),loadImage("Delete32S.gif")};
  public final static Image[] detailImages=new Image[]{loadImage("Detail32N.gif"),loadImage("Detail32S.gif")};
  public final static Image caCertImage=loadImage("CACert36N.gif");
  public final static Image caCertSelectedImage=loadImage("CACert36S.gif");
  public final static Image caCertDisabledImage=loadImage("CACert36D.gif");
  public final static Image keyCertImage=loadImage("KeyCert36N.gif");
  public final static Image keyCertSelectedImage=loadImage("KeyCert36S.gif");
  public final static Image keyCertDisabledImage=loadImage("KeyCert36D.gif");
  public final static Image certImage=loadImage("Cert36N.gif");
  public final static Image certSelectedImage=loadImage("Cert36S.gif");
  public final static Image certDisabledImage=loadImage("Cert36D.gif");
  public final static Image addressBookDisabledImage=loadImage("AddrBook36D.gif");
  public final static Image addressBookImage=loadImage("AddrBook36N.gif");
  public final static Image addressBookSelectedImage=loadImage("AddrBook36S.gif");

  /**
   * Twelve entries in six pairs: each even index holds an icon and the next odd index the matching
   * file with the R suffix, so indices 2*k and 2*k+1 belong together.
   */
  public final static Image[] iconImages12x24=new Image[]{
    loadImage("Key12x24.gif"), loadImage("Key12x24R.gif"),
    loadImage("CertKey12x24.gif"),loadImage("CertKey12x24R.gif"),
    loadImage("CertCA12x24.gif"),loadImage("CertCA12x24R.gif"),
    loadImage("CertAddrBook12x24.gif"),loadImage("CertAddrBook12x24R.gif"),
    loadImage("CertPeer12x24.gif"),loadImage("CertPeer12x24R.gif"),
    loadImage("Blank12x24.gif"), loadImage("Blank12x24R.gif")
  };
  public final static Image[] okImages=new Image[]{loadImage("Ok26N.gif"),loadImage("Ok26S.gif")};
  public final static Image[] cancelImages=new Image[]{loadImage("Cancel26N.gif"),loadImage("Cancel26S.gif")};
  public final static Image[] nextImages=new Image[]{loadImage("Next26N.gif"),loadImage("Next26S.gif")};
  public final static Image[] prevImages=new Image[]{loadImage("Prev26N.gif"),loadImage("Prev26S.gif")};
  public final static Image[] toolImages=new Image[]{loadImage("Tool26N.gif"),loadImage("Tool26S.gif")};
  public final static Image[] saveImages=new Image[]{loadImage("Save26N.gif"),loadImage("Save26S.gif")};
  public final static Image[] goCaImages=new Image[]{loadImage("GoCA26N.gif"),loadImage("GoCA26S.gif")};
  public final static Image[] goCrlImages=new Image[]{loadImage("GoCRL26N.gif"),loadImage("GoCRL26S.gif")};
  public final static Image[] newImages=new Image[]{loadImage("NewBigN.gif"),loadImage("NewBigS.gif")};
  public final static Image[] openImages=new Image[]{loadImage("OpenBigN.gif"),loadImage("OpenBigS.gif")};

  public final static Image slipperyImage=loadImage("Slippery.gif");
  public final static Image keyForgeImage=loadImage("KeyForge.gif");
  public final static Image questionImage=loadImage("Question.gif");
  public final static Image attentionImage=loadImage("Attention.gif");

  public final static Image checkedImage=loadImage("Checked.gif");
  public final static Image hwInfoImage=loadImage("HWInfo.gif");
  public final static Image optionOffImage=loadImage("Opt19Off.gif");
  public final static Image[] optionImages=new Image[]{
    loadImage("Opt19N0.gif"),loadImage("Opt19S0.gif"),
    loadImage("Opt19N1.gif"),loadImage("Opt19S1.gif")};

  public final static Image extDisabledImage=loadImage("ExtDis.gif");
  public final static Image extAddImage=loadImage("ExtAddN.gif");
  public final static Image extCriticalImage=loadImage("ExtCritN.gif");
  /**
   * Reuses the extAddImage and extCriticalImage instances at indices 2 and 4 instead of loading
   * those files again. Both fields must therefore stay declared above this array, or they would
   * still be null here.
   */
  public final static Image[] extensionImages=new Image[]{
    loadImage("ExtOffN.gif"),loadImage("ExtOffS.gif"),
    extAddImage,loadImage("ExtAddS.gif"),
    extCriticalImage,loadImage("ExtCritS.gif")};

//----------------------------------------------------------------------------------------------------------------------------------

  // Reads the first line of the VERSION resource into version
  static {
    // Declared outside the try so the finally block can close it. If getResourceAsStream returned
    // null, the close there throws and the exception is swallowed.
    InputStream inputStream=null;

    try {
      // Only one read of at most 128 bytes is made, so a longer VERSION file is cut at 128 bytes
      // before the line end is trimmed.
      byte[] b=new byte[128];
      int i;
      inputStream=KMLook.class.getResourceAsStream("VERSION");
      // A missing resource leaves inputStream null, so this read throws and the catch logs through
      // SslUtil.logException, keeping the default version.
      if ((i=inputStream.read(b,0,b.length))>0) {
        // "8859_1" names the ISO-8859-1 charset, which maps each byte to one char.
        version=new String(b,0,i,"8859_1");
      }
      // The || short-circuits: if a carriage return is found, i keeps its index; otherwise i is
      // reassigned to the first newline. "1.2\r\n" becomes "1.2", and with neither character
      // version is unchanged.
      if ((i=version.indexOf('\r'))>=0 || (i=version.indexOf('\n'))>=0) {
        version=version.substring(0,i);
      }
    }
    catch (Exception e) {
      SslUtil.logException("Failed to eval VERSION!",e);
    } finally {
      try { inputStream.close(); } 
      catch (Exception ex1) { }
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------

  // Loads an image resource and waits until it is ready; exits the program if it cannot be loaded
  public static Image loadImage(String name) {
    try {
      // The buffer starts at 1024 bytes and grows in 1024-byte steps; c counts the bytes read so
      // far.
      byte[] b=new byte[1024];
      InputStream inputStream=null;
      int c=0,n;
      try {
        inputStream=KMLook.class.getResourceAsStream(name);
        // Each read fills the free tail of the buffer, and the loop stops at end of stream (-1). A
        // missing resource gives a null stream and a NullPointerException here, which reaches the
        // outer catch.
        while ((n=inputStream.read(b,c,b.length-c))>0) {
          // When the buffer is exactly full it is replaced by a copy 1024 bytes longer, so the
          // next read always has room. For a 2500-byte GIF, c goes to 1024 (grow to 2048), 2048
          // (grow to 3072), then 2500, then end of stream.
          if ((c+=n)==b.length) {
            System.arraycopy(b,0,b=new byte[c+1024],0,c);
          }
        }
      } finally {
        // Swallows a failing close, including the NullPointerException when the stream was never
        // opened.
        try { inputStream.close(); } catch (Exception e) { }
      }
      // Only the first c bytes are decoded; the unused tail of the buffer is ignored.
      Image image=Toolkit.getDefaultToolkit().createImage(b,0,c);
      tracker.addImage(image,imageCount++);
      // Earlier images are already complete, so this in effect blocks until the new image
      // finishes. waitForAll returns normally on a decode error but can throw
      // InterruptedException, which lands in the catch and exits.
      tracker.waitForAll();
      return image;
    }
    catch (Exception e) {
      System.err.println(new StringBuffer().append("Image <").append(name).append("> not found.").toString());
    }
    // Reached only after a failure and ends the JVM with status 1. The return below only satisfies
    // the method's return type.
    System.exit(1);
    return null;
  }

//----------------------------------------------------------------------------------------------------------------------------------

  // Parses an RRGGBB hex color; falls back to the default value, then to black
  public static Color getColor(Properties properties,String key,String defaultValue) {
    // A missing key yields null, so substring throws inside the try and a missing key is handled
    // like a malformed value.
    String string=properties.getProperty(key);
    // At most two parse attempts are made: the property value, then defaultValue. Clearing
    // defaultValue after the swap makes a second failure return black. A value of "#5050FF" fails
    // because "#5" is not hex, so the default "5050FF" gives Color(80,80,255).
    for (;;) {
      try {
        // Only the first six characters count, read as RR, GG, BB in base 16, so "A0A0FF99" gives
        // (160,160,255). A string shorter than six characters throws and falls back.
        return new Color(Integer.parseInt(string.substring(0,2),16),
                         Integer.parseInt(string.substring(2,4),16),
                         Integer.parseInt(string.substring(4,6),16));
      }
      catch (Exception e) {
      }
      if (defaultValue==null) {
        return new Color(0,0,0);
      }
      string=defaultValue;
      defaultValue=null;
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------

  // Parses "name:size" or "size"; falls back to the default value, then to Helvetica 12
  public static Font getFont(Properties properties,String key,String defaultValue,int style) {
    String string=properties.getProperty(key);
    for (;;) {
      try {
        // Text before the first colon is the family and text after it the point size; with no
        // colon the whole string is the size and the family is Helvetica. "Courier:12" gives
        // Courier 12, "14" gives Helvetica 14, and "Courier:" throws and falls back. The style
        // always comes from the argument.
        int i=string.indexOf(':');
        return new Font(i<0 ? "Helvetica" : string.substring(0,i),style,Integer.parseInt(i<0 ? string : string.substring(i+1)));
      }
      catch (Exception e) {
      }
      if (defaultValue==null) {
        // This last fallback ignores the style argument and is always plain.
        return new Font("Helvetica",Font.PLAIN,12);
      }
      string=defaultValue;
      defaultValue=null;
    }
  }

//----------------------------------------------------------------------------------------------------------------------------------

  public static void applyProperties(Properties properties) {
    // Each default string equals the array's initial value; for example "F0F000" is (240,240,0).
    // Properties without these keys therefore leave the colors unchanged.
    backgroundColors[0]=getColor(properties,"background.item.normal","FFFFFF");
    backgroundColors[1]=getColor(properties,"background.item.active","F0F000");
    backgroundColors[2]=getColor(properties,"background.item.selected.normal","5050FF");
    backgroundColors[3]=getColor(properties,"background.item.selected.active","A0A0FF");
    foregroundColors[0]=getColor(properties,"foreground.item.normal","000000");
    foregroundColors[1]=getColor(properties,"foreground.item.active","000000");
    foregroundColors[2]=getColor(properties,"foreground.item.selected.normal","FFFFFF");
    foregroundColors[3]=getColor(properties,"foreground.item.selected.active","000000");

    // The default strings match the field initializers, so missing keys reproduce the original
    // fonts.
    normalFont=getFont(properties,"font.normal","Helvetica:12",Font.PLAIN);
    menuBarFont=getFont(properties,"font.menubar","Helvetica:12",Font.BOLD);
    headFont=getFont(properties,"font.head","Helvetica:18",Font.BOLD);
    boldFont=getFont(properties,"font.bold","Helvetica:14",Font.BOLD);
    remarkFont=getFont(properties,"font.remark","Helvetica:10",Font.PLAIN);
    smallFont=getFont(properties,"font.small","Helvetica:10",Font.PLAIN);
    // Reads the same "font.small" key as smallFont, so both share family and size and differ only
    // in style.
    smallBoldFont=getFont(properties,"font.small","Helvetica:10",Font.BOLD);
    errorFont=getFont(properties,"font.error","Helvetica:14",Font.BOLD);
    fixedFont=getFont(properties,"font.fixed","Courier:12",Font.PLAIN);

  }

//----------------------------------------------------------------------------------------------------------------------------------

}

/*
 * Stand-in for the native binding com.ibm.pkcs11.nat.NativePKCS11, which is outside code not to be
 * had here. It loads the PKCS#11 module the user names and calls it through JNA
 * (net.java.dev.jna:jna), with only the Cryptoki functions the project uses. Structures take the
 * platform's C layout with CK_ULONG = C long (NativeLong), as on Linux.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every Cryptoki call goes through call, which reads the function pointer at position plus one in
 * the list fetched once by the constructor (the extra pointer-sized slot skips CK_VERSION), and
 * through check, which turns any nonzero CK_RV into a PKCS11Exception. Slot, Session and
 * NativeObject hold only their numeric handles and reach the module through the enclosing
 * instance, so they can be used only after libInitialize, as Cryptoki requires. Where the length
 * is not known beforehand (getSlotList, sign, the attribute read in value), the function is called
 * twice: first without a buffer to learn the size, then with a buffer of that size. Templates and
 * mechanism parameters are packed into JNA Memory by template, encode and mechanism.
 */
public class NativePKCS11 extends PKCS11 {

  // Positions of the functions in CK_FUNCTION_LIST, after its CK_VERSION
  private static final int INITIALIZE=0, FINALIZE=1, GET_INFO=2, GET_SLOT_LIST=4,
    GET_SLOT_INFO=5, GET_TOKEN_INFO=6, INIT_PIN=10, SET_PIN=11, OPEN_SESSION=12,
    CLOSE_ALL_SESSIONS=14, LOGIN=18, CREATE_OBJECT=20, DESTROY_OBJECT=22,
    GET_ATTRIBUTE_VALUE=24, SET_ATTRIBUTE_VALUE=25, FIND_OBJECTS_INIT=26, FIND_OBJECTS=27,
    FIND_OBJECTS_FINAL=28, SIGN_INIT=42, SIGN=43, GENERATE_KEY_PAIR=59, GENERATE_RANDOM=64,
    WAIT_FOR_SLOT_EVENT=67;

  // Initialised instances per module, keyed by the address of its function list. C_Initialize
  // runs for the first, C_Finalize after the last, so an instance finalized by the garbage
  // collector does not finalize a module that another instance still uses.
  private static final Map<Long,Integer> initCount=new HashMap<>();

  // Held so that JNA does not unload the module while its function list is in use
  private final NativeLibrary library;
  private final Pointer functionList;
  private boolean initialized;

/*-----------------------------------------------------------------------------------------------*/
/** Load the PKCS#11 module at the path
  */

public NativePKCS11(String libraryPath) {
  PointerByReference list=new PointerByReference();
  library=NativeLibrary.getInstance(libraryPath);
  check(library.getFunction("C_GetFunctionList")
        .invoke(NativeLong.class, new Object[] {list}));
  functionList=list.getValue();
}

/*-----------------------------------------------------------------------------------------------*/

public void libInitialize()
throws PKCS11Exception {
  initialize(null);
}

/*-----------------------------------------------------------------------------------------------*/
/** Initialize with the text of initArgs as CK_C_INITIALIZE_ARGS.pReserved, such as
  * "configdir='dir'" for NSS softokn3
  */

public void libInitialize(Object initArgs)
throws PKCS11Exception {
  InitArgs args=new InitArgs();
  args.flags=new NativeLong(0);
  args.pReserved=memory((initArgs+"\0").getBytes(StandardCharsets.UTF_8));
  initialize(args);
}

private void initialize(InitArgs args) {
  synchronized (initCount) {
    if (initialized) {
      throw new PKCS11Exception(PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED);
    }
    Long key=Long.valueOf(Pointer.nativeValue(functionList));
    int n=initCount.getOrDefault(key, 0);
    if (n==0) {
      check(call(INITIALIZE, args));
    }
    initCount.put(key, n+1);
    initialized=true;
  }
}

/*-----------------------------------------------------------------------------------------------*/
/** Finalize; a second call, or one without libInitialize, does nothing
  */

public void libFinalize()
throws PKCS11Exception {
  synchronized (initCount) {
    if (!initialized) {
      return;
    }
    initialized=false;
    Long key=Long.valueOf(Pointer.nativeValue(functionList));
    int n=initCount.remove(key)-1;
    if (n>0) {
      initCount.put(key, n);
    }
    else {
      check(call(FINALIZE, (Object)null));
    }
  }
}

/*-----------------------------------------------------------------------------------------------*/

public PKCS11Info getInfo()
throws PKCS11Exception {
  Info i=new Info();
  check(call(GET_INFO, i));
  return(new PKCS11Info(version(i.cryptokiVersion), text(i.manufacturerID), i.flags.intValue(),
                        text(i.libraryDescription), version(i.libraryVersion)));
}

/*-----------------------------------------------------------------------------------------------*/

public PKCS11Slot[] getSlotList(boolean hasToken)
throws PKCS11Exception {
  byte present=(byte)(hasToken ? 1 : 0);
  NativeLongByReference count=new NativeLongByReference();
  check(call(GET_SLOT_LIST, present, null, count));
  if (count.getValue().intValue()==0) {
    return(new PKCS11Slot[0]);
  }
  Memory ids=new Memory((long)count.getValue().intValue()*NativeLong.SIZE);
  check(call(GET_SLOT_LIST, present, ids, count));
  PKCS11Slot[] slots=new PKCS11Slot[count.getValue().intValue()];
  for (int i=0; i<slots.length; i++) {
    slots[i]=new Slot(ids.getNativeLong((long)i*NativeLong.SIZE));
  }
  return(slots);
}

/*-----------------------------------------------------------------------------------------------*/

public PKCS11Slot waitForSlotEvent(boolean dontBlock)
throws PKCS11Exception {
  NativeLongByReference slot=new NativeLongByReference();
  check(call(WAIT_FOR_SLOT_EVENT, new NativeLong(dontBlock ? 1 : 0), slot, null)); // CKF_DONT_BLOCK
  return(new Slot(slot.getValue()));
}

/*-----------------------------------------------------------------------------------------------*/
// the slots, sessions and objects of this module

class Slot extends PKCS11Slot {
  final NativeLong id;

  Slot(NativeLong id) {
    this.id=id;
  }

  public PKCS11 getPKCS11() {
    return(NativePKCS11.this);
  }

  public PKCS11SlotInfo getInfo() {
    SlotInfo i=new SlotInfo();
    check(call(GET_SLOT_INFO, id, i));
    return(new PKCS11SlotInfo(text(i.slotDescription), text(i.manufacturerID), i.flags.intValue(),
                              version(i.hardwareVersion), version(i.firmwareVersion)));
  }

  public PKCS11TokenInfo getTokenInfo() {
    TokenInfo i=new TokenInfo();
    check(call(GET_TOKEN_INFO, id, i));
    return(new PKCS11TokenInfo(text(i.label), text(i.manufacturerID), text(i.model),
                               text(i.serialNumber), i.flags.intValue(),
                               version(i.hardwareVersion), version(i.firmwareVersion)));
  }

  // application and notify are not passed on: no caller gives other than null
  public PKCS11Session openSession(int flags, Object application, Object notify) {
    NativeLongByReference handle=new NativeLongByReference();
    check(call(OPEN_SESSION, id, ulong(flags), null, null, handle));
    return(new Session(handle.getValue()));
  }

  public void closeAllSessions() {
    check(call(CLOSE_ALL_SESSIONS, id));
  }
}

class Session extends PKCS11Session {
  final NativeLong handle;

  Session(NativeLong handle) {
    this.handle=handle;
  }

  public void login(boolean so, String pin) {
    byte[] p=pin.getBytes(StandardCharsets.UTF_8);
    check(call(LOGIN, handle, ulong(so ? 0 : 1), p, ulong(p.length))); // CKU_SO, CKU_USER
  }

  public void initPIN(String pin) {
    byte[] p=pin.getBytes(StandardCharsets.UTF_8);
    check(call(INIT_PIN, handle, p, ulong(p.length)));
  }

  public void setPIN(String oldPin, String newPin) {
    byte[] o=oldPin.getBytes(StandardCharsets.UTF_8);
    byte[] n=newPin.getBytes(StandardCharsets.UTF_8);
    check(call(SET_PIN, handle, o, ulong(o.length), n, ulong(n.length)));
  }

  public void findObjectsInit(int[] types, Object[] values) {
    Attribute[] t=template(types, values);
    check(call(FIND_OBJECTS_INIT, handle, t, ulong(t==null ? 0 : t.length)));
  }

  public PKCS11Object findObject() {
    NativeLongByReference object=new NativeLongByReference();
    NativeLongByReference count=new NativeLongByReference();
    check(call(FIND_OBJECTS, handle, object, ulong(1), count));
    return(count.getValue().intValue()==0 ? null : new NativeObject(this, object.getValue()));
  }

  public void findObjectsFinal() {
    check(call(FIND_OBJECTS_FINAL, handle));
  }

  public PKCS11Object createObject(int[] types, Object[] values) {
    Attribute[] t=template(types, values);
    NativeLongByReference object=new NativeLongByReference();
    check(call(CREATE_OBJECT, handle, t, ulong(t==null ? 0 : t.length), object));
    return(new NativeObject(this, object.getValue()));
  }

  public PKCS11Object[] generateKeyPair(int mechanism, Object param,
                                        int[] publicTypes, Object[] publicValues,
                                        int[] privateTypes, Object[] privateValues) {
    Attribute[] pub=template(publicTypes, publicValues);
    Attribute[] priv=template(privateTypes, privateValues);
    NativeLongByReference pubKey=new NativeLongByReference();
    NativeLongByReference privKey=new NativeLongByReference();
    check(call(GENERATE_KEY_PAIR, handle, mechanism(mechanism, param),
               pub, ulong(pub==null ? 0 : pub.length), priv, ulong(priv==null ? 0 : priv.length),
               pubKey, privKey));
    return(new PKCS11Object[] {new NativeObject(this, pubKey.getValue()),
                               new NativeObject(this, privKey.getValue())});
  }

  public byte[] sign(int mechanism, PKCS11Object key, byte[] data, int offset, int length) {
    check(call(SIGN_INIT, handle, mechanism(mechanism, null), ((NativeObject)key).handle));
    byte[] in=Arrays.copyOfRange(data, offset, offset+length);
    NativeLongByReference size=new NativeLongByReference();
    check(call(SIGN, handle, in, ulong(length), null, size));
    byte[] signature=new byte[size.getValue().intValue()];
    check(call(SIGN, handle, in, ulong(length), signature, size));
    return(Arrays.copyOf(signature, size.getValue().intValue()));
  }

  public void generateRandom(byte[] buffer, int offset, int length) {
    byte[] random=new byte[length];
    check(call(GENERATE_RANDOM, handle, random, ulong(length)));
    System.arraycopy(random, 0, buffer, offset, length);
  }
}

class NativeObject extends PKCS11Object {
  final Session session;
  final NativeLong handle;

  NativeObject(Session session, NativeLong handle) {
    this.session=session;
    this.handle=handle;
  }

  // The value as the module returns it; null when it is empty
  private Memory value(int type) {
    Attribute[] t=(Attribute[])new Attribute().toArray(1);
    t[0].type=ulong(type);
    check(call(GET_ATTRIBUTE_VALUE, session.handle, handle, t, ulong(1)));
    if (t[0].ulValueLen.longValue()==0) {
      return(null);
    }
    Memory value=new Memory(t[0].ulValueLen.longValue());
    t[0].pValue=value;
    check(call(GET_ATTRIBUTE_VALUE, session.handle, handle, t, ulong(1)));
    return(value);
  }

  public boolean getBoolAttributeValue(int type) {
    return(value(type).getByte(0)!=0);
  }

  public int getIntAttributeValue(int type) {
    return(value(type).getNativeLong(0).intValue());
  }

  public byte[] getByteArrayAttributeValue(int type) {
    Memory value=value(type);
    return(value==null ? new byte[0] : value.getByteArray(0, (int)value.size()));
  }

  public String getStringAttributeValue(int type) {
    return(new String(getByteArrayAttributeValue(type), StandardCharsets.ISO_8859_1));
  }

  public BigInteger getBigIntegerAttributeValue(int type) {
    return(new BigInteger(1, getByteArrayAttributeValue(type)));
  }

  public void setAttributeValue(int type, Object value) {
    Attribute[] t=template(new int[] {type}, new Object[] {value});
    check(call(SET_ATTRIBUTE_VALUE, session.handle, handle, t, ulong(1)));
  }

  public void destroy() {
    check(call(DESTROY_OBJECT, session.handle, handle));
  }
}

/*-----------------------------------------------------------------------------------------------*/
// calls and conversions

private long call(int function, Object... args) {
  Pointer f=functionList.getPointer((long)(function+1)*Native.POINTER_SIZE);
  return(((NativeLong)Function.getFunction(f).invoke(NativeLong.class, args)).longValue());
}

private static void check(Object rv) {
  long code=((Number)rv).longValue();
  if (code!=0) {
    throw new PKCS11Exception((int)code);
  }
}

private static NativeLong ulong(int value) {
  return(new NativeLong(value&0xFFFFFFFFL));
}

private static Memory memory(byte[] bytes) {
  if (bytes.length==0) {
    return(null);
  }
  Memory m=new Memory(bytes.length);
  m.write(0, bytes, 0, bytes.length);
  return(m);
}

// A template as a CK_ATTRIBUTE array; types of -1 are left out. Null when empty.
private static Attribute[] template(int[] types, Object[] values) {
  int n=0;
  for (int i=0; types!=null && i<types.length; i++) {
    if (types[i]!=-1) {
      n++;
    }
  }
  if (n==0) {
    return(null);
  }
  Attribute[] t=(Attribute[])new Attribute().toArray(n);
  for (int i=0, j=0; i<types.length; i++) {
    if (types[i]==-1) {
      continue;
    }
    Memory value=encode(values[i]);
    t[j].type=ulong(types[i]);
    t[j].pValue=value;
    t[j++].ulValueLen=new NativeLong(value==null ? 0 : value.size());
  }
  return(t);
}

// Boolean as CK_BBOOL, Integer as CK_ULONG, BigInteger unsigned big-endian, String one byte a
// character (ISO 8859-1), byte[] as it is
private static Memory encode(Object value) {
  if (value==null) {
    return(null);
  }
  if (value instanceof Boolean) {
    return(memory(new byte[] {(byte)(((Boolean)value).booleanValue() ? 1 : 0)}));
  }
  if (value instanceof Integer) {
    Memory m=new Memory(NativeLong.SIZE);
    m.setNativeLong(0, ulong(((Integer)value).intValue()));
    return(m);
  }
  if (value instanceof BigInteger) {
    byte[] b=((BigInteger)value).toByteArray();
    return(memory(b.length>1 && b[0]==0 ? Arrays.copyOfRange(b, 1, b.length) : b));
  }
  if (value instanceof String) {
    return(memory(((String)value).getBytes(StandardCharsets.ISO_8859_1)));
  }
  return(memory((byte[])value));
}

private static Mechanism mechanism(int type, Object param) {
  Mechanism m=new Mechanism();
  m.mechanism=ulong(type);
  m.pParameter=encode(param);
  m.ulParameterLen=new NativeLong(m.pParameter==null ? 0 : ((Memory)m.pParameter).size());
  return(m);
}

// Blank padded text of the info structures
private static String text(byte[] padded) {
  int n=padded.length;
  while (n>0 && (padded[n-1]==' ' || padded[n-1]==0)) {
    n--;
  }
  return(new String(padded, 0, n, StandardCharsets.UTF_8));
}

// CK_VERSION as major*256+minor
private static int version(byte[] v) {
  return(((v[0]&0xff)<<8)|(v[1]&0xff));
}

/*-----------------------------------------------------------------------------------------------*/
// Cryptoki structures

@Structure.FieldOrder({"type", "pValue", "ulValueLen"})
public static class Attribute extends Structure {
  public NativeLong type;
  public Pointer pValue;
  public NativeLong ulValueLen;
}

@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public static class Mechanism extends Structure {
  public NativeLong mechanism;
  public Pointer pParameter;
  public NativeLong ulParameterLen;
}

@Structure.FieldOrder({"createMutex", "destroyMutex", "lockMutex", "unlockMutex", "flags", "pReserved"})
public static class InitArgs extends Structure {
  public Pointer createMutex, destroyMutex, lockMutex, unlockMutex;
  public NativeLong flags;
  public Pointer pReserved;
}

@Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
public static class Info extends Structure {
  public byte[] cryptokiVersion=new byte[2];
  public byte[] manufacturerID=new byte[32];
  public NativeLong flags;
  public byte[] libraryDescription=new byte[32];
  public byte[] libraryVersion=new byte[2];
}

@Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
public static class SlotInfo extends Structure {
  public byte[] slotDescription=new byte[64];
  public byte[] manufacturerID=new byte[32];
  public NativeLong flags;
  public byte[] hardwareVersion=new byte[2];
  public byte[] firmwareVersion=new byte[2];
}

@Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "counts",
                       "hardwareVersion", "firmwareVersion", "utcTime"})
public static class TokenInfo extends Structure {
  public byte[] label=new byte[32];
  public byte[] manufacturerID=new byte[32];
  public byte[] model=new byte[16];
  public byte[] serialNumber=new byte[16];
  public NativeLong flags;
  // the ten CK_ULONG counts ulMaxSessionCount ... ulFreePrivateMemory, not read
  public byte[] counts=new byte[10*NativeLong.SIZE];
  public byte[] hardwareVersion=new byte[2];
  public byte[] firmwareVersion=new byte[2];
  public byte[] utcTime=new byte[16];
}

/*-----------------------------------------------------------------------------------------------*/

}

/* eof */

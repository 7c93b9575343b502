/*
 * Declares static native entry points backed by the library named by LIB, and loads that library
 * once, when the class initializes. The static block first probes for two classes by name; only
 * when neither resolves does it call System.loadLibrary, and any Throwable from that work sets
 * noMSCAPI to true. Callers can test noMSCAPI before calling a native, since a native whose
 * library is not loaded throws UnsatisfiedLinkError.
 */
package com.ibm.sslite.nat;

public class MSCAPI {

    private static final String LIB = "mscapi";
    /**
     * Assigned once, at the end of the static block; false after a successful load and also when
     * one of the probed classes was found.
     */
    public static final boolean noMSCAPI;

    /**
     * Each native declares Exception, so callers must handle failures raised from the native side.
     */
    public static native byte[] queryCerts(int store) throws Exception;

    public static native byte[] queryKeyPairs() throws Exception;

    public static native byte[] sign(
            String provider, String container, int spec,
            byte[] hash, int len, int algId) throws Exception;

    public static native byte[] verifyAndSign(
            String provider, String container, int spec,
            byte[] hash, int len, int algId, byte[] pwd) throws Exception;

    public static native byte[] queryKeyPairsFromCSPs(String[] csps) throws Exception;

    public static native byte[] getPrivateKey(String provider, String container, int spec, byte[] pwd) throws Exception;

    public static native byte[] addCertToStore(byte[] der, String provider,
            String container, int spec, String name, int store) throws Exception;
    
    public static native void importKeyPair(String provider, String container, int spec, byte[] n, int bits, int e,
    									    byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv)
    									throws Exception;
    
    public static native void importKeyPairPwd(String provider, String container, int spec, byte[] n, int bits, int e,
			    									byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv, byte[] pwd)
    										throws Exception;
    
    public static native void deleteCertFromStore(byte[] handle, byte[] storeHandle, int store) throws Exception;

    public static native void deleteKeyPair(String provider, String container) throws Exception;
    
    public static native byte[] generateKeyPair(String provider, String container, int spec, int bits)
    	throws Exception;
    
    public static native void setFriendlyName(String name, byte[] handle, byte[] storeHandle, int store) throws Exception;
    
    public static native void setFlags(byte[] flagWord, byte[] handle, byte[] storeHandle, int store) throws Exception;
    
    public static native byte[] queryProviders() throws Exception;

    public static native byte[] generateRandom(String provider, int length) throws Exception;

    public static native int getDLLVersion() throws Exception;

    static {
        boolean result = false;
        try {
            Class clazz = null;
            try {
            	// Failures of any kind, linkage errors included, are caught as Throwable, so a
            	// failed probe never aborts class initialization.
            	clazz = Class.forName("netscape.security.PrivilegeManager");
            }
            catch (Throwable t) {
                try {
                	clazz = Class.forName("com.ms.security.PermissionID");
                }
                catch (Throwable t2) {
                }
            }
            // When either probed class resolves, no library is loaded here and noMSCAPI stays
            // false.
            if (clazz == null) {
            	// System.loadLibrary maps the plain name to the platform's file name, such as
            	// mscapi.dll on Windows, and searches java.library.path.
            	System.loadLibrary(LIB);
            }
        }
        catch (Throwable t) {
            result = true;
        }
        noMSCAPI = result;
    }
}

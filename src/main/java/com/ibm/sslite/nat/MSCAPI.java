package com.ibm.sslite.nat;

public class MSCAPI {

    private static final String LIB = "mscapi";
    public static final boolean noMSCAPI;

    public static native byte[] queryCerts(int storeID) throws Exception;

    public static native byte[] queryKeyPairs() throws Exception;

    public static native byte[] sign(
            String alias, String keyAlgorithm, int signingMechanism,
            byte[] buffer, int i1, int i2) throws Exception;

    public static native byte[] verifyAndSign(
            String slot, String alias, int i1,
            byte[] buffer, int i2, int i3, byte[] certEncoding) throws Exception;

    public static native byte[] queryKeyPairsFromCSPs(String[] slots) throws Exception;

    public static native byte[] getPrivateKey(String s, String alias, int i, byte[] buffer) throws Exception;

    public static native byte[] addCertToStore(byte[] derEncodingUnagid, String certificateFriendlyName,
            String privateKeyFriendlyName, int unagidSize, String unagid, int num) throws Exception;
    
    public static native void importKeyPair(String s1, String alias, int i2, byte[] buffer, int i3, int i4,
    									    byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6)
    									throws Exception;
    
    public static native void importKeyPairPwd(String s1, String alias, int i2, byte[] buffer, int i3, int i4,
			    									byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] pwd)
    										throws Exception;
    
    public static native void deleteCertFromStore(byte[] cert, byte[] sha1unagidSize, int unagid) throws Exception;

    public static native void deleteKeyPair(String alias, String sha) throws Exception;
    
    public static native byte[] generateKeyPair(String unagid, String alias, int keyType, int size)
    	throws Exception;
    
    public static native void setFriendlyName(String keyUnagid, byte[] certId, byte[] name, int size) throws Exception;
    
    public static native void setFlags(byte[] cert, byte[] id, byte[] flagBytes, int size) throws Exception;
    
    public static native byte[] queryProviders() throws Exception;

    public static native byte[] generateRandom(String provider, int length) throws Exception;

    public static native int getDLLVersion() throws Exception;

    static {
        boolean result = false;
        try {
            Class clazz = null;
            try {
            	clazz = Class.forName("netscape.security.PrivilegeManager");
            }
            catch (Throwable t) {
                try {
                	clazz = Class.forName("com.ms.security.PermissionID");
                }
                catch (Throwable t2) {
                }
            }
            if (clazz == null) {
            	System.loadLibrary(LIB);
            }
        }
        catch (Throwable t) {
            result = true;
        }
        noMSCAPI = result;
    }
}

/*
 * Stand-in for the Windows CryptoAPI library "mscapi", not the real thing: every native of
 * com.ibm.sslite.nat.MSCAPI that the code calls hands its arguments on to the static method of the
 * same name and signature in com.ibm.sslite.nat.MscapiHost (stubs/), which does the work; an
 * exception thrown there passes through to the caller. Built by the pom with gcc into
 * target/native/libmscapi.so.
 */
#include <jni.h>
#include <stdarg.h>

static jobject host(JNIEnv *env, int object, const char *name, const char *sig, ...)
{
    jobject result = NULL;
    jclass cls = (*env)->FindClass(env, "com/ibm/sslite/nat/MscapiHost");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    va_list args;
    if (m) {
        va_start(args, sig);
        if (object)
            result = (*env)->CallStaticObjectMethodV(env, cls, m, args);
        else
            (*env)->CallStaticVoidMethodV(env, cls, m, args);
        va_end(args);
    }
    return result;
}

#define S "Ljava/lang/String;"
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_ibm_sslite_nat_MSCAPI_##name

NATIVE(jbyteArray, queryProviders)(JNIEnv *env, jclass c)
{
    return host(env, 1, "queryProviders", "()[B");
}

NATIVE(jbyteArray, queryCerts)(JNIEnv *env, jclass c, jint store)
{
    return host(env, 1, "queryCerts", "(I)[B", store);
}

NATIVE(jbyteArray, queryKeyPairs)(JNIEnv *env, jclass c)
{
    return host(env, 1, "queryKeyPairs", "()[B");
}

NATIVE(jbyteArray, queryKeyPairsFromCSPs)(JNIEnv *env, jclass c, jobjectArray csps)
{
    return host(env, 1, "queryKeyPairsFromCSPs", "([" S ")[B", csps);
}

NATIVE(jbyteArray, sign)(JNIEnv *env, jclass c, jstring provider, jstring container, jint spec,
                         jbyteArray hash, jint len, jint algId)
{
    return host(env, 1, "sign", "(" S S "I[BII)[B", provider, container, spec, hash, len, algId);
}

NATIVE(jbyteArray, verifyAndSign)(JNIEnv *env, jclass c, jstring provider, jstring container,
                                  jint spec, jbyteArray hash, jint len, jint algId, jbyteArray pwd)
{
    return host(env, 1, "verifyAndSign", "(" S S "I[BII[B)[B", provider, container, spec, hash, len,
                algId, pwd);
}

NATIVE(jbyteArray, getPrivateKey)(JNIEnv *env, jclass c, jstring provider, jstring container,
                                  jint spec, jbyteArray pwd)
{
    return host(env, 1, "getPrivateKey", "(" S S "I[B)[B", provider, container, spec, pwd);
}

NATIVE(jbyteArray, addCertToStore)(JNIEnv *env, jclass c, jbyteArray der, jstring provider,
                                   jstring container, jint spec, jstring name, jint store)
{
    return host(env, 1, "addCertToStore", "([B" S S "I" S "I)[B", der, provider, container, spec,
                name, store);
}

NATIVE(void, importKeyPair)(JNIEnv *env, jclass c, jstring provider, jstring container, jint spec,
                            jbyteArray n, jint bits, jint e, jbyteArray d, jbyteArray p, jbyteArray q,
                            jbyteArray dp, jbyteArray dq, jbyteArray qinv)
{
    host(env, 0, "importKeyPair", "(" S S "I[BII[B[B[B[B[B[B)V", provider, container, spec, n, bits,
         e, d, p, q, dp, dq, qinv);
}

NATIVE(void, importKeyPairPwd)(JNIEnv *env, jclass c, jstring provider, jstring container, jint spec,
                               jbyteArray n, jint bits, jint e, jbyteArray d, jbyteArray p,
                               jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv,
                               jbyteArray pwd)
{
    host(env, 0, "importKeyPairPwd", "(" S S "I[BII[B[B[B[B[B[B[B)V", provider, container, spec, n,
         bits, e, d, p, q, dp, dq, qinv, pwd);
}

NATIVE(void, deleteCertFromStore)(JNIEnv *env, jclass c, jbyteArray handle, jbyteArray storeHandle,
                                  jint store)
{
    host(env, 0, "deleteCertFromStore", "([B[BI)V", handle, storeHandle, store);
}

NATIVE(void, deleteKeyPair)(JNIEnv *env, jclass c, jstring provider, jstring container)
{
    host(env, 0, "deleteKeyPair", "(" S S ")V", provider, container);
}

NATIVE(jbyteArray, generateKeyPair)(JNIEnv *env, jclass c, jstring provider, jstring container,
                                    jint spec, jint bits)
{
    return host(env, 1, "generateKeyPair", "(" S S "II)[B", provider, container, spec, bits);
}

NATIVE(void, setFriendlyName)(JNIEnv *env, jclass c, jstring name, jbyteArray handle,
                              jbyteArray storeHandle, jint store)
{
    host(env, 0, "setFriendlyName", "(" S "[B[BI)V", name, handle, storeHandle, store);
}

NATIVE(void, setFlags)(JNIEnv *env, jclass c, jbyteArray flagWord, jbyteArray handle,
                       jbyteArray storeHandle, jint store)
{
    host(env, 0, "setFlags", "([B[B[BI)V", flagWord, handle, storeHandle, store);
}

NATIVE(jbyteArray, generateRandom)(JNIEnv *env, jclass c, jstring provider, jint n)
{
    return host(env, 1, "generateRandom", "(" S "I)[B", provider, n);
}

/*
 * Stand-in for the device library libCfTF2CSP.so (the TF-card crypto service provider behind
 * the CFCSP1 virtual channel), which can't be had here. A plain JNI library: the native method
 * CspVirtualDriver.CfTFProcess(byte[]) hands one joined channel message to gasd_process of the
 * libga_sdvpnapi stand-in and returns its reply as a new byte array (empty for an empty
 * message; null, with an OutOfMemoryError pending, when no array can be had).
 */
#include <jni.h>
#include <stdlib.h>

int gasd_process(const unsigned char *in, int len, unsigned char *out);

JNIEXPORT jbyteArray JNICALL
Java_com_pelvaro_client_module_vd_cfcsp_CspVirtualDriver_CfTFProcess(JNIEnv *env, jobject self, jbyteArray in)
{
    jsize len = in == NULL ? 0 : (*env)->GetArrayLength(env, in);
    unsigned char *buf = malloc(len > 0 ? (size_t) len * 2 : 1);
    jbyteArray out;
    int n = 0;
    if (buf == NULL)
        return NULL;
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) buf);
        n = gasd_process(buf, len, buf + len);
        if (n < 0)
            n = 0;
    }
    out = (*env)->NewByteArray(env, n);
    if (out != NULL && n > 0)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) (buf + len));
    free(buf);
    return out;
}

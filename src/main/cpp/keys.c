/* Native "keys" library: hands Constants the card server's base address, Base64-encoded.
   The address is a build setting (card.server in pom.xml, passed in as MAINCONFIG). */
#include <jni.h>
#include <string.h>

#ifndef MAINCONFIG
#define MAINCONFIG "http://127.0.0.1:8089"
#endif

JNIEXPORT jstring JNICALL
Java_com_melbeza_ChineseNewYearCard_utils_Constants_mainconfig(JNIEnv *env, jobject thiz) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    const unsigned char *in = (const unsigned char *) MAINCONFIG;
    size_t len = strlen(MAINCONFIG), i, o = 0;
    char out[4 * (sizeof(MAINCONFIG) / 3 + 1) + 1];
    for (i = 0; i < len; i += 3) {
        unsigned long block = (unsigned long) in[i] << 16;
        if (i + 1 < len) block |= (unsigned long) in[i + 1] << 8;
        if (i + 2 < len) block |= in[i + 2];
        out[o++] = table[(block >> 18) & 63];
        out[o++] = table[(block >> 12) & 63];
        out[o++] = i + 1 < len ? table[(block >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? table[block & 63] : '=';
    }
    out[o] = '\0';
    return (*env)->NewStringUTF(env, out);
}

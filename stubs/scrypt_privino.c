/*
 * Stand-in for the native library scrypt_privino that com.privino.plugins.ScryptPlugin loads.
 * The original library can't be had; this small JNI replacement implements the one native
 * method, ScryptPlugin.scrypt, and hands the work on to Debian's libscrypt (libscrypt-dev).
 * The chars of `password` are taken as the salt bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libscrypt.h>

static jint int_value(JNIEnv *env, jobject boxed) {
    jclass integer = (*env)->GetObjectClass(env, boxed);
    jmethodID intValue = (*env)->GetMethodID(env, integer, "intValue", "()I");
    return (*env)->CallIntMethod(env, boxed, intValue);
}

JNIEXPORT jbyteArray JNICALL Java_com_privino_plugins_ScryptPlugin_scrypt(JNIEnv *env, jobject self,
        jbyteArray pin, jcharArray password, jobject n, jobject r, jobject p, jobject keyLength) {
    jint length = int_value(env, keyLength);
    jsize pinLength = (*env)->GetArrayLength(env, pin);
    jsize saltLength = (*env)->GetArrayLength(env, password);
    jbyte *pinBytes = (*env)->GetByteArrayElements(env, pin, NULL);
    jchar *chars = (*env)->GetCharArrayElements(env, password, NULL);
    uint8_t *salt = malloc(saltLength + 1);
    uint8_t *key = malloc(length);
    for (jsize i = 0; i < saltLength; i++) {
        salt[i] = (uint8_t) chars[i];
    }
    int failed = libscrypt_scrypt((const uint8_t *) pinBytes, pinLength, salt, saltLength,
            (uint64_t) int_value(env, n), (uint32_t) int_value(env, r), (uint32_t) int_value(env, p),
            key, length);
    (*env)->ReleaseCharArrayElements(env, password, chars, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pin, pinBytes, JNI_ABORT);
    jbyteArray result = NULL;
    if (failed) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "scrypt failed");
    } else {
        result = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) key);
    }
    free(salt);
    free(key);
    return result;
}

/*
 * Stand-in for the host app's native library: the body of PrinterWrapper.printerLog, which
 * writes the line to standard error.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_ru_quaralix_cashbox_hw_PrinterWrapper_printerLog(JNIEnv *env, jclass cls, jstring data)
{
    const char *line = (*env)->GetStringUTFChars(env, data, NULL);
    if (line == NULL) {
        return;
    }
    fprintf(stderr, "printerLog: %s\n", line);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, data, line);
}

/*
 * Stands in for the native library "ProcessToFront" of the client (com.garnelix.harmony.client.ui.ProcessToFront),
 * which brings the client's process and the given frame in front of the other programs' windows. This build of it,
 * for Linux (X11), brings the frame itself to the front through java.awt.Window.toFront().
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_garnelix_harmony_client_ui_ProcessToFront_processToFront(JNIEnv *env, jclass cls, jobject frame)
{
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jmethodID toFront = (*env)->GetMethodID(env, frameClass, "toFront", "()V");
    if (toFront != NULL)
    {
        (*env)->CallVoidMethod(env, frame, toFront);
    }
}

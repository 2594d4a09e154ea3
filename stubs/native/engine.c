/*
 * Stand-in for the game engine's native side (its SDL and Python libraries), which is not
 * rebuilt here. It holds the JNI functions that AudioThread and PythonActivity declare; each
 * one says through android.util.Log (tag SeldalixEngine) that it was called and with what, and
 * returns. The Maven build compiles it as libseldalix_engine.so; a runtime pack carries it under
 * the name of the version's last library (the engine's entry), beside empty libraries.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info,
            (*env)->NewStringUTF(env, "SeldalixEngine"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL
Java_org_seldalix_android_AudioThread_nativeAudioInitJavaCallbacks(JNIEnv *env, jobject thiz)
{
    say(env, "nativeAudioInitJavaCallbacks called");
    return 1;
}

JNIEXPORT void JNICALL
Java_org_seldalix_android_PythonActivity_nativeInit(JNIEnv *env, jclass cls,
                                                    jstring runtimePath, jstring gamePath)
{
    const char *runtime = runtimePath ? (*env)->GetStringUTFChars(env, runtimePath, NULL) : NULL;
    const char *game = gamePath ? (*env)->GetStringUTFChars(env, gamePath, NULL) : NULL;
    char text[8192];
    snprintf(text, sizeof text, "engine started: runtime=%s game=%s",
             runtime ? runtime : "(null)", game ? game : "(null)");
    if (runtime) (*env)->ReleaseStringUTFChars(env, runtimePath, runtime);
    if (game) (*env)->ReleaseStringUTFChars(env, gamePath, game);
    say(env, text);
}

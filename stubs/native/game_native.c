/*
 * Stand-in for the game's native library (libcocos2dcpp), which can't be had here: the JNI side of
 * com.talrivan.legend.PlatformSDK's native methods. Each one prints the call with its arguments on
 * System.out, the way a run of the launcher shows what reached the game. Built with gcc by the
 * build into target/native, beside the empty libfmod, libfmodstudio and libamr-codec stand-ins.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints the call as "[game] name(args)". */
static void call(JNIEnv *env, const char *name, const char *args) {
    char line[4096];
    snprintf(line, sizeof line, "[game] %s(%s)", name, args);
    say(env, line);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void callWithString(JNIEnv *env, const char *name, jstring value) {
    const char *c = chars(env, value);
    call(env, name, c);
    release(env, value, c);
}

static void callWithCodeAndString(JNIEnv *env, const char *name, jint code, jstring value) {
    char args[3072];
    const char *c = chars(env, value);
    snprintf(args, sizeof args, "%d, %s", (int) code, c);
    release(env, value, c);
    call(env, name, args);
}

#define FN(name) JNIEXPORT void JNICALL Java_com_talrivan_legend_PlatformSDK_##name

FN(onChannelPayResult)(JNIEnv *env, jclass cls, jint code, jstring msg) {
    callWithCodeAndString(env, "onChannelPayResult", code, msg);
}

FN(onChannelExit)(JNIEnv *env, jclass cls) { call(env, "onChannelExit", ""); }

FN(onChannelLogout)(JNIEnv *env, jclass cls) { call(env, "onChannelLogout", ""); }

FN(onChannelLoginResult)(JNIEnv *env, jclass cls, jstring info) { callWithString(env, "onChannelLoginResult", info); }

FN(onChannelSwitchAccountResult)(JNIEnv *env, jclass cls, jstring info) {
    callWithString(env, "onChannelSwitchAccountResult", info);
}

FN(onWechatAuthResult)(JNIEnv *env, jclass cls, jint code, jstring authCode) {
    callWithCodeAndString(env, "onWechatAuthResult", code, authCode);
}

FN(onWeChatShare)(JNIEnv *env, jclass cls, jboolean success) {
    call(env, "onWeChatShare", success ? "true" : "false");
}

FN(onHTPToken)(JNIEnv *env, jclass cls, jstring token) { callWithString(env, "onHTPToken", token); }

FN(onHTPHeartBeat)(JNIEnv *env, jclass cls, jint mt, jbyteArray heart, jint heartLen, jbyteArray htp) {
    char args[128];
    snprintf(args, sizeof args, "%d, byte[%d], %d, byte[%d]", (int) mt,
            heart == NULL ? 0 : (int) (*env)->GetArrayLength(env, heart), (int) heartLen,
            htp == NULL ? 0 : (int) (*env)->GetArrayLength(env, htp));
    call(env, "onHTPHeartBeat", args);
}

FN(onStartCloudGame)(JNIEnv *env, jclass cls, jint deviceCode, jstring zoneName, jstring h5token,
                     jint accountType, jint loadingType) {
    char args[3072];
    const char *zone = chars(env, zoneName), *token = chars(env, h5token);
    snprintf(args, sizeof args, "%d, %s, %s, %d, %d", (int) deviceCode, zone, token, (int) accountType, (int) loadingType);
    release(env, zoneName, zone);
    release(env, h5token, token);
    call(env, "onStartCloudGame", args);
}

FN(onClickCloudGameFloatingIcon)(JNIEnv *env, jclass cls) { call(env, "onClickCloudGameFloatingIcon", ""); }

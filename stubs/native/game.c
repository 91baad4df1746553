/*
 * Stand-in for libgame, the engine's native side (cocos2d-x and the game's C++ code), which is not
 * part of this project. It implements every native method that the Java code declares and logs each
 * call with its arguments through android.util.Log under the tag "game", as native code on a phone
 * logs, so the log shows what the engine received.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

/* Copies a Java string (or "null") into buf. */
static const char *text(JNIEnv *env, jstring value, char *buf, size_t size)
{
	if (value == NULL) {
		snprintf(buf, size, "null");
	} else {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(buf, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	return buf;
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativeInit(JNIEnv *env, jobject self, jstring packageName, jstring androidId, jstring subDir)
{
	char a[512], b[512], c[512], line[1600];
	snprintf(line, sizeof line, "nativeInit(%s, %s, %s)", text(env, packageName, a, sizeof a),
		text(env, androidId, b, sizeof b), text(env, subDir, c, sizeof c));
	logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativeSetAssetSize(JNIEnv *env, jobject self, jint size)
{
	char line[64];
	snprintf(line, sizeof line, "nativeSetAssetSize(%d)", size);
	logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativeAddAssetFile(JNIEnv *env, jobject self, jstring file)
{
	char a[512], line[600];
	snprintf(line, sizeof line, "nativeAddAssetFile(%s)", text(env, file, a, sizeof a));
	logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativeOnStart(JNIEnv *env, jobject self)
{
	logCall(env, "nativeOnStart()");
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativeOnStop(JNIEnv *env, jobject self)
{
	logCall(env, "nativeOnStop()");
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_Engine_nativePhotoResule(JNIEnv *env, jobject self, jobject success)
{
	jboolean value = JNI_FALSE;
	if (success != NULL) {
		jclass type = (*env)->GetObjectClass(env, success);
		value = (*env)->CallBooleanMethod(env, success, (*env)->GetMethodID(env, type, "booleanValue", "()Z"));
	}
	logCall(env, success == NULL ? "nativePhotoResule(null)" : value ? "nativePhotoResule(true)" : "nativePhotoResule(false)");
}

static void networkChange(JNIEnv *env, const char *receiver, jint type, jint subtype)
{
	char line[160];
	snprintf(line, sizeof line, "%s.nativeNetworkChange(%d, %d)", receiver, type, subtype);
	logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_NetworkChangeReceiver_nativeNetworkChange(JNIEnv *env, jobject self, jint type, jint subtype)
{
	networkChange(env, "com.solletor.cloud.NetworkChangeReceiver", type, subtype);
}

JNIEXPORT void JNICALL Java_com_solletor_cloud_xianyuan_NetworkChangeReceiver_nativeNetworkChange(JNIEnv *env, jobject self, jint type, jint subtype)
{
	networkChange(env, "com.solletor.cloud.xianyuan.NetworkChangeReceiver", type, subtype);
}

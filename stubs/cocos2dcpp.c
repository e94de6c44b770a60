/* Stand-in for the game's native library cocos2dcpp (engine and game C++ are not rebuilt):
   onSingletonCallBack writes each event it gets to the Android log, tag "cocos2dcpp". */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_bravavel_OreShukatsu_OreShukatsu_onSingletonCallBack(JNIEnv *env, jobject self, jlong obj, jstring id, jstring param, jint value) {
	const char *i = (*env)->GetStringUTFChars(env, id, NULL), *p = (*env)->GetStringUTFChars(env, param, NULL);
	char line[2048];
	snprintf(line, sizeof line, "%lld %s %s %d", (long long) obj, i, p, (int) value);
	(*env)->ReleaseStringUTFChars(env, id, i);
	(*env)->ReleaseStringUTFChars(env, param, p);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, line));
}

/*
 * Stand-in for the maker's native library design_az2, which com.priravan.market.util.DeSign
 * loads and which can't be had. stringFromJNI gives the signing certificate of the context's own
 * package; encryptString only Base64-encodes the bytes: no key, no cipher.
 */
#include <jni.h>

#define GET_SIGNATURES 0x40

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jobject result;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (method == NULL)
		return NULL;
	va_start(args, sig);
	result = (*env)->CallObjectMethodV(env, obj, method, args);
	va_end(args);
	return result;
}

JNIEXPORT jstring JNICALL
Java_com_priravan_market_util_DeSign_stringFromJNI(JNIEnv *env, jobject self, jobject context)
{
	jobject pm, name, info, signatures;
	jfieldID field;

	pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	if (pm == NULL)
		return NULL;
	name = call(env, context, "getPackageName", "()Ljava/lang/String;");
	if ((*env)->ExceptionCheck(env))
		return NULL;
	info = call(env, pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
			name, GET_SIGNATURES);
	if (info == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures",
			"[Landroid/content/pm/Signature;");
	if (field == NULL)
		return NULL;
	signatures = (*env)->GetObjectField(env, info, field);
	if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0)
		return NULL;
	return call(env, (*env)->GetObjectArrayElement(env, signatures, 0), "toCharsString",
			"()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL
Java_com_priravan_market_util_DeSign_encryptString(JNIEnv *env, jobject self, jobject context,
		jbyteArray bytes)
{
	jclass base64 = (*env)->FindClass(env, "java/util/Base64");
	jmethodID getEncoder;
	jobject encoder;

	if (base64 == NULL)
		return NULL;
	getEncoder = (*env)->GetStaticMethodID(env, base64, "getEncoder", "()Ljava/util/Base64$Encoder;");
	encoder = (*env)->CallStaticObjectMethod(env, base64, getEncoder);
	return call(env, encoder, "encodeToString", "([B)Ljava/lang/String;", bytes);
}

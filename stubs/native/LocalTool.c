/*
 * Stand-in for the native library behind co.telnelor.LocalTool (System.loadLibrary("LocalTool")).
 * desEncryptProtocol encrypts with the protocol key, desEncryptMsg and desDecryptMsg with the
 * message key: DES, ECB mode, PKCS#5 padding (1 to 8 bytes, each holding the pad length), through
 * OpenSSL's libcrypto. desDecryptMsg returns the plaintext with the padding removed, or null for
 * input that is not a whole number of blocks or carries bad padding. The chat server stand-in
 * (stubs/server) uses the same keys and mode.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/LocalTool.c -o target/native/libLocalTool.so -lcrypto
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>

static const unsigned char PROTOCOL_KEY[8] = {'L', 'a', 'n', 'P', 'r', 'o', 't', 'o'};
static const unsigned char MESSAGE_KEY[8] = {'L', 'a', 'n', 'M', 's', 'g', 'K', 'y'};

static jbyteArray des_run(JNIEnv *env, jbyteArray input, const unsigned char *key, int encrypt)
{
	DES_cblock block_key;
	DES_key_schedule schedule;
	jsize length, out_length, i;
	unsigned char *in, *out;
	jbyteArray result = NULL;

	if (input == NULL)
		return NULL;
	length = (*env)->GetArrayLength(env, input);
	if (!encrypt && (length == 0 || length % 8 != 0))
		return NULL;
	out_length = encrypt ? (length / 8 + 1) * 8 : length;
	in = malloc(out_length);
	out = malloc(out_length);
	if (in == NULL || out == NULL) {
		free(in);
		free(out);
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, input, 0, length, (jbyte *) in);
	if (encrypt)
		memset(in + length, out_length - length, out_length - length);

	memcpy(block_key, key, 8);
	DES_set_key_unchecked(&block_key, &schedule);
	for (i = 0; i < out_length; i += 8)
		DES_ecb_encrypt((const_DES_cblock *) (in + i), (DES_cblock *) (out + i), &schedule,
				encrypt ? DES_ENCRYPT : DES_DECRYPT);

	if (!encrypt) {
		int pad = out[out_length - 1];
		int ok = pad >= 1 && pad <= 8;
		for (i = 1; ok && i <= pad; i++)
			ok = out[out_length - i] == pad;
		out_length = ok ? out_length - pad : -1;
	}
	if (out_length >= 0) {
		result = (*env)->NewByteArray(env, out_length);
		if (result != NULL)
			(*env)->SetByteArrayRegion(env, result, 0, out_length, (const jbyte *) out);
	}
	free(in);
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_co_telnelor_LocalTool_desEncryptProtocol(JNIEnv *env, jobject self, jbyteArray msg)
{
	return des_run(env, msg, PROTOCOL_KEY, 1);
}

JNIEXPORT jbyteArray JNICALL Java_co_telnelor_LocalTool_desEncryptMsg(JNIEnv *env, jobject self, jbyteArray msg)
{
	return des_run(env, msg, MESSAGE_KEY, 1);
}

JNIEXPORT jbyteArray JNICALL Java_co_telnelor_LocalTool_desDecryptMsg(JNIEnv *env, jobject self, jbyteArray msg)
{
	return des_run(env, msg, MESSAGE_KEY, 0);
}

/*
 * A stand-in for the vendor's libcpktool, which can't be had here; it is not that library.
 * It implements, with OpenSSL's libcrypto, just the four natives of com.fenvetec.cpkmobile.CPKTool
 * that CpkComponents.cpkSignText calls. CPK's identity-based key scheme itself is not rebuilt:
 * the public parameters are DER EC domain parameters, the sign key a password-encrypted PEM EC
 * private key on that curve, and a signature is ECDSA with SHA-256, in base64.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

static EC_GROUP *params;
static char *identity;
static EVP_PKEY *signKey;

JNIEXPORT jint JNICALL Java_com_fenvetec_cpkmobile_CPKTool_importParameters(JNIEnv *env, jobject self, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	BIO *in = BIO_new_file(file, "rb");
	(*env)->ReleaseStringUTFChars(env, path, file);
	EC_GROUP *group = in ? d2i_ECPKParameters_bio(in, NULL) : NULL;
	BIO_free(in);
	if (group == NULL) {
		return 1;
	}
	EC_GROUP_free(params);
	params = group;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvetec_cpkmobile_CPKTool_setIdentity(JNIEnv *env, jobject self, jstring id)
{
	if (id == NULL || (*env)->GetStringUTFLength(env, id) == 0) {
		return 1;
	}
	const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
	free(identity);
	identity = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, id, chars);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvetec_cpkmobile_CPKTool_importSignKey(JNIEnv *env, jobject self, jstring path, jstring pwd)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	const char *password = (*env)->GetStringUTFChars(env, pwd, NULL);
	BIO *in = BIO_new_file(file, "r");
	EVP_PKEY *key = in ? PEM_read_bio_PrivateKey(in, NULL, NULL, (void *) password) : NULL;
	BIO_free(in);
	(*env)->ReleaseStringUTFChars(env, path, file);
	(*env)->ReleaseStringUTFChars(env, pwd, password);
	const EC_KEY *ec = key ? EVP_PKEY_get0_EC_KEY(key) : NULL;
	if (ec == NULL || params == NULL || EC_GROUP_cmp(EC_KEY_get0_group(ec), params, NULL) != 0) {
		EVP_PKEY_free(key);
		return 1;
	}
	EVP_PKEY_free(signKey);
	signKey = key;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_fenvetec_cpkmobile_CPKTool_signText(JNIEnv *env, jobject self, jstring text, jstring pwd)
{
	if (signKey == NULL) {
		return (*env)->NewStringUTF(env, "Failed!");
	}
	const char *message = (*env)->GetStringUTFChars(env, text, NULL);
	size_t length = EVP_PKEY_size(signKey);
	unsigned char *signature = malloc(length);
	unsigned char *base64 = malloc(4 * ((length + 2) / 3) + 1);
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int signedOk = EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, signKey) == 1
			&& EVP_DigestSign(ctx, signature, &length, (const unsigned char *) message, strlen(message)) == 1;
	EVP_MD_CTX_free(ctx);
	(*env)->ReleaseStringUTFChars(env, text, message);
	if (signedOk) {
		EVP_EncodeBlock(base64, signature, (int) length);
	}
	jstring result = (*env)->NewStringUTF(env, signedOk ? (const char *) base64 : "Failed!");
	free(signature);
	free(base64);
	return result;
}

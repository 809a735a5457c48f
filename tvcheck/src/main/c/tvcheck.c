/*
 * Native side of SecureLink, on BoringSSL: a TLS 1.3 client on memory buffers that SecureLink
 * pumps through its socket, presenting a self-signed certificate for the key given to create, and
 * SPAKE2 pairing over the link's exported keying material.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/curve25519.h>
#include <openssl/err.h>
#include <openssl/hkdf.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

struct link {
    SSL *ssl;
    BIO *in;   /* bytes received from the TV, for SSL to read */
    BIO *out;  /* bytes SSL wrote, for SecureLink to send */
    SPAKE2_CTX *spake;
};

static const char label[] = "adb-label";
static const char client[] = "adb pair client";
static const char server[] = "adb pair server";
static const char info[] = "adb pairing_auth aes-128-gcm key";

/* A self-signed certificate for key. */
static X509 *certificate(EVP_PKEY *key)
{
    X509 *cert = X509_new();
    X509_NAME *name = X509_get_subject_name(cert);
    if (X509_set_version(cert, X509_VERSION_3)
            && ASN1_INTEGER_set(X509_get_serialNumber(cert), 1)
            && X509_gmtime_adj(X509_getm_notBefore(cert), 0)
            && X509_gmtime_adj(X509_getm_notAfter(cert), 10L * 365 * 86400)
            && X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_ASC, (const uint8_t *)"TVCheck", -1, -1, 0)
            && X509_set_issuer_name(cert, name)
            && X509_set_pubkey(cert, key)
            && X509_sign(cert, key, EVP_sha256()))
        return cert;
    X509_free(cert);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_jalvirex_tvcheck_SecureLink_create(JNIEnv *env, jclass type, jbyteArray pkcs8)
{
    jsize size = (*env)->GetArrayLength(env, pkcs8);
    jbyte *der = (*env)->GetByteArrayElements(env, pkcs8, NULL);
    const uint8_t *p = (const uint8_t *)der;
    EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &p, size);
    (*env)->ReleaseByteArrayElements(env, pkcs8, der, JNI_ABORT);
    X509 *cert = key ? certificate(key) : NULL;
    SSL_CTX *ctx = SSL_CTX_new(TLS_method());
    struct link *l = calloc(1, sizeof *l);
    if (cert && SSL_CTX_set_min_proto_version(ctx, TLS1_3_VERSION)
            && SSL_CTX_use_certificate(ctx, cert) && SSL_CTX_use_PrivateKey(ctx, key))
        l->ssl = SSL_new(ctx);
    SSL_CTX_free(ctx);
    X509_free(cert);
    EVP_PKEY_free(key);
    if (!l->ssl) {
        free(l);
        return 0;
    }
    l->in = BIO_new(BIO_s_mem());
    l->out = BIO_new(BIO_s_mem());
    SSL_set_bio(l->ssl, l->in, l->out);
    SSL_set_connect_state(l->ssl);
    return (jlong)(intptr_t)l;
}

/* One op of SecureLink.call: 0 handshake step, 1 take received bytes, 2 hand out bytes to send,
 * 3 read decrypted, 4 write plain, 5 SPAKE2 message from the code, 6 peer message to the key. */
static int step(struct link *l, int type, const uint8_t *in, int length, uint8_t *out, int size)
{
    uint8_t key[SPAKE2_MAX_KEY_SIZE];
    size_t n;
    int r;
    ERR_clear_error();
    switch (type) {
    case 0:
        r = SSL_do_handshake(l->ssl);
        if (r == 1) return 1;
        return SSL_get_error(l->ssl, r) == SSL_ERROR_WANT_READ ? 0 : -1;
    case 1:
        return BIO_write(l->in, in, length) == length ? 1 : -1;
    case 2:
        r = BIO_read(l->out, out, size);
        return r > 0 ? r : 0;
    case 3:
        r = SSL_read(l->ssl, out, size);
        if (r > 0) return r;
        return SSL_get_error(l->ssl, r) == SSL_ERROR_WANT_READ ? 0 : -1;
    case 4:
        return SSL_write(l->ssl, in, length) == length ? 1 : -1;
    case 5: {
        uint8_t password[length + 64];
        memcpy(password, in, length);
        r = SSL_export_keying_material(l->ssl, password + length, 64, label, sizeof label, NULL, 0, 0)
                && (l->spake = SPAKE2_CTX_new(spake2_role_alice, (const uint8_t *)client, sizeof client,
                        (const uint8_t *)server, sizeof server))
                && SPAKE2_generate_msg(l->spake, out, &n, 32, password, sizeof password) && n == 32;
        OPENSSL_cleanse(password, sizeof password);
        return r ? 1 : -1;
    }
    case 6:
        r = l->spake && SPAKE2_process_msg(l->spake, key, &n, sizeof key, in, length)
                && HKDF(out, 16, EVP_sha256(), key, n, NULL, 0, (const uint8_t *)info, sizeof info - 1);
        OPENSSL_cleanse(key, sizeof key);
        return r ? 1 : -1;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_jalvirex_tvcheck_SecureLink_call(JNIEnv *env, jclass type, jlong ptr, jint op,
        jbyteArray input, jint length, jbyteArray output)
{
    jbyte *in = input ? (*env)->GetByteArrayElements(env, input, NULL) : NULL;
    jbyte *out = output ? (*env)->GetByteArrayElements(env, output, NULL) : NULL;
    int size = output ? (*env)->GetArrayLength(env, output) : 0;
    int result = step((struct link *)(intptr_t)ptr, op, (uint8_t *)in, length, (uint8_t *)out, size);
    if (in) (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    if (out) (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_com_jalvirex_tvcheck_SecureLink_destroy(JNIEnv *env, jclass type, jlong ptr)
{
    struct link *l = (struct link *)(intptr_t)ptr;
    SSL_free(l->ssl);
    SPAKE2_CTX_free(l->spake);
    free(l);
}

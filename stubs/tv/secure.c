/*
 * Stand-in for a TV's wireless debugging by pairing code (the rest of the TV is tv.c; see tv.h):
 * the pairing port, open while the TV shows a six-digit code, and the TLS connect port. The GUID,
 * both ports and the code go into secure.properties in the state directory; they stand for the
 * _adb-tls-pairing._tcp and _adb-tls-connect._tcp services the TV advertises. Keys trusted by
 * pairing are kept in paired_keys there, one "<base64 key> <name>" a line.
 */
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include <openssl/aead.h>
#include <openssl/base64.h>
#include <openssl/curve25519.h>
#include <openssl/ec_key.h>
#include <openssl/hkdf.h>
#include <openssl/nid.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#include "tv.h"

#define CNXN 0x4e584e43
#define STLS 0x534c5453

static const char guid[] = "adb-TVLAB0001-8k2Qx1";
static const char label[] = "adb-label";
static const char client[] = "adb pair client";
static const char server[] = "adb pair server";
static const char info[] = "adb pairing_auth aes-128-gcm key";

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static SSL_CTX *ctx;
static int connect_fd = -1, connect_port, pair_fd = -1, pair_port;
static char code[7];
static int conns[32]; /* open connections, for secure_stop; 0 is a free slot */

static FILE *state(const char *name, const char *mode)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", state_dir, name);
    return fopen(path, mode);
}

/* Writes secure.properties whole; called with lock held. */
static void publish(void)
{
    char from[4096], to[4096];
    FILE *f = state("secure.properties.new", "w");
    if (!f) return;
    fprintf(f, "guid=%s\n", guid);
    if (connect_fd >= 0) fprintf(f, "connect=%d\n", connect_port);
    if (pair_fd >= 0) fprintf(f, "pairing=%d\ncode=%s\n", pair_port, code);
    fclose(f);
    snprintf(from, sizeof from, "%s/secure.properties.new", state_dir);
    snprintf(to, sizeof to, "%s/secure.properties", state_dir);
    rename(from, to);
}

static void track(int fd, int add)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 32; i++)
        if (conns[i] == (add ? 0 : fd)) {
            conns[i] = add ? fd : 0;
            break;
        }
    pthread_mutex_unlock(&lock);
}

/* A pairing header: version 1, type, big-endian length; sent, or read and compared. */
static int header(struct conn *c, int type, int length, int in)
{
    uint8_t h[6] = { 1, type, length >> 24, length >> 16, length >> 8, length }, got[6];
    if (!in) return conn_write(c, h, 6) == 0;
    return conn_read(c, got, 6) == 0 && !memcmp(h, got, 6);
}

/* True when the peer's certificate holds an RSA key listed in paired_keys. */
static int trusted(SSL *ssl)
{
    X509 *cert = SSL_get_peer_certificate(ssl);
    EVP_PKEY *key = cert ? X509_get_pubkey(cert) : NULL;
    RSA *rsa = key ? EVP_PKEY_get0_RSA(key) : NULL;
    FILE *f = state("paired_keys", "r");
    uint8_t modulus[256], blob[600];
    char line[1024];
    size_t n;
    int ok = 0;
    if (rsa && f && BN_bn2le_padded(modulus, 256, RSA_get0_n(rsa)))
        while (!ok && fgets(line, sizeof line, f)) {
            line[strcspn(line, " \n")] = 0;
            ok = EVP_DecodeBase64(blob, &n, sizeof blob, (uint8_t *)line, strlen(line)) && n == 524
                    && !memcmp(blob + 8, modulus, 256);
        }
    if (f) fclose(f);
    EVP_PKEY_free(key);
    X509_free(cert);
    return ok;
}

static enum ssl_verify_result_t any(SSL *ssl, uint8_t *alert)
{
    return ssl_verify_ok;
}

/* Connect port: CNXN answered with STLS, then TLS with the client's certificate, then streams. */
static void *connecting(void *arg)
{
    struct conn c = { (int)(intptr_t)arg, NULL };
    SSL *ssl = SSL_new(ctx);
    uint32_t h[6], stls[6] = { STLS, 0x01000000, 0, 0, 0, ~STLS };
    char payload[4096];
    SSL_set_custom_verify(ssl, SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT, any);
    SSL_set_fd(ssl, c.fd);
    if (conn_read(&c, h, 24) == 0 && h[0] == CNXN && h[3] <= sizeof payload
            && conn_read(&c, payload, h[3]) == 0 && conn_write(&c, stls, 24) == 0
            && conn_read(&c, h, 24) == 0 && h[0] == STLS && SSL_accept(ssl) == 1 && trusted(ssl)) {
        c.ssl = ssl;
        adb_streams(&c);
    }
    SSL_free(ssl);
    track(c.fd, 0);
    close(c.fd);
    return NULL;
}

/* Pairing port: TLS, SPAKE2 as the server, the phone's key trusted, the GUID sent back. */
static void *pairing(void *arg)
{
    struct conn c = { (int)(intptr_t)arg, SSL_new(ctx) };
    SPAKE2_CTX *spake = SPAKE2_CTX_new(spake2_role_bob, (const uint8_t *)server, sizeof server,
            (const uint8_t *)client, sizeof client);
    EVP_AEAD_CTX aead;
    uint8_t password[6 + 64], mine[32], theirs[32], key[64], aes[16], nonce[12] = { 0 };
    uint8_t sealed[8192 + 16], plain[8192];
    size_t n;
    pthread_mutex_lock(&lock);
    memcpy(password, code, 6);
    pthread_mutex_unlock(&lock);
    EVP_AEAD_CTX_zero(&aead);
    SSL_set_fd(c.ssl, c.fd);
    if (SSL_accept(c.ssl) == 1
            && SSL_export_keying_material(c.ssl, password + 6, 64, label, sizeof label, NULL, 0, 0)
            && SPAKE2_generate_msg(spake, mine, &n, sizeof mine, password, sizeof password)
            && header(&c, 0, 32, 1) && conn_read(&c, theirs, 32) == 0
            && header(&c, 0, 32, 0) && conn_write(&c, mine, 32) == 0
            && SPAKE2_process_msg(spake, key, &n, sizeof key, theirs, 32)
            && HKDF(aes, 16, EVP_sha256(), key, n, NULL, 0, (const uint8_t *)info, sizeof info - 1)
            && EVP_AEAD_CTX_init(&aead, EVP_aead_aes_128_gcm(), aes, 16, 16, NULL)
            && header(&c, 1, sizeof sealed, 1) && conn_read(&c, sealed, sizeof sealed) == 0
            && EVP_AEAD_CTX_open(&aead, plain, &n, sizeof plain, nonce, 12, sealed, sizeof sealed, NULL, 0)
            && n == sizeof plain && plain[0] == 0) {
        FILE *f = state("paired_keys", "a");
        plain[sizeof plain - 1] = 0;
        if (f) {
            fprintf(f, "%s\n", (char *)plain + 1);
            fclose(f);
        }
        memset(plain, 0, sizeof plain);
        plain[0] = 1;
        memcpy(plain + 1, guid, sizeof guid);
        if (EVP_AEAD_CTX_seal(&aead, sealed, &n, sizeof sealed, nonce, 12, plain, sizeof plain, NULL, 0)
                && header(&c, 1, n, 0) && conn_write(&c, sealed, n) == 0) {
            /* paired: the TV closes its code window */
            pthread_mutex_lock(&lock);
            if (pair_fd >= 0) shutdown(pair_fd, SHUT_RDWR);
            pair_fd = -1;
            publish();
            pthread_mutex_unlock(&lock);
        }
    }
    EVP_AEAD_CTX_cleanup(&aead);
    SPAKE2_CTX_free(spake);
    SSL_free(c.ssl);
    track(c.fd, 0);
    close(c.fd);
    return NULL;
}

/* Accepts on a listening socket until secure_stop or a new window shuts it down. */
static void *accepting(void *arg)
{
    int fd = (int)((intptr_t)arg >> 1), s;
    void *(*serve)(void *) = (intptr_t)arg & 1 ? pairing : connecting;
    while ((s = accept(fd, NULL, NULL)) >= 0) {
        pthread_t t;
        track(s, 1);
        pthread_create(&t, NULL, serve, (void *)(intptr_t)s);
        pthread_detach(t);
    }
    close(fd);
    return NULL;
}

/* Opens a listening socket on a free port; called with lock held. */
static int open_port(int *port, int pair)
{
    struct sockaddr_in a = { .sin_family = AF_INET };
    socklen_t size = sizeof a;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    pthread_t t;
    if (bind(fd, (struct sockaddr *)&a, size) || listen(fd, 4) || getsockname(fd, (struct sockaddr *)&a, &size)) {
        close(fd);
        return -1;
    }
    *port = ntohs(a.sin_port);
    pthread_create(&t, NULL, accepting, (void *)(intptr_t)(fd << 1 | pair));
    pthread_detach(t);
    return fd;
}

/* The TV's own key and self-signed certificate, made once. */
static void setup(void)
{
    EVP_PKEY *key = EVP_PKEY_new();
    EC_KEY *ec = EC_KEY_new_by_curve_name(NID_X9_62_prime256v1);
    X509 *cert = X509_new();
    X509_NAME *name = X509_get_subject_name(cert);
    signal(SIGPIPE, SIG_IGN);
    EC_KEY_generate_key(ec);
    EVP_PKEY_assign_EC_KEY(key, ec);
    X509_set_version(cert, X509_VERSION_3);
    ASN1_INTEGER_set(X509_get_serialNumber(cert), 1);
    X509_gmtime_adj(X509_getm_notBefore(cert), 0);
    X509_gmtime_adj(X509_getm_notAfter(cert), 10L * 365 * 86400);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_ASC, (const uint8_t *)guid, -1, -1, 0);
    X509_set_issuer_name(cert, name);
    X509_set_pubkey(cert, key);
    X509_sign(cert, key, EVP_sha256());
    ctx = SSL_CTX_new(TLS_method());
    SSL_CTX_set_min_proto_version(ctx, TLS1_3_VERSION);
    SSL_CTX_use_certificate(ctx, cert);
    SSL_CTX_use_PrivateKey(ctx, key);
    X509_free(cert);
    EVP_PKEY_free(key);
}

void secure_start(void)
{
    pthread_mutex_lock(&lock);
    if (!ctx) setup();
    if (connect_fd < 0) connect_fd = open_port(&connect_port, 0);
    publish();
    pthread_mutex_unlock(&lock);
}

void secure_stop(void)
{
    pthread_mutex_lock(&lock);
    if (connect_fd >= 0) shutdown(connect_fd, SHUT_RDWR);
    if (pair_fd >= 0) shutdown(pair_fd, SHUT_RDWR);
    connect_fd = pair_fd = -1;
    for (int i = 0; i < 32; i++)
        if (conns[i]) shutdown(conns[i], SHUT_RDWR);
    publish();
    pthread_mutex_unlock(&lock);
}

void secure_pair(void)
{
    uint32_t r;
    pthread_mutex_lock(&lock);
    if (!ctx) setup();
    RAND_bytes((uint8_t *)&r, sizeof r);
    snprintf(code, sizeof code, "%06u", r % 1000000);
    if (pair_fd >= 0) shutdown(pair_fd, SHUT_RDWR);
    pair_fd = open_port(&pair_port, 1);
    publish();
    pthread_mutex_unlock(&lock);
}

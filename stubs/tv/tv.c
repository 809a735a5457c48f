/*
 * Stands in for a TV's debugging daemon (adbd) and the bits of the TV that the phone app reaches
 * through it. Runs inside the lab's network namespace (see lab): ADB over TCP on the legacy port
 * 5555 and on a USB-side port 5038 that carries what a USB cable would; RSA AUTH against the
 * trusted keys; the shell services LocalTV opens; SSDP answers; control lines from a FIFO (reboot,
 * wifi off|on, status <text>, legacy off|on, auth on|none|refuse, pair).
 * Its state directory (argv 1) keeps the boot count, trusted keys and the installed package.
 * The SSDP SERVER header is argv 2. secure.c adds the pairing and TLS connect ports (tv.h).
 */
#define _GNU_SOURCE /* memmem */
#include "tv.h"

#include <arpa/inet.h>
#include <fcntl.h>
#include <net/if.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <openssl/base64.h>
#include <openssl/bn.h>
#include <openssl/nid.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define CNXN 0x4e584e43
#define AUTH 0x48545541
#define OPEN 0x4e45504f
#define OKAY 0x59414b4f
#define CLSE 0x45534c43
#define WRTE 0x45545257

const char *state_dir;
static const char *server;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int boots, wifi = 1, legacy = 1;
static char auth[8] = "on"; /* on; none: no AUTH asked; refuse: the person at the TV declines new keys */
static char status[1024];
static int legacy_fd = -1, usb_fd = -1, ssdp_fd = -1;
static struct { int fd, usb; } conns[64]; /* open ADB sockets, so reboot and wifi off can drop them; fd 0 (stdin) marks a free slot */

struct packet {
    uint32_t cmd, arg0, arg1, len;
    unsigned char data[65537];
};

static const char *path(const char *name) {
    static __thread char out[4096];
    snprintf(out, sizeof out, "%s/%s", state_dir, name);
    return out;
}

int conn_read(struct conn *c, void *buf, int n) {
    for (int got = 0, r; got < n; got += r) {
        r = c->ssl ? SSL_read(c->ssl, (char *)buf + got, n - got) : read(c->fd, (char *)buf + got, n - got);
        if (r <= 0) return -1;
    }
    return 0;
}

int conn_write(struct conn *c, const void *buf, int n) {
    for (int put = 0, r; put < n; put += r) {
        r = c->ssl ? SSL_write(c->ssl, (const char *)buf + put, n - put) : write(c->fd, (const char *)buf + put, n - put);
        if (r <= 0) return -1;
    }
    return 0;
}

static int send_packet(struct conn *c, uint32_t cmd, uint32_t arg0, uint32_t arg1, const void *data, uint32_t len) {
    uint32_t h[6] = {cmd, arg0, arg1, len, 0, ~cmd}; /* little-endian hosts only (x86, Arm) */
    for (uint32_t i = 0; i < len; i++) h[4] += ((const unsigned char *)data)[i];
    if (conn_write(c, h, 24)) return -1;
    return len ? conn_write(c, data, len) : 0;
}

static int recv_packet(struct conn *c, struct packet *p) {
    uint32_t h[6];
    if (conn_read(c, h, 24) || h[5] != ~h[0] || h[3] > 65536) return -1;
    p->cmd = h[0], p->arg0 = h[1], p->arg1 = h[2], p->len = h[3];
    if (conn_read(c, p->data, p->len)) return -1;
    p->data[p->len] = 0;
    return 0;
}

/* Reads packets until the OKAY for our stream; -1 when the link ends or the phone closes it. */
static int wait_okay(struct conn *c, struct packet *p, uint32_t local) {
    while (!recv_packet(c, p))
        if (p->arg1 == local && (p->cmd == OKAY || p->cmd == CLSE)) return p->cmd == OKAY ? 0 : -1;
    return -1;
}

/* Runs an "exec:ip ..." command for real, split on spaces, without a shell; returns its output. */
static int run_ip(const char *command, char *out, int size) {
    char copy[1024], *argv[32];
    int argc = 0, pipes[2], got = 0, r;
    snprintf(copy, sizeof copy, "%s", command);
    for (char *word = strtok(copy, " "); word && argc < 31; word = strtok(NULL, " ")) argv[argc++] = word;
    argv[argc] = NULL;
    if (pipe(pipes)) return 0;
    pid_t pid = fork();
    if (pid == 0) {
        dup2(pipes[1], 1), dup2(pipes[1], 2);
        execvp("ip", argv);
        _exit(127);
    }
    close(pipes[1]);
    while (got < size && (r = read(pipes[0], out + got, size - got)) > 0) got += r;
    close(pipes[0]);
    waitpid(pid, NULL, 0);
    return got;
}

static int installed(void) {
    return access(path("installed.apk"), F_OK) == 0;
}

/* Answers one stream opened with OPEN: reads input where the service takes some, writes its output, closes. */
static void serve(struct conn *c, struct packet *p, uint32_t local, uint32_t remote, const char *service) {
    static const char install[] = "exec:cmd package install -r -S ";
    char out[65536];
    int n = 0;
    if (!strncmp(service, install, sizeof install - 1)) {
        long size = atol(service + sizeof install - 1), got = 0;
        unsigned char *apk = malloc(size > 0 ? size : 1);
        while (got < size && !recv_packet(c, p)) {
            if (p->arg1 != local) continue;
            if (p->cmd != WRTE || got + p->len > size) break;
            memcpy(apk + got, p->data, p->len);
            got += p->len;
            if (send_packet(c, OKAY, local, remote, NULL, 0)) break;
        }
        if (got == size && size > 4 && !memcmp(apk, "PK\3\4", 4)
                && memmem(apk, size, "AndroidManifest.xml", 19)) {
            pthread_mutex_lock(&lock);
            FILE *f = fopen(path("installed.apk"), "w");
            if (f) fwrite(apk, 1, size, f), fclose(f);
            pthread_mutex_unlock(&lock);
            n = snprintf(out, sizeof out, "Success\n");
        } else {
            n = snprintf(out, sizeof out, "Failure [INSTALL_PARSE_FAILED_NOT_APK]\n");
        }
        free(apk);
        if (got < size) return;
    } else if (!strcmp(service, "exec:settings get global boot_count")) {
        n = snprintf(out, sizeof out, "%d\n", boots);
    } else if (!strncmp(service, "exec:ip ", 8)) {
        n = run_ip(service + 5, out, sizeof out);
    } else if (!strcmp(service, "tcpip:5555")) {
        legacy = 1;
        n = snprintf(out, sizeof out, "restarting in TCP mode port: 5555\n");
    } else if (!strcmp(service, "exec:am start -W -n com.jalvirex.tvtrial/.Trial")) {
        n = snprintf(out, sizeof out, installed() ? "Starting: Intent { cmp=com.jalvirex.tvtrial/.Trial }\nStatus: ok\nComplete\n"
                : "Error: Activity class {com.jalvirex.tvtrial/com.jalvirex.tvtrial.Trial} does not exist.\n");
    } else if (!strncmp(service, "exec:am broadcast ", 18) && strstr(service, " -n com.jalvirex.tvtrial/.Status")) {
        pthread_mutex_lock(&lock);
        if (installed() && status[0]) n = snprintf(out, sizeof out, "Broadcast completed: result=0, data=\"%s\"\n", status);
        else n = snprintf(out, sizeof out, "Broadcast completed: result=0\n");
        pthread_mutex_unlock(&lock);
    } else {
        n = snprintf(out, sizeof out, "/system/bin/sh: %s: not found\n", strncmp(service, "exec:", 5) ? service : service + 5);
    }
    for (int sent = 0; sent < n; sent += 4096)
        if (send_packet(c, WRTE, local, remote, out + sent, n - sent < 4096 ? n - sent : 4096) || wait_okay(c, p, local)) return;
    send_packet(c, CLSE, local, remote, NULL, 0);
}

void adb_streams(struct conn *c) {
    struct packet *p = malloc(sizeof *p);
    uint32_t next = 1;
    if (!send_packet(c, CNXN, 0x01000001, 1 << 16, "device::", 9))
        while (!recv_packet(c, p)) {
            if (p->cmd != OPEN) continue;
            uint32_t local = next++, remote = p->arg0;
            char service[1024];
            snprintf(service, sizeof service, "%.1023s", (char *)p->data);
            if (send_packet(c, OKAY, local, remote, NULL, 0)) break;
            serve(c, p, local, remote, service);
        }
    free(p);
}

/* True when sig is the PKCS#1 v1.5 SHA-1 signature of token by one of the trusted keys. */
static int trusted(const unsigned char *token, const unsigned char *sig, size_t len) {
    char line[2048];
    int ok = 0;
    pthread_mutex_lock(&lock);
    FILE *f = fopen(path("adb_keys"), "r");
    while (f && !ok && fgets(line, sizeof line, f)) {
        uint8_t blob[600];
        size_t size;
        line[strcspn(line, " \n")] = 0;
        if (!EVP_DecodeBase64(blob, &size, sizeof blob, (uint8_t *)line, strlen(line)) || size != 524) continue;
        RSA *rsa = RSA_new();
        RSA_set0_key(rsa, BN_le2bn(blob + 8, 256, NULL), BN_le2bn(blob + 520, 4, NULL), NULL);
        ok = RSA_verify(NID_sha1, token, 20, sig, len, rsa);
        RSA_free(rsa);
    }
    if (f) fclose(f);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* One ADB link: CNXN, then AUTH tokens until a trusted signature or a public key, then streams. */
static void *session(void *arg) {
    struct conn c = {(int)(intptr_t)arg, NULL};
    struct packet *p = malloc(sizeof *p);
    unsigned char token[20];
    int cnxn = !recv_packet(&c, p) && p->cmd == CNXN;
    if (cnxn && !strcmp(auth, "none"))
        adb_streams(&c);
    else if (cnxn)
        for (;;) {
            RAND_bytes(token, sizeof token);
            if (send_packet(&c, AUTH, 1, 0, token, sizeof token) || recv_packet(&c, p) || p->cmd != AUTH) break;
            if (p->arg0 == 2 && trusted(token, p->data, p->len)) {
                adb_streams(&c);
                break;
            }
            if (p->arg0 == 3 && !strcmp(auth, "on")) {
                sleep(1); /* the person at the TV reads the fingerprint, ticks always-allow and accepts */
                pthread_mutex_lock(&lock);
                FILE *f = fopen(path("adb_keys"), "a");
                if (f) fprintf(f, "%s\n", (char *)p->data), fclose(f);
                pthread_mutex_unlock(&lock);
                adb_streams(&c);
                break;
            }
        }
    free(p);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 64; i++)
        if (conns[i].fd == c.fd) conns[i].fd = 0;
    pthread_mutex_unlock(&lock);
    close(c.fd);
    return NULL;
}

static void accept_on(int listener, int usb) {
    int fd = accept(listener, NULL, NULL), one = 1, i;
    pthread_t thread;
    if (fd < 0) return;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    pthread_mutex_lock(&lock);
    for (i = 0; i < 64 && conns[i].fd; i++) {}
    if (i < 64) conns[i].fd = fd, conns[i].usb = usb;
    pthread_mutex_unlock(&lock);
    if (i == 64 || pthread_create(&thread, NULL, session, (void *)(intptr_t)fd)) {
        close(fd);
        return;
    }
    pthread_detach(thread);
}

/* Shuts the ADB sockets down (the USB side too when usb is set); their threads then close them. */
static void drop(int usb) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 64; i++)
        if (conns[i].fd && (usb || !conns[i].usb)) shutdown(conns[i].fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

static int listen_on(int type, int port) {
    struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons(port)};
    int fd = socket(AF_INET, type, 0), one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&address, sizeof address) || (type == SOCK_STREAM && listen(fd, 16))) {
        perror("tv: bind");
        exit(1);
    }
    return fd;
}

static void close_fd(int *fd) {
    if (*fd >= 0) close(*fd);
    *fd = -1;
}

static void network_up(void) {
    struct ip_mreqn group = {.imr_ifindex = if_nametoindex("wlan0")};
    inet_pton(AF_INET, "239.255.255.250", &group.imr_multiaddr);
    ssdp_fd = listen_on(SOCK_DGRAM, 1900);
    setsockopt(ssdp_fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &group, sizeof group);
    secure_start();
}

static void network_down(void) {
    close_fd(&legacy_fd);
    close_fd(&ssdp_fd);
    secure_stop();
    drop(0);
}

/* Answers an M-SEARCH for one of the types the phone searches (TVSearch.TYPES) with that ST. */
static void ssdp(void) {
    static const char *types[] = {"urn:schemas-upnp-org:device:MediaRenderer:1", "urn:dial-multiscreen-org:service:dial:1",
        "urn:schemas-upnp-org:service:AVTransport:1", "urn:schemas-upnp-org:service:RenderingControl:1",
        "urn:schemas-upnp-org:device:MediaRenderer:2", "urn:schemas-upnp-org:device:MediaRenderer:3"};
    char in[2048], out[1024], *st = NULL;
    struct sockaddr_in from;
    socklen_t size = sizeof from;
    int n = recvfrom(ssdp_fd, in, sizeof in - 1, 0, (struct sockaddr *)&from, &size);
    if (n <= 0) return;
    in[n] = 0;
    if (strncmp(in, "M-SEARCH ", 9)) return;
    for (char *line = strtok(in, "\r\n"); line; line = strtok(NULL, "\r\n"))
        if (!strncasecmp(line, "ST:", 3)) st = line + 3 + strspn(line + 3, " ");
    for (int i = 0; st && i < 6; i++)
        if (!strcasecmp(st, types[i])) {
            n = snprintf(out, sizeof out, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                    "LOCATION: http://192.168.77.2:49152/description.xml\r\nSERVER: %s\r\nST: %s\r\n"
                    "USN: uuid:7e1e0000-0000-4000-8000-00000000a77e::%s\r\n\r\n", server, types[i], types[i]);
            sendto(ssdp_fd, out, n, 0, (struct sockaddr *)&from, size);
        }
}

/* The legacy port opens here, in the main thread, also when tcpip:5555 set legacy from a stream's thread. */
static void legacy_up(void) {
    if (wifi && legacy && legacy_fd < 0) legacy_fd = listen_on(SOCK_STREAM, 5555);
}

static void save_boots(void) {
    FILE *f = fopen(path("boot_count"), "w");
    if (f) fprintf(f, "%d\n", boots), fclose(f);
}

static void control(char *line) {
    if (!strcmp(line, "reboot")) {
        network_down();
        close_fd(&usb_fd);
        drop(1);
        boots++;
        save_boots();
        sleep(1);
        usb_fd = listen_on(SOCK_STREAM, 5038);
        if (wifi) network_up();
    } else if (!strcmp(line, "wifi off") && wifi) {
        wifi = 0;
        network_down();
    } else if (!strcmp(line, "wifi on") && !wifi) {
        wifi = 1;
        network_up();
    } else if (!strncmp(line, "status ", 7)) {
        pthread_mutex_lock(&lock);
        snprintf(status, sizeof status, "%.1023s", line + 7);
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(line, "legacy off")) {
        legacy = 0;
        close_fd(&legacy_fd);
    } else if (!strcmp(line, "legacy on")) {
        legacy = 1;
    } else if (!strncmp(line, "auth ", 5)) {
        snprintf(auth, sizeof auth, "%.7s", line + 5);
    } else if (!strcmp(line, "pair")) {
        secure_pair();
    }
}

int main(int argc, char **argv) {
    static int done;
    char lines[4096];
    int have = 0;
    if (argc < 3) {
        fprintf(stderr, "usage: tv STATE_DIR SSDP_SERVER\n");
        return 2;
    }
    state_dir = argv[1], server = argv[2];
    signal(SIGPIPE, SIG_IGN);
    FILE *f = fopen(path("boot_count"), "r");
    if (!f || fscanf(f, "%d", &boots) != 1) boots = 1;
    if (f) fclose(f);
    save_boots();
    mkfifo(path("control"), 0600);
    int fifo = open(path("control"), O_RDWR);
    usb_fd = listen_on(SOCK_STREAM, 5038);
    network_up();
    for (;;) {
        legacy_up();
        struct pollfd fds[4] = {{fifo, POLLIN}, {usb_fd, POLLIN}, {legacy_fd, POLLIN}, {ssdp_fd, POLLIN}};
        if (poll(fds, 4, 200) <= 0) continue;
        if (fds[1].revents) accept_on(usb_fd, 1);
        if (fds[2].revents) accept_on(legacy_fd, 0);
        if (fds[3].revents) ssdp();
        if (!fds[0].revents) continue;
        int n = read(fifo, lines + have, sizeof lines - 1 - have);
        if (n <= 0) continue;
        have += n;
        for (char *end; (end = memchr(lines, '\n', have));) {
            *end = 0;
            control(lines);
            legacy_up();
            have -= end + 1 - lines;
            memmove(lines, end + 1, have);
            /* control.done counts the lines carried out, so Lab can wait for each one */
            char done_path[4096];
            snprintf(done_path, sizeof done_path, "%s", path("control.done"));
            if ((f = fopen(path("control.done.new"), "w"))) fprintf(f, "%d\n", ++done), fclose(f);
            rename(path("control.done.new"), done_path);
        }
    }
}

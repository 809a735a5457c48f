/*
 * Stand-in for a TV's debugging daemon (see tv.c): what tv.c and secure.c share.
 * tv.c: legacy ADB port, USB-side port, streams, SSDP, control lines.
 * secure.c: the pairing port and the TLS connect port.
 */
#ifndef TV_H
#define TV_H

#include <openssl/ssl.h>

/* One ADB transport: a TCP socket, wrapped in TLS once ssl is set. */
struct conn {
    int fd;
    SSL *ssl;
};

/* tv.c */
extern const char *state_dir;                         /* the TV's state directory */
int conn_read(struct conn *c, void *buf, int n);      /* exactly n bytes: 0, or -1 when closed */
int conn_write(struct conn *c, const void *buf, int n); /* all n bytes: 0, or -1 */
void adb_streams(struct conn *c);                     /* sends CNXN "device::", serves streams until the link ends */

/* secure.c */
void secure_start(void);  /* network up (start, after reboot, wifi on): open the TLS connect port */
void secure_stop(void);   /* network down (reboot, wifi off): close its ports and connections */
void secure_pair(void);   /* control line "pair": pick a six-digit code, open the pairing port */

#endif

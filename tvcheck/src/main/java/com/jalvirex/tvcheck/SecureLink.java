/*
 * Wraps a socket in an encrypted channel whose state lives in a native object held by ptr. Each
 * call passes an op code to the native side. start() alternates native steps with socket reads
 * until the handshake reports done, and write() and read() move application data. Every step is
 * followed by flush(), which drains whatever the native side queued onto the socket. pair() runs
 * two framed exchanges over the channel to obtain an id. The public methods are synchronized
 * because they share buffer and ptr.
 */
package com.jalvirex.tvcheck;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureLink implements Closeable {
    static {
        System.loadLibrary("tvcheck");
    }

    private final Socket socket;
    private final byte[] buffer = new byte[16384];
    private long ptr;

    SecureLink(Socket socket, byte[] fingerprint) throws IOException {
        this.socket = socket;
        ptr = create(fingerprint);
        // create returns 0 on failure, and that becomes an exception, so no instance holds a zero
        // handle.
        if (ptr == 0) throw new IOException("配对密钥不可用");
    }

    private int pump(int op, byte[] input, int length, byte[] output) throws IOException {
        int result = call(ptr, op, input, length, output);
        // Any negative native result becomes an IOException, so callers only ever see counts of
        // zero or more.
        if (result < 0) throw new IOException("加密连接中断");
        return result;
    }

    private void flush() throws IOException {
        for (;;) {
            // Repeats until op 2 returns zero or less, writing each positive count from buffer to
            // the socket.
            int amount = pump(2, null, 0, buffer);
            if (amount <= 0) return;
            socket.getOutputStream().write(buffer, 0, amount);
        }
    }

    private void receive() throws IOException {
        int amount = socket.getInputStream().read(buffer);
        // End of stream, or the native side not accepting the bytes, ends the link.
        if (amount < 1 || pump(1, buffer, amount, null) != 1) throw new EOFException();
    }

    synchronized void start() throws IOException {
        // Caps the handshake at 64 rounds; each round sends pending output before blocking on
        // input.
        for (int i = 0; i < 64; i++) {
            int status = pump(0, null, 0, null);
            flush();
            if (status == 1) return;
            receive();
        }
        throw new IOException("握手超时");
    }

    synchronized void write(byte[] data) throws IOException {
        if (data.length > 0 && pump(4, data, data.length, null) != 1) throw new IOException();
        flush();
    }

    synchronized byte[] read(int amount) throws IOException {
        byte[] result = new byte[amount];
        int offset = 0;
        while (offset < amount) {
            byte[] chunk = new byte[Math.min(buffer.length, amount - offset)];
            int read = pump(3, null, 0, chunk);
            flush();
            // Zero means no data is ready yet, so one more socket read is fed in before trying
            // again.
            if (read == 0) {
                receive();
                continue;
            }
            System.arraycopy(chunk, 0, result, offset, read);
            offset += read;
        }
        return result;
    }

    private byte[] exchange(int type, byte[] value) throws IOException {
        // The header is version 1, then the type, then a big-endian length. The peer must echo the
        // same six bytes and reply with a payload of equal length.
        byte[] header = ByteBuffer.allocate(6).put((byte) 1).put((byte) type)
                .putInt(value.length).array();
        write(header);
        write(value);
        if (!Arrays.equals(header, read(6))) throw new IOException("配对回应无效");
        return read(value.length);
    }

    synchronized String pair(byte[] secret, PublicKey key) throws Exception {
        byte[] response = new byte[32];
        byte[] outer = new byte[16];
        try {
            // Op 5 fills response from the secret, and op 6 turns the peer's 32-byte reply into
            // the 16 bytes used below as the AES key.
            if (pump(5, secret, secret.length, response) != 1)
                throw new IOException();
            if (pump(6, exchange(0, response), 32, outer) != 1)
                throw new IOException();

            byte[] request = new byte[8192];
            byte[] identity = (Base64.getEncoder()
                    .encodeToString(LocalTV.encode((RSAPublicKey) key))
                    + " TVCheck@Phone").getBytes("US-ASCII");
            // Byte 0 of the request stays zero and the identity starts at offset 1; an identity
            // longer than 8191 bytes makes arraycopy throw.
            System.arraycopy(identity, 0, request, 1, identity.length);
            SecretKeySpec cipherKey = new SecretKeySpec(outer, "AES");
            GCMParameterSpec spec =
                    new GCMParameterSpec(128, new byte[12]);
            Cipher encrypt = Cipher.getInstance("AES/GCM/NoPadding");
            Cipher decrypt = Cipher.getInstance("AES/GCM/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, cipherKey, spec);
            decrypt.init(Cipher.DECRYPT_MODE, cipherKey, spec);
            byte[] encrypted = exchange(1, encrypt.doFinal(request));
            byte[] plain = decrypt.doFinal(encrypted);
            // The reply must decrypt to 8192 bytes starting with 1. The id runs from offset 1 to
            // the first zero byte, at most 255 characters; for example, a zero at offset 6 yields
            // a five-character id.
            if (plain.length != 8192 || plain[0] != 1) throw new IOException();
            int length = 1;
            while (length <= 256 && plain[length] != 0) length++;
            if (length > 256) throw new IOException();
            String id = new String(plain, 1, length - 1, "US-ASCII");
            if (!id.matches("[a-zA-Z0-9._-]+")) throw new IOException();
            return id;
        } finally {
            // The caller's secret array is zeroed here, whether pairing succeeds or not.
            Arrays.fill(secret, (byte) 0);
            Arrays.fill(outer, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        // A second close skips destroy because ptr has been reset to 0.
        if (ptr != 0) {
            destroy(ptr);
            ptr = 0;
        }
        Arrays.fill(buffer, (byte) 0);
    }

    private static native long create(byte[] fingerprint);

    private static native int call(
            long ptr, int type, byte[] input, int length, byte[] output);

    private static native void destroy(long ptr);
}

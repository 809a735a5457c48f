/*
 * Speaks the ADB packet protocol to a TV over one of three transports: a TCP socket bound to a
 * chosen Android Network, a USB bulk interface, or a TLS link wrapped by SecureLink. A session
 * starts with connect, connectPaired or setupUSB, which open the transport and run the CNXN/AUTH
 * handshake that also sets the payload limit. After that, fixed and request each open one stream
 * under a fresh sequence id and trade WRTE, OKAY and CLSE packets until the TV closes it. Every
 * packet passes through send and Packet, which frame 24-byte little-endian headers, and through
 * write and read, which pick the transport by whether secure or usb is set.
 */
package com.jalvirex.tvcheck;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Network;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

final class LocalTV implements Closeable {
    /**
     * Command words of the packet header; each header also carries the bitwise complement of its
     * command, which Packet checks.
     */
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final byte[] EMPTY = new byte[0];
    private final Socket socket = new Socket();
    /**
     * Largest payload per WRTE, taken from the TV's CNXN arg1 and clamped to 1..65536; stays 4096
     * until a handshake completes.
     */
    private int limit = 4096;
    /**
     * Bulk endpoints chosen in setupUSB; if there are several of one direction, the last one found
     * wins.
     */
    private UsbEndpoint input;
    private UsbEndpoint output;
    private volatile UsbDeviceConnection usb;
    private volatile SecureLink secure;
    /**
     * Local stream ids, incremented before each OPEN, so the first id is 1 and never 0.
     */
    private int sequence;
    /**
     * Volatile so close from another thread stops the packet loops in fixed and request at their
     * next step and makes write refuse further data.
     */
    private volatile boolean closed;
    /**
     * Set once the TV asks for the public key, meaning a fingerprint was shown and the user must
     * confirm on the TV.
     */
    boolean prompted;

    private static ByteBuffer littleEndianBuffer(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String value)
    {
        // Protocol strings end with a NUL byte, so "host::" becomes 7 bytes.
        return (value + '\0').getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Accepts only dotted IPv4 text in 10/8, 172.16/12 or 192.168/16; null, leading zeros such as
     * "010" and parts over 255 all give false.
     */
    static boolean privateIP(String address) {
        if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = address.split("\\.");
        for (String part : parts) {
            if (part.length() > 1 && part.startsWith("0") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10 || first == 172 && second >= 16 && second <= 31 || first == 192 && second == 168;
    }

    /**
     * True when tv lies in local's IPv4 subnet of the given prefix, differs from local, and for
     * prefixes below 31 is neither the network nor the broadcast address.
     */
    static boolean onLink(InetAddress local, int prefix, InetAddress tv)
    {
        if (!(local instanceof Inet4Address) || !(tv instanceof Inet4Address) || prefix < 1 || prefix > 32 || local.equals(tv)) return false;
        // Prefix 24 shifts by 8, giving 0xffffff00; prefix 32 gives all ones, so any other address
        // falls outside the subnet.
        var mask = 0xffffffff << (32 - prefix);
        var source = ByteBuffer.wrap(local.getAddress()).getInt();
        var target = ByteBuffer.wrap(tv.getAddress()).getInt();
        if ((source & mask) != (target & mask)) return false;
        if (prefix < 31) {
            int host = target & ~mask;
            if (host == 0 || host == ~mask) return false;
        }
        return true;
    }

    /**
     * Resets the read timeout to 12 s after authorize, which may have raised it to 90 s while the
     * user confirmed.
     */
    void connect(Network network, String host, int port, Consumer<String> onFingerprint) throws Exception {
        dial(network, host, port);
        authorize(onFingerprint);
        socket.setSoTimeout(12000);
    }

    private void dial(Network network, String host, int port) throws Exception {
        // Only private addresses and ports 1..65535 are dialled; otherwise an IOException with a
        // user-facing message is thrown.
        if (!privateIP(host) || port < 1 || port > 65535) throw new IOException("请重新连接家庭网络后再试");
        // Binding before connect sends the traffic over the given network rather than the default
        // one.
        network.bindSocket(socket);
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(12000);
    }

    /**
     * The TLS link is set up before any ADB packet; the return value is whatever SecureLink.pair
     * yields for the code and public key.
     */
    String pair(Network network, String host, int port, byte[] code, KeyPair key) throws Exception {
        dial(network, host, port);
        // Once secure is assigned, write and read go through the link.
        secure = new SecureLink(socket, key.getPrivate().getEncoded());
        secure.start();
        return secure.pair(code, key.getPublic());
    }

    /**
     * For a TV that answers CNXN with the STLS request; no AUTH exchange happens here, the TLS key
     * stands in for it.
     */
    void connectPaired(Network network, String host, int port, KeyPair key) throws Exception {
        dial(network, host, port);
        send(CNXN, 0x01000001, 1 << 16, ascii("host::"));
        var tls = new Packet();
        // the TV must answer with STLS before the TLS handshake
        if (tls.op != 0x534c5453 || tls.arg0 != 0x01000000) throw new IOException("需要重新查找无线调试");
        // The STLS reply echoes the command and version with arg1 0 and no payload, and goes out
        // in plain text because secure is still null.
        send(tls.op, tls.arg0, 0, EMPTY);
        secure = new SecureLink(socket, key.getPrivate().getEncoded());
        secure.start();
        var packet = new Packet();
        // Any reply other than CNXN means the TV did not accept this key.
        if (packet.op != CNXN) throw new Unconfirmed();
        limit = Math.max(1, Math.min(packet.arg1, 1 << 16));
    }

    /**
     * Returns the first interface with class 255, subclass 0x42 and protocol 1, or null if none
     * matches.
     */
    static UsbInterface adbInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            var item = device.getInterface(i);
            if (item.getInterfaceClass() == 255 && item.getInterfaceSubclass() == 0x42 && item.getInterfaceProtocol() == 1) return item;
        }
        return null;
    }

    void setupUSB(UsbManager manager, UsbDevice device, Consumer<String> onFingerprint) throws Exception {
        var item = adbInterface(device);
        // USB permission must already be granted; this method does not request it.
        if (item == null || !manager.hasPermission(device)) throw new IOException("请在手机上允许本次 USB 连接");
        usb = manager.openDevice(device);
        if (usb == null || !usb.claimInterface(item, false)) throw new IOException("无法使用 USB 调试接口");
        for (int i = 0; i < item.getEndpointCount(); i++) {
            var point = item.getEndpoint(i);
            if (point.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (point.getDirection() == UsbConstants.USB_DIR_IN) input = point;
            else output = point;
        }
        if (input == null || output == null) throw new IOException("此接口不支持 ADB 数据传输");
        authorize(onFingerprint);
        // A close during the long authorization wait turns a late success into an EOFException.
        if (closed) throw new EOFException();
    }

    String checkV6() throws Exception
    {
        return V6.classify(request(Operation.IPV6));
    }

    void enableWiFi() throws Exception {
        // request returns "5555" only when the TV announces the restart, and an empty string
        // otherwise.
        if (!request(Operation.SWITCH).equals("5555")) throw new IOException("未确认切换，请查看电视网络调试状态");
    }

    /**
     * Transport priority: the secure link, then the socket when usb is null, else USB bulk
     * transfers of at most 16384 bytes with a 6 s timeout.
     */
    private void write(byte[] data) throws IOException {
        if (closed) throw new EOFException();
        if (secure != null) secure.write(data);
        else if (usb == null) socket.getOutputStream().write(data);
        else {
            int offset = 0;
            while (offset < data.length) {
                int wrote = usb.bulkTransfer(output, data, offset, Math.min(16384, data.length - offset), 6000);
                if (wrote <= 0) throw new IOException("USB 发送失败");
                offset += wrote;
            }
            // A transfer that is an exact multiple of the endpoint's max packet size is followed
            // by a zero-length packet to mark its end; e.g. with 512-byte packets a 1024-byte
            // payload gets one, a 24-byte header does not.
            if (data.length > 0 && data.length % output.getMaxPacketSize() == 0) usb.bulkTransfer(output, EMPTY, 0, 2000);
        }
    }

    /**
     * Blocks until exactly length bytes arrive; each USB chunk may wait 90 s so the user has time
     * to confirm authorization.
     */
    private byte[] read(int length) throws IOException {
        if (secure != null) return secure.read(length);
        var result = new byte[length];
        if (usb == null) {
            new DataInputStream(socket.getInputStream()).readFully(result);
            return result;
        }
        int offset = 0;
        while (offset < result.length) {
            int count = usb.bulkTransfer(input, result, offset, Math.min(result.length - offset, 16384), 90000);
            if (count < 1) throw new IOException("USB 连接中断或等待授权超时");
            offset += count;
        }
        return result;
    }

    /**
     * Header fields in order: command, arg0, arg1, payload length, byte sum of the payload,
     * complement of the command; e.g. "host::\0" sums to 562.
     */
    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        var sum = 0;
        // Masking makes each byte add 0..255 rather than a negative value.
        for (var item : data) sum += item & 0xff;
        write(littleEndianBuffer(24).putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).array());
        if (data.length > 0) write(data);
    }

    /**
     * Writes exactly 256 bytes of value, least significant first; higher bits are dropped and
     * shorter values are zero-padded.
     */
    private static void number(ByteBuffer out, BigInteger value)
    {
        for (var i = 0; i < 256; i++) {
            out.put(value.byteValue());
            value = value.shiftRight(8);
        }
    }

    /**
     * Builds a 524-byte blob (4+4+256+256+4): word count 64, the negated inverse of the modulus
     * mod 2^32, the modulus, 2^4096 mod modulus, and the exponent; it fits the 2048-bit key made
     * in authorize.
     */
    static byte[] encode(RSAPublicKey key)
    {
        var modulus = key.getModulus();
        var output = littleEndianBuffer(524).putInt(64)
                .putInt(-modulus.modInverse(BigInteger.ONE.shiftLeft(32)).intValue());
        number(output, modulus);
        number(output, BigInteger.ONE.shiftLeft(4096).mod(modulus));
        return output.putInt(key.getPublicExponent().intValue()).array();
    }

    /**
     * Creates the keystore key on first use, sends CNXN, then acts on the reply: STLS and a direct
     * CNXN end in distinct exceptions, a 20-byte AUTH token is signed, and a second token leads to
     * offering the public key.
     */
    private void authorize(Consumer<String> onFingerprint) throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The alias persists, so later sessions reuse the same key and therefore the same
        // fingerprint.
        if (!store.containsAlias("jalvirex.check.adb")) {
            var spec = new KeyGenParameterSpec.Builder("jalvirex.check.adb", KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_NONE).build();
            var generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }
        send(CNXN, 0x01000001, 1 << 16, ascii("host::"));
        var response = new Packet();
        if (response.op == 0x534c5453) throw new TLS();
        if (response.op == CNXN) throw new Insecure();
        if (response.op == AUTH && response.arg0 == 1 && response.data.length == 20) {
            // NONEwithRSA plus the prefix below signs the 20-byte token as though it were a SHA-1
            // digest.
            var signer = Signature.getInstance("NONEwithRSA");
            signer.initSign((PrivateKey) store.getKey("jalvirex.check.adb", null));
            // SHA-1 DigestInfo prefix for the raw PKCS#1 signature
            signer.update(new byte[] { 0x30, 0x21, 0x30, 0x09, 6, 5, 0x2b, 0x0e, 3, 2, 0x1a, 5, 0, 4, 0x14 });
            signer.update(response.data);
            send(AUTH, 2, 0, signer.sign());
            response = new Packet();
        }
        // A second token means the signature was not accepted, so the public key is sent for the
        // user to approve.
        if (response.op == AUTH && response.arg0 == 1 && response.data.length == 20) {
            var publicKey = encode((RSAPublicKey) store.getCertificate("jalvirex.check.adb").getPublicKey());
            var hash = MessageDigest.getInstance("MD5").digest(publicKey);
            var hex = new StringBuilder();
            // The MD5 hash becomes 32 uppercase hex digits, shown as two lines of 16 with colons
            // between pairs; the lookahead keeps a colon off the last pair.
            for (var value : hash) hex.append(String.format(Locale.ROOT, "%02X", value & 0xff));
            var fingerprint = hex.toString();
            prompted = true;
            onFingerprint.accept("本次手机指纹\n" + fingerprint.substring(0, 16).replaceAll("..(?!$)", "$0:") + "\n"
                    + fingerprint.substring(16).replaceAll("..(?!$)", "$0:"));
            // Raised to 90 s for the on-screen confirmation; connect lowers it again.
            if (usb == null) socket.setSoTimeout(90000);
            send(AUTH, 3, 0, ascii(Base64.encodeToString(publicKey, Base64.NO_WRAP) + " TVCheck@Phone"));
            response = new Packet();
        }
        if (response.op != CNXN) throw new Unconfirmed();
        // E.g. arg1 1048576 clamps to 65536 and 0 becomes 1.
        limit = Math.max(1, Math.min(response.arg1, 1 << 16));
    }

    int boots() throws Exception
    {
        var value = fixed("exec:settings get global boot_count", null).trim();
        // Output that is not 1 to 9 digits, such as "null", yields -1.
        return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
    }

    String trialStatus() throws Exception
    {
        return fixed("exec:am broadcast --user current -a com.jalvirex.tvtrial.STATUS -n com.jalvirex.tvtrial/.Status", null);
    }

    /**
     * Network sessions only; the asset is read whole, must be 1000 bytes to 500 KiB, and its
     * length is passed to -S so the installer reads exactly that much.
     */
    void installTrial(Context context) throws Exception
    {
        if (usb != null) throw new IOException();
        byte[] apk;
        try (InputStream input = context.getAssets().open("TVTrial.apk")) {
            var output = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0;) output.write(buffer, 0, count);
            apk = output.toByteArray();
        }
        if (apk.length < 1000 || apk.length > 500 * 1024) throw new IOException();
        // Raised to 65 s for the install; finally restores 12 s even when it fails.
        socket.setSoTimeout(65000);
        try {
            if (!fixed("exec:cmd package install -r -S " + apk.length, apk).trim().equals("Success"))
                throw new IOException();
        } finally {
            socket.setSoTimeout(12000);
        }
    }

    boolean openTrial() throws Exception
    {
        // Any output containing "Error" counts as failure.
        return !fixed("exec:am start -W -n com.jalvirex.tvtrial/.Trial", null).contains("Error");
    }

    /**
     * Runs one command on a network session, feeding stream in limit-sized WRTEs and collecting at
     * most 16 KiB of output; gives up after 512 packets or once closed.
     */
    private String fixed(String command, byte[] stream) throws Exception
    {
        if (usb != null) throw new IOException();
        int local = ++sequence, sent = 0;
        send(OPEN, local, 0, ascii(command));
        var output = new ByteArrayOutputStream();
        for (int steps = 0; steps < 512 && !closed; steps++) {
            var packet = new Packet();
            // Packets for other streams are skipped but still count toward the 512 steps.
            if (packet.arg1 != local) continue;
            if (packet.op == OKAY) {
                // Each OKAY acknowledges the previous chunk, so only one chunk is in flight; e.g.
                // 300000 bytes with limit 65536 go as five chunks, the last 37856 bytes.
                if (stream == null || sent >= stream.length) continue;
                var end = Math.min(stream.length, sent + limit);
                send(WRTE, local, packet.arg0, Arrays.copyOfRange(stream, sent, end));
                sent = end;
            } else if (packet.op == WRTE) {
                if (output.size() + packet.data.length > 16384) throw new IOException();
                output.write(packet.data);
                send(OKAY, local, packet.arg0, EMPTY);
            } else if (packet.op == CLSE) {
                // A CLSE whose arg0 is 0 is a refusal, and closing before all input was sent is
                // also an error.
                if (packet.arg0 == 0 || stream != null && sent < stream.length) throw new IOException();
                send(CLSE, local, packet.arg0, EMPTY);
                return output.toString("UTF-8");
            } else throw new IOException();
        }
        throw new EOFException();
    }

    String usbAddress() throws Exception
    {
        String result = null;
        for (var line : request(Operation.USB_ADDRESS).split("\n")) {
            var fields = line.trim().split("\\s+");
            if (fields.length < 4 || !fields[1].matches("(wlan|eth)[0-9]+") || !"inet".equals(fields[2])) continue;
            var address = fields[3].split("/")[0];
            if (!privateIP(address)) continue;
            if (result != null && !result.equals(address)) return null;
            result = address;
        }
        return result;
    }

    /**
     * Like fixed but with no input: IPV6 works on any transport, the others need USB; output
     * capped at 64 KiB over 128 packets.
     */
    private String request(Operation operation) throws Exception
    {
        var wifi = operation == Operation.SWITCH;
        var local = ++sequence;
        if (operation != Operation.IPV6 && usb == null) throw new IOException("仅接受 USB 连接");
        var command = wifi ? "tcpip:5555" : operation == Operation.USB_ADDRESS
                ? "exec:ip -o -4 addr show scope global" : "exec:ip -6 addr show";
        send(OPEN, local, 0, ascii(command));
        var output = new ByteArrayOutputStream();
        for (int steps = 0; steps < 128 && !closed; steps++) {
            var packet = new Packet();
            if (packet.arg1 != local || packet.op == OKAY) continue;
            if (packet.op == WRTE) {
                if (output.size() + packet.data.length > (1 << 16)) throw new IOException("电视返回过长");
                output.write(packet.data);
                send(OKAY, local, packet.arg0, EMPTY);
                // The switch returns on the announcement alone, without waiting for CLSE.
                if (wifi && output.toString("UTF-8").contains("restarting in TCP mode port: 5555")) return "5555";
            } else if (packet.op == CLSE) {
                if (packet.arg0 == 0) throw new IOException("电视拒绝此操作");
                send(CLSE, local, packet.arg0, EMPTY);
                // For the switch, a close without the announcement yields "", which enableWiFi
                // reports as unconfirmed.
                return wifi ? "" : output.toString("UTF-8");
            } else throw new IOException("电视响应异常");
        }
        throw new EOFException();
    }

    @Override
    public void close()
    {
        // closed is set first so loops and write stop; each transport is then closed on its own.
        closed = true;
        try { socket.close(); } catch (IOException ignored) {}
        if (usb != null) usb.close();
        if (secure != null) secure.close();
    }

    /**
     * Handshake outcomes: not confirmed by the TV, TLS requested, and accepted without
     * authentication.
     */
    static final class Unconfirmed extends IOException {}
    static final class TLS extends IOException {}
    static final class Insecure extends IOException {}
    private enum Operation { IPV6, USB_ADDRESS, SWITCH }

    /**
     * Reads one packet, header then payload, through read so it uses whatever transport is
     * current.
     */
    private final class Packet {
        final int op;
        final int arg0;
        final int arg1;
        final byte[] data;

        Packet() throws IOException {
            var header = ByteBuffer.wrap(read(24)).order(ByteOrder.LITTLE_ENDIAN);
            op = header.getInt();
            arg0 = header.getInt();
            arg1 = header.getInt();
            var length = header.getInt();
            header.getInt();
            // Bad command complements or lengths outside 0..65536 are rejected, which is what a
            // port speaking another protocol produces.
            if (header.getInt() != ~op || length < 0 || length > (1 << 16)) throw new IOException("端口不兼容，请确认是传统网络调试");
            data = read(length);
        }
    }
}

/*
 * Stand-in for the phone's USB host stack, which Robolectric runs on the host and can't have: a
 * shadow of UsbDeviceConnection whose bulk transfers go over TCP to the TV stand-in's USB-side port
 * (host and usb in ${TVLAB:-/tmp/tvlab}/lab.properties), which carries the byte stream a cable
 * would. claimInterface connects, OUT transfers write, IN transfers read what has arrived, waiting
 * up to their timeout, and close hangs up. Load it with @Config(shadows = ShadowUsbLink.class).
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink {
    private final Socket socket = new Socket();

    @Implementation
    protected boolean claimInterface(UsbInterface item, boolean force) {
        String lab = System.getenv("TVLAB");
        try (InputStream input = new FileInputStream((lab == null ? "/tmp/tvlab" : lab) + "/lab.properties")) {
            Properties settings = new Properties();
            settings.load(input);
            socket.connect(new InetSocketAddress(settings.getProperty("host"), Integer.parseInt(settings.getProperty("usb"))), 5000);
            socket.setTcpNoDelay(true);
            return true;
        } catch (IOException | RuntimeException failed) {
            return false;
        }
    }

    /** Returns the bytes moved, 0 for an empty OUT transfer, or -1 on a closed link or timeout. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                socket.getOutputStream().write(buffer, offset, length);
                return length;
            }
            socket.setSoTimeout(timeout);
            return socket.getInputStream().read(buffer, offset, length);
        } catch (IOException failed) {
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}

/*
 * Drives the wired path end to end under Robolectric. A simulated USB device with an ADB interface
 * is attached, and Check is walked to the cable step by visible labels. The test then grants
 * permission and sends Check.USB itself. After the switch to wireless and the unplug, the recheck
 * must find the TV and the lab's legacy port must accept a socket again.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.Socket;

import stubs.keystore.AndroidKeyStore;
import stubs.usb.ShadowUsbLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class UsbTest {
    /**
     * Runs even when the test fails, so later tests find the lab's legacy port open.
     */
    @After public void legacyOn() throws Exception {
        Lab.control("legacy on");
    }

    @Test public void cableSwitchesTheTVToWirelessThenSearchMarksIt() throws Exception {
        AndroidKeyStore.install();
        // Closed first, so the socket at the end shows a change made during this test.
        Lab.control("legacy off");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The TV on the cable: one ADB interface (class 255, subclass 0x42, protocol 1) with bulk IN and OUT.
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", 255, 0x42, 1);
        // 0x81 has the direction bit set, making it the bulk IN endpoint, and 0x01 is bulk OUT.
        // Both take 512-byte packets.
        adb.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{adb});
        UsbDevice tv = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0, "TCL", "TV", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Attached without permission, so access comes only from the grant further down.
        shadowOf(manager).addOrUpdateUsbDevice(tv, false);
        Phone.wifi();
        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "选择电视或盒子品牌");
        Phone.click(check, "TCL");
        Phone.click(check, "只看到 USB 调试");
        Phone.click(check, "已试过无线，查看接线条件");
        Phone.click(check, "有调试设备口，怎么接？");
        Phone.click(check, "已接好，检查设备");
        Phone.click(check, "确认，申请本次授权");
        manager.grantPermission(tv);
        // The grant comes before the broadcast, so the receiver finds permission already held. The
        // test sends Check.USB itself in place of the system's answer.
        check.sendBroadcast(new Intent(Check.USB).setPackage(check.getPackageName()));
        Phone.waitFor(check, "电视已允许有线连接", 20);
        Phone.click(check, "跳过检查");
        Phone.click(check, "同意，打开无线调试");
        Phone.waitFor(check, "现在请拔掉数据线", 20);
        // After the switch, usbHint must hold the lab TV's host address.
        assertEquals(Lab.HOST, check.usbHint);
        // Detaching the device stands for pulling the cable before the recheck.
        shadowOf(manager).removeUsbDevice(tv);
        Phone.click(check, "已拔线，自动复测");
        Phone.waitFor(check, "刚刚用线连接的电视", 10);
        // The legacy port, closed at the start, was opened again by tcpip:5555 over the cable.
        new Socket(Lab.HOST, Lab.PORT).close();
    }
}

/*
 * Runs the Check activity against the lab TV over the network and follows its pages by button
 * text. It covers search, connect, the key prompt, refusal paths, the idle timeout, the IPv6
 * check, trial install, and the Wi-Fi and reboot rechecks. search() and connected() are the shared
 * openings, and the second builds on the first. The auth test restores the lab TV's mode in a
 * finally block.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.keystore.AndroidKeyStore;

/** Wireless search, connect, IPv6 check, trial install and rechecks against the TV of stubs/tv in its lab namespace. */
@RunWith(RobolectricTestRunner.class)
public class WirelessTest {
    @Before public void phone() throws Exception {
        AndroidKeyStore.install();
        Phone.wifi();
        // Each test is a fresh start of the app, which remembers no TV yet.
        Field previous = Finder.class.getDeclaredField("previous");
        previous.setAccessible(true);
        previous.set(null, null);
    }

    /**
     * Opens a new Check activity on each call and waits, with a limit of 10, for the device list.
     */
    static Check search() throws Exception {
        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "已打开调试，直接找电视");
        Phone.waitFor(check, "哪台是你家的电视？", 10);
        return check;
    }

    /**
     * Picks the row named by the lab TV's SSDP answer and waits for the wireless link to succeed.
     */
    static Check connected() throws Exception {
        Check check = search();
        Phone.click(check, "TCL · 投屏设备");
        Phone.waitFor(check, "无线连接成功", 15);
        return check;
    }

    @Test public void searchListsTheTvFromSsdpAndNsd() throws Exception {
        Check check = search();
        List<String> shown = Phone.texts(check.page);
        assertTrue(shown.toString(), shown.contains("TCL · 投屏设备"));
        // The NSD service is advertised at the same host and port as the SSDP answer, and a fresh
        // search is needed to pick it up.
        Lab.advertise("_adb._tcp.", "客厅电视", Lab.HOST, Lab.PORT);
        Phone.click(check, "不是这些设备，再找一次");
        Phone.waitFor(check, "哪台是你家的电视？", 10);
        // Both answers name the same TV, so it is one row, named by its _adb._tcp service.
        shown = Phone.texts(check.page);
        assertTrue(shown.toString(), shown.contains("客厅电视") && !shown.contains("TCL · 投屏设备"));
    }

    @Test public void firstConnectionShowsTheFingerprintAndTheSecondSignsIn() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Removing the stored key means the first connection offers a key the TV has not seen. So
        // the fingerprint page appears and prompted is true.
        store.deleteEntry("jalvirex.check.adb");
        Check check = search();
        Phone.click(check, "TCL · 投屏设备");
        Phone.waitFor(check, "本次手机指纹", 10);
        Phone.waitFor(check, "无线连接成功", 10);
        assertTrue(check.current.prompted);
        check = search();
        // The first connection remembered the TV, so the new search offers it again. The kept key
        // now signs in without a prompt.
        Phone.click(check, "上次连过的电视");
        Phone.waitFor(check, "无线连接成功", 10);
        assertFalse(check.current.prompted);
    }

    @Test public void tvWithoutAuthOrConfirmationEndsOnItsPage() throws Exception {
        try {
            // With auth none, the TV ends on the page asking to turn debugging off. With auth
            // refuse and a fresh key, the wait for confirmation runs out.
            Lab.control("auth none");
            Check check = search();
            Phone.click(check, "TCL · 投屏设备");
            Phone.waitFor(check, "请先关闭电视调试", 10);
            Lab.control("auth refuse");
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry("jalvirex.check.adb");
            check = search();
            Phone.click(check, "TCL · 投屏设备");
            Phone.waitFor(check, "没等到电视确认", 15);
        } finally {
            // Restores normal auth for the other tests, even when an assertion failed.
            Lab.control("auth on");
        }
    }

    @Test public void tvAskingForTlsLeadsToThePairingGuide() throws Exception {
        // The advertised port is the lab's TLS connect port, so choosing this TV leads to the
        // pairing guide.
        Lab.advertise("_adb._tcp.", "客厅电视", Lab.HOST, Integer.parseInt(Lab.secure().getProperty("connect")));
        Check check = search();
        Phone.click(check, "客厅电视");
        Phone.waitFor(check, "打开电视上的配对窗口", 10);
    }

    @Test public void aTapKeepsTheConnectionOpenForThreeMoreMinutes() throws Exception {
        Check check = connected();
        // The link is made at 0 s and tapped at 120 s. It is still open at 240 s, 120 s after the
        // tap. A further 61 s, reaching 181 s after the tap, must end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        check.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertNotNull(Phone.texts(check.page).toString(), check.current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Phone.waitFor(check, "这次连接已结束", 1);
    }

    @Test public void networkCheckLabelsTheGlobalAddress() throws Exception {
        Check check = connected();
        Phone.click(check, "同意，检查电视网络");
        Phone.waitFor(check, "家里已经能连上电视", 10);
        assertTrue(Phone.texts(check.page).contains("电视 IPv6 · 已找到地址，外出连接还需验证"));
    }

    @Test public void installsOpensAndReadsTheTrialApp() throws Exception {
        Check check = connected();
        Phone.click(check, "跳过检查");
        Phone.click(check, "继续测试");
        Phone.click(check, "同意安装并打开测试助手");
        Phone.waitFor(check, "电视已安装测试助手", 30);
        assertEquals("started", check.trial.install);
        String run = UUID.randomUUID().toString();
        // Sets the status the lab TV reports to the trial app's format, "JALVIREX1-waiting-skip"
        // plus a fresh run id. This lets the read be matched to this run through marker.
        Lab.control("status JALVIREX1-waiting-skip " + run);
        Phone.click(check, "读取结果，继续测试");
        Phone.waitFor(check, "先只关电视的 Wi-Fi", 10);
        // Reading the result also records the lab's current boot count as the baseline and arms
        // the recovery.
        assertEquals(Lab.boots(), check.recovery.baseBoot);
        assertEquals(run, check.recovery.marker);
        assertTrue(check.recovery.armed);
    }

    @Test public void rechecksSeeTheWifiLossAndTheReboot() throws Exception {
        Check check = connected();
        Phone.click(check, "跳过检查");
        Phone.click(check, "继续测试");
        Phone.click(check, "跳过安装，只测复连");
        Phone.waitFor(check, "先只关电视的 Wi-Fi", 10);
        Lab.control("wifi off");
        Phone.click(check, "已关闭，检查是否断开");
        Phone.waitFor(check, "现在打开电视 Wi-Fi", 10);
        // Turning the TV's Wi-Fi off must register as a lost connection.
        assertEquals("lost", check.recovery.loss);
        Lab.control("wifi on");
        Phone.click(check, "电视已联网，试着连回");
        Phone.waitFor(check, "电视 Wi-Fi · 直接连回", 10);
        Phone.click(check, "下一项，息屏唤醒");
        Phone.click(check, "跳过这一项");
        // Read before the reboot, so the new baseline can be checked as exactly one more boot.
        int boots = Lab.boots();
        Lab.control("reboot");
        Phone.click(check, "已用菜单重启，复测");
        Phone.waitFor(check, "电视重启 · 直接连回", 10);
        assertEquals(boots + 1, check.recovery.baseBoot);
        assertEquals("verified", check.trial.restart);
    }
}

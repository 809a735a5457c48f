package com.jalvirex.tvcheck;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** Six-digit pairing against the TV of stubs/tv, then the paired TLS connect. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static void pair(Check check, String code) throws Exception {
        Phone.click(check, "已看到六位码，找电视");
        Phone.waitFor(check, "无线配对设备", 10);
        Phone.click(check, "无线配对设备");
        for (int i = 0; i < check.page.getChildCount(); i++)
            if (check.page.getChildAt(i) instanceof EditText) ((EditText) check.page.getChildAt(i)).setText(code);
        Phone.click(check, "确认配对");
    }

    @Test public void pairsWithTheShownCodeThenConnectsOverTls() throws Exception {
        Phone.wifi();
        // The TV opens its code window; secure.properties holds what it shows and advertises.
        Lab.control("pair");
        Properties tv = Lab.secure();
        String guid = tv.getProperty("guid"), code = tv.getProperty("code");
        Lab.advertise("_adb-tls-pairing._tcp.", guid, Lab.HOST, Integer.parseInt(tv.getProperty("pairing")));
        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "电视显示六位码");
        pair(check, String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        Phone.waitFor(check, "这次未能配对", 15);
        Phone.click(check, "重新找配对窗口");
        pair(check, code);
        Phone.waitFor(check, "配对完成，正在找连接入口", 15);
        // Announced only now, so the app finds the connect service by its own search (findPaired).
        Lab.advertise("_adb-tls-connect._tcp.", guid, Lab.HOST, Integer.parseInt(tv.getProperty("connect")));
        Phone.waitFor(check, "无线连接成功", 15);
    }
}

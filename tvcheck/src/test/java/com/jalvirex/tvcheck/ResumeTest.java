package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    /** Seals a wireless run at recheck step 3 with phone boot count 7, then opens a new Check with the given count. */
    private static Check reopen(int phoneBoots) throws Exception {
        AndroidKeyStore.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The boot count at sealing is 7; reopening with 7 resumes the run, and reopening with 8
        // ends it.
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, 7);
        Check check = Robolectric.buildActivity(Check.class).setup().get();
        check.selected = new Finder.Choice("192.168.77.2", "", 5555, 4, false);
        check.firstNetwork = Phone.wifi();
        check.pairedId = "tv-guid";
        check.trial.restart = "verified";
        check.recovery = new Recovery();
        check.recovery.step = Recovery.APP;
        check.recovery.loss = "lost";
        check.recovery.baseBoot = 12;
        // ready shows the page with the agree button, which is pressed on the next line.
        check.ready();
        Phone.click(check, "同意暂存，准备退出");
        assertTrue(Phone.texts(check.page).contains("现在从最近任务划掉本应用"));
        // Set before the second buildActivity, so the new Check reads the changed count as it
        // starts.
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, phoneBoots);
        check = Robolectric.buildActivity(Check.class).setup().get();
        assertTrue(Phone.texts(check.page).contains("继续上次的复测？"));
        return check;
    }

    @Test public void reopenedCheckRestoresTheRunAndReconnects() throws Exception {
        Check check = reopen(7);
        // No looper idle after the click: only what connect shows before the TV answers is checked.
        Phone.find(check.page, "确认，试着连回电视").performClick();
        // host, port and pairedId must match what reopen set before sealing, showing they came
        // back from storage.
        assertEquals("192.168.77.2:5555 tv-guid", check.selected.host + ":" + check.selected.port + " " + check.pairedId);
        assertEquals("verified", check.trial.restart);
        Recovery recovery = check.recovery;
        // launch reads warm and basePort equals the chosen port 5555; reopen sets neither
        // directly.
        assertEquals(Recovery.APP + " lost warm 12 5555", recovery.step + " " + recovery.loss + " " + recovery.launch
                + " " + recovery.baseBoot + " " + recovery.basePort);
        assertTrue(Phone.texts(check.page).contains("请看电视上的提示"));
        // Leaving drops the reconnect, so it can't be remembered into a later test's search.
        check.stop();
    }

    @Test public void anotherPhoneBootEndsTheResume() throws Exception {
        Check check = reopen(8);
        Phone.click(check, "确认，试着连回电视");
        // Because of the extra phone boot, the same button ends the run instead of reconnecting.
        assertTrue(Phone.texts(check.page).contains("这次复测已中断"));
    }
}

/*
 * Checks that a recovery state saved at the BOOT step is offered, by the next Check, as a report
 * to send, and that deleting it removes the offer for good.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    @Test public void interruptedRunOffersReportWithLostStepThenDeletes() {
        Check run = Robolectric.setupActivity(Check.class);
        run.recovery = new Recovery();
        run.recovery.step = Recovery.BOOT;
        // The checkpoint has to outlive this activity, because the second Check at 306 finds the
        // interrupted run only through what was saved here.
        run.checkpoint();

        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "上次检测中断，核对并反馈");
        Intent view = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String prefix = Check.SITE + "#report/";
        assertTrue(view.getDataString(), view.getDataString().startsWith(prefix));
        // The limit -1 keeps trailing empty fields, so the expected count of 43 includes them.
        String[] parts = view.getDataString().substring(prefix.length()).split("/", -1);
        assertEquals(43, parts.length);
        // Two middle fields read lost and the fields on either side read skip.
        assertEquals("skip", parts[28]);
        assertEquals("lost", parts[29]);
        assertEquals("lost", parts[30]);
        assertEquals("skip", parts[31]);

        Phone.click(check, "删除上次检测记录");
        assertNull(Phone.find(check.page, "上次检测中断"));
        assertNotNull(Phone.find(check.page, "选择电视或盒子品牌"));
        // A third, fresh Check proves that the record is gone from storage and not just hidden on
        // this page.
        assertNull(Phone.find(Robolectric.setupActivity(Check.class).page, "上次检测中断"));
    }
}

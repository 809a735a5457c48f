package com.jalvirex.tvtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static int boot(Trial trial) {
        return trial.getPackageManager().getComponentEnabledSetting(new ComponentName(trial, Trial.Boot.class));
    }

    @Test public void bootOnlyRunWaitsThenStopClearsIt() throws Exception {
        Trial trial = Robolectric.setupActivity(Trial.class);
        View root = trial.findViewById(android.R.id.content);
        find(root, "只测下次开机，不上传").performClick();
        for (int i = 0; i < 100 && boot(trial) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) Thread.sleep(20);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, boot(trial));
        assertEquals("waiting", Trial.boot(trial));
        assertEquals("skip", Trial.result(trial));
        assertTrue(find(root, "正在准备") != null);

        find(root, "停止测试，清除记录").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot(trial));
        assertEquals("off", Trial.boot(trial));
        assertTrue(find(root, "测试已停止") != null);
    }
}

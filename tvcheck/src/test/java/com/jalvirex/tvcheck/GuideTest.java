/*
 * Walks the brand guide: counts the rows between its intro label and the more-brands entry, opens
 * one brand's steps, goes back to the longer list, then reports a missing brand and checks the
 * link that is opened.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test public void brandGuideLeadsToStepsAndReport() {
        Check check = Robolectric.setupActivity(Check.class);
        Phone.click(check, "选择电视或盒子品牌");
        List<String> shown = Phone.texts(check.page);
        // The row count is the gap between two indexes minus one. For example, the label at 3 and
        // the entry at 10 leave 6 rows between them.
        int rows = shown.indexOf("更多品牌和机顶盒") - shown.indexOf("看看遥控器或电视下边框上的标志。") - 1;
        assertEquals(6, rows);
        Phone.click(check, "TCL");
        assertTrue(Phone.texts(check.page).contains("已打开，帮我找电视"));
        // find matches by prefix, so "1   " and "3   " pick out numbered step lines whatever
        // follows them.
        assertTrue(Phone.find(check.page, "1   ") != null && Phone.find(check.page, "3   ") != null);
        check.onBackPressed();
        Phone.click(check, "更多品牌和机顶盒");
        shown = Phone.texts(check.page);
        assertEquals(10, shown.indexOf("没有我的品牌") - shown.indexOf("看看遥控器或电视下边框上的标志。") - 1);
        Phone.click(check, "没有我的品牌");
        Phone.click(check, "反馈这一步");
        Intent view = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The report path for a missing brand starts with menu/missing/skip; the rest of the path
        // is not checked.
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://tv.example/#report/menu/missing/skip/"));
    }
}

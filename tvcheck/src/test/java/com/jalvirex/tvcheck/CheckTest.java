/*
 * Opens Check in Robolectric and asserts that its first page shows four given texts, each compared
 * with the whole text of a view; only the first assertion prints the full page list when it fails.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    @Test public void opensOnHomePage() {
        Check check = Robolectric.setupActivity(Check.class);
        List<String> shown = Phone.texts(check.page);
        assertTrue(shown.toString(), shown.contains("先拿起电视遥控器"));
        assertTrue(shown.contains("选择电视或盒子品牌"));
        assertTrue(shown.contains("已打开调试，直接找电视"));
        assertTrue(shown.contains("电视显示六位码"));
    }
}

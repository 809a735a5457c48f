/*
 * Start command for the phone app: runs Check, its launcher activity, in Robolectric and prints
 * the texts of the screen it opens.
 */
package com.jalvirex.tvcheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckStart {
    @Test public void start() {
        stubs.keystore.AndroidKeyStore.install();
        for (String line : Phone.texts(Robolectric.setupActivity(Check.class).page)) System.out.println(line);
    }
}

/*
 * Start command for the TV app: runs Trial, its start activity, in Robolectric and prints the
 * texts of the screen it opens.
 */
package com.jalvirex.tvtrial;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialStart {
    static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    @Test public void start() {
        print(Robolectric.setupActivity(Trial.class).findViewById(android.R.id.content));
    }
}

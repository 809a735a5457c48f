/*
 * Answers an ordered broadcast, only after the activity has been opened, with result data
 * combining boot state, upload result and run id.
 */
package com.jalvirex.tvtrial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class Status extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (Trial.state(c).getBoolean("opened", false))
            setResultData("JALVIREX1-" + Trial.boot(c) + "-" + Trial.result(c) + " "
                    + Trial.state(c).getString("run", ""));
    } }

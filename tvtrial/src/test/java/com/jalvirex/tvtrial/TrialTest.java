/*
 * Tests the TV-side trial app under Robolectric: the Trial activity's two run choices, the
 * Trial.Boot component they enable, the Trial.Post job and the STATUS broadcast. Helpers find
 * views by text prefix, read Boot's enabled state, set up a Wi-Fi network with a chosen address,
 * run the pending job by hand and send the ordered broadcast. A choice is carried out on another
 * thread and the job reports later. So choose() and post() poll with short sleeps instead of
 * asserting at once.
 */
package com.jalvirex.tvtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import com.sun.net.httpserver.HttpsServer;
import stubs.trial.TrialServer;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * Searches depth-first in child order and returns the first TextView whose text starts with
     * the prefix, or null. Callers that click the result therefore need that text on screen.
     */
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
        // Gives Trial.Boot's enabled setting. Before any change this is the default state, not
        // ENABLED.
        return trial.getPackageManager().getComponentEnabledSetting(new ComponentName(trial, Trial.Boot.class));
    }

    @Test public void bootOnlyRunWaitsThenStopClearsIt() throws Exception {
        Trial trial = Robolectric.setupActivity(Trial.class);
        View root = trial.findViewById(android.R.id.content);
        choose(trial, "只测下次开机，不上传");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, boot(trial));
        assertEquals("waiting", Trial.boot(trial));
        assertEquals("skip", Trial.result(trial));
        assertTrue(find(root, "正在准备") != null);

        find(root, "停止测试，清除记录").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot(trial));
        assertEquals("off", Trial.boot(trial));
        assertTrue(find(root, "测试已停止") != null);
    }

    // Picks a run on the screen and waits until its thread has enabled Boot.
    static void choose(Trial trial, String text) throws Exception {
        find(trial.findViewById(android.R.id.content), text).performClick();
        // Polls at most 100 times at 20 ms, about 2 s, and returns quietly on timeout, leaving the
        // following asserts to fail.
        for (int i = 0; i < 100 && boot(trial) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) Thread.sleep(20);
    }

    // The active Wi-Fi network, its link holding the given address.
    static void wifi(String address) throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 64));
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setLinkProperties(network, link);
        // Each call adds a new network and makes it the active one, so the newest address is the
        // one exposed as active.
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(network));
    }

    // Runs the scheduled job as the system would and returns the result it records.
    static String post(Trial trial) throws Exception {
        // Takes the first pending job and checks that it targets Trial.Post before running it.
        JobInfo job = trial.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(Trial.Post.class.getName(), job.getService().getClassName());
        // The constructor is looked up by this exact parameter list, so it must exist in the
        // Android version the tests run on. Only the job id and extras are real; the rest are
        // null, zero or false.
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class,
                Network.class).newInstance(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        // onStartJob returning true means the work goes on after the call returns, which is why
        // the result is polled.
        assertTrue(Robolectric.buildService(Trial.Post.class).create().get().onStartJob(params));
        // Runs up to 750 rounds of 20 ms, about 15 s, idling the main looper each round so
        // callbacks posted there can run.
        for (int i = 0; i < 750 && "pending".equals(Trial.result(trial)); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        return Trial.result(trial);
    }

    @Test public void consentPostsTheAddressAndReadsItBack() throws Exception {
        HttpsServer server = TrialServer.start();
        try {
            // 2409:8a00::1 is a global address, so the post to the stub HTTPS server records "ok".
            wifi("2409:8a00::1");
            Trial trial = Robolectric.setupActivity(Trial.class);
            choose(trial, "同意测试开机和加密登记");
            assertEquals("ok", post(trial));
            choose(trial, "同意测试开机和加密登记");
            // With only link-local fe80::1 on Wi-Fi, the second consented run's post records
            // "none".
            wifi("fe80::1");
            assertEquals("none", post(trial));
        } finally { server.stop(0); }
    }

    @Test public void bootMarksSeenDisablesBootAndSchedulesPostWithConsent() throws Exception {
        Trial trial = Robolectric.setupActivity(Trial.class);
        choose(trial, "只测下次开机，不上传");
        // A boot after a skip run marks it seen and disables Boot, but schedules no job.
        trial.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("seen", Trial.boot(trial));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot(trial));
        assertTrue(trial.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        choose(trial, "同意测试开机和加密登记");
        // After a consented run, the same boot leaves the result pending and schedules the post
        // with a minimum delay of 20000 ms, which is 20 s.
        trial.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("seen", Trial.boot(trial));
        assertEquals("pending", Trial.result(trial));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot(trial));
        assertEquals(20000, trial.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getMinLatencyMillis());
    }

    static String status() {
        String[] data = new String[1];
        // This is an ordered broadcast whose final receiver copies the result data. It starts with
        // RESULT_OK and null data, so null comes back when nothing answered.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.jalvirex.tvtrial.STATUS"), null,
                new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { data[0] = getResultData(); } },
                null, Activity.RESULT_OK, null, null);
        // Idling the main looper delivers the broadcast before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return data[0];
    }

    @Test public void statusAnswersOnceTheActivityWasOpened() throws Exception {
        // Before the activity has opened, nothing answers the status broadcast.
        assertNull(status());
        Trial trial = Robolectric.setupActivity(Trial.class);
        choose(trial, "只测下次开机，不上传");
        // The answer holds the format tag, the boot and result states, then the run id kept in the
        // state store.
        assertEquals("JALVIREX1-waiting-skip " + Trial.state(trial).getString("run", ""), status());
    }

    @Test public void expiredRunOnlyDisablesBootAndReservedAddressesAreSkipped() throws Exception {
        Trial trial = Robolectric.setupActivity(Trial.class);
        choose(trial, "只测下次开机，不上传");
        // Moving the stored start time back 86,400,000 ms, a full day, makes the run expired. A
        // boot then keeps it expired and only disables Boot.
        Trial.state(trial).edit().putLong("time", System.currentTimeMillis() - 86_400_000L).commit();
        assertEquals("expired", Trial.boot(trial));
        trial.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("expired", Trial.boot(trial));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, boot(trial));
        // Addresses in 2001:db8::/32 and 2002::/16 leave no address to report, even though the
        // link carries them.
        wifi("2001:db8::1");
        assertNull(Trial.address(trial));
        wifi("2002:c000:204::1");
        assertNull(Trial.address(trial));
    }
}

/*
 * Helpers that walk Check's view tree by text, press what they find, drive Robolectric's main
 * looper until results show, and register a connected Wi-Fi network with the shadow
 * ConnectivityManager.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: read and press what Check shows, wait for its worker threads, give the phone a home Wi-Fi. */
final class Phone {
    /**
     * Collects texts in pre-order, a view before its children, so a list index follows layout
     * order; GuideTest subtracts indexes on this basis. Buttons count too, being TextViews.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Returns the first view in the same pre-order whose text starts with the given text, or null
     * when no view matches.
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

    /** Presses the button or label whose text starts with text. */
    static void click(Check check, String text) {
        View view = find(check.page, text);
        // fail throws, so a missing view never reaches performClick.
        if (view == null) fail("no " + text + " in " + texts(check.page));
        view.performClick();
        // Runs the tasks posted to the main looper, so the page already shows the click's result;
        // work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real and in clock time, until a text starting with text shows. */
    static void waitFor(Check check, String text, int seconds) throws InterruptedException {
        // Each round sleeps 20 ms of real time, giving worker threads time to run, and advances
        // the paused looper clock by 20 ms, so delayed posts fire. With seconds = 10, the loop
        // gives up after about 10 s of real time.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (find(check.page, text) != null) return;
        }
        fail("no " + text + " in " + texts(check.page));
    }

    /** Makes a Wi-Fi network with link address 192.168.77.1/24 and a gateway that is not the TV the active network. */
    static Network wifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.77.1"), 24));
        // A route with a null prefix is the default route, here through 192.168.77.254.
        link.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddress.getByName("192.168.77.254"), "wlan0"));
        // The network is first registered as connected, then marked as default and active, so code
        // asking for the active network sees this Wi-Fi.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
        shadowOf(cm).setLinkProperties(network, link);
        shadowOf(cm).setDefaultNetworkActive(true);
        // Reads back the NetworkInfo added at 586 for this network.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(network));
        return network;
    }
}

package com.jalvirex.tvcheck;

import static org.junit.Assert.fail;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Test helpers for the TV of stubs/tv (started by `stubs/tv/lab up`): its address, ports and state
 * from lab.properties, its control lines, and DNS-SD adverts delivered through Robolectric's NSD.
 */
final class Lab {
    static final Properties lab = new Properties();
    static {
        try (FileInputStream in = new FileInputStream(System.getenv().getOrDefault("TVLAB", "/tmp/tvlab") + "/lab.properties")) {
            lab.load(in);
        } catch (Exception missing) {
            throw new IllegalStateException("the TV lab is not up: run stubs/tv/lab up", missing);
        }
    }
    static final String HOST = lab.getProperty("host"), IPV6 = lab.getProperty("ipv6"), STATE = lab.getProperty("state");
    static final int PORT = Integer.parseInt(lab.getProperty("port")), USB = Integer.parseInt(lab.getProperty("usb"));

    /** A number the TV keeps in a file of its state directory, such as boot_count; 0 when missing. */
    static int number(String file) throws Exception {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(Paths.get(STATE, file)), StandardCharsets.US_ASCII).trim());
        } catch (java.nio.file.NoSuchFileException | NumberFormatException none) {
            return 0;
        }
    }

    static int boots() throws Exception {
        return number("boot_count");
    }

    /** What the TV's secure.c advertises: guid and connect port, and while a code shows, pairing port and code. */
    static Properties secure() throws Exception {
        Properties secure = new Properties();
        try (FileInputStream in = new FileInputStream(STATE + "/secure.properties")) {
            secure.load(in);
        }
        return secure;
    }

    /** Sends one control line (reboot, wifi off, status …) and waits until the TV has carried it out. */
    static void control(String line) throws Exception {
        int done = number("control.done");
        try (FileOutputStream out = new FileOutputStream(lab.getProperty("control"))) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        for (long end = System.currentTimeMillis() + 10_000; number("control.done") <= done; Thread.sleep(20))
            if (System.currentTimeMillis() > end) fail("the TV did not carry out " + line);
    }

    /**
     * Makes every discovery of type (as the app passes it, e.g. "_adb._tcp.") report the service
     * name, and every resolve of it answer host and port, for the rest of the test. Robolectric's
     * NSD shadow only records listeners, so a task on the main looper answers them.
     */
    static void advertise(String type, String name, String host, int port) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo(), resolved = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        resolved.setServiceName(name);
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        Set<Object> told = Collections.newSetFromMap(new IdentityHashMap<>());
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                List<NsdManager.DiscoveryListener> browsing = nsd.getDiscoveryListeners(type);
                if (browsing != null) for (NsdManager.DiscoveryListener listener : browsing)
                    if (told.add(listener)) listener.onServiceFound(found);
                List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(found);
                if (resolving != null) for (NsdManager.ResolveListener listener : resolving)
                    if (told.add(listener)) listener.onServiceResolved(resolved);
                main.postDelayed(this, 50);
            }
        });
    }
}

/*
 * Runs a one-day, user-started check that the device delivers a boot-completed broadcast, with an
 * optional encrypted address exchange. The activity writes the run into the "trial" preferences
 * and enables the Boot receiver. Boot marks the boot seen, disables itself and may schedule the
 * Post job. Post reads a global IPv6 address, encrypts it, posts it and reads it back to compare.
 * The components share state only through the preference keys time, boot, post, upload and run,
 * and a generation counter stops stale job threads from writing results.
 */
package com.jalvirex.tvtrial;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public final class Trial extends Activity {
    /**
     * JOB is the single job id that both schedule and clear use, so a new schedule replaces a
     * pending one; DAY is the validity window in milliseconds.
     */
    private static final int JOB = 702; private static final long DAY = 86400000L;
    private final Handler handler = new Handler(Looper.getMainLooper()); private TextView status;
    /**
     * Reposts itself every 1300 ms while resumed; onPause removes it.
     */
    final Runnable tick = new Runnable() { @Override public void run() { refresh(); handler.postDelayed(this, 1300); } };
    static SharedPreferences state(Context c) { return c.getSharedPreferences("trial", 0); }
    /**
     * A clock set back gives a negative t and counts as invalid; with no stored time, t is the
     * whole current epoch and is invalid too. Example: stored 1000, now 86401000 gives t == DAY,
     * so the run has ended.
     */
    static boolean valid(Context c) { long t = System.currentTimeMillis() - state(c).getLong("time", 0); return t >= 0 && t < DAY; }
    /**
     * Expiry is derived on read: the stored value stays "waiting" and is reported as "expired".
     */
    static String boot(Context c) { String s = state(c).getString("boot", "off"); return "waiting".equals(s) && !valid(c) ? "expired" : s; }
    static String result(Context c) { return state(c).getString("post", "skip"); }
    /**
     * Synchronized so the enabling thread and the Boot receiver cannot interleave component
     * changes; disabling always proceeds, enabling only while a run is waiting and unexpired.
     */
    static synchronized void listen(Context c, boolean on) {
        if (on && !"waiting".equals(boot(c))) return;
        PackageManager p = c.getPackageManager(); ComponentName r = new ComponentName(c, Boot.class);
        // On API 30 and later, enabling passes SYNCHRONOUS so the receiver state is applied before
        // this returns.
        p.setComponentEnabledSetting(r, on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP | (on && Build.VERSION.SDK_INT >= 30 ? PackageManager.SYNCHRONOUS : 0));
    }
    private Button choice(LinearLayout l, String text, View.OnClickListener click) { Button b = new Button(this); b.setText(text); b.setTextSize(18); b.setOnClickListener(click); l.addView(b); return b; }
    private TextView line(LinearLayout l, String text, int size, int color) { TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, 10, 0, 12); l.addView(t); return t; }
    @Override public void onCreate(Bundle b) { super.onCreate(b);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        // Padding is 28 dp in pixels; at density 2.0 that is 56 px on the sides and bottom and 112
        // px on top.
        int p = Math.round(28 * getResources().getDisplayMetrics().density); l.setPadding(p, p * 2, p, p); l.setBackgroundColor(0xFF103D2A); l.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(l); setContentView(scroll); line(l, "晨光工作室   /   电视安装成功", 25, 0xFFFFFFFF);
        status = line(l, "", 18, 0xFFC4F4CE); line(l, "只测下一次开机，24 小时内有效。不会控制电视、录屏或开机弹窗。可在手机查看结果。", 17, 0xFFEEF7EF);
        line(l, "可选加密登记测试：现在及下次开机各检查一次。有可用 IPv6 时才把加密地址发往香港，读回后删除。服务端会接触连接来源地址。", 16, 0xFFEEF7EF);
        Button go = choice(l, "先返回电视", v -> finish());
        choice(l, "只测下次开机，不上传", v -> enable(false));
        choice(l, "同意测试开机和加密登记", v -> enable(true));
        choice(l, "停止测试，清除记录", v -> { clear(); status.setText("测试已停止"); });
        choice(l, "卸载测试助手", v -> { clear(); try { startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()))); } catch (Exception e) { status.setText("请在电视设置的应用管理里卸载"); } });
        // Marking "opened" is what lets Status answer its broadcast.
        go.requestFocus(); state(this).edit().putBoolean("opened", true).apply(); }
    /**
     * Uses commit so the wipe is finished before enable writes the new run; also cancels the job
     * and disables Boot.
     */
    private void clear() { state(this).edit().clear().commit(); getSystemService(JobScheduler.class).cancel(JOB); listen(this, false); }
    /**
     * Every run starts from a cleared state with a fresh run id and start time.
     */
    private void enable(boolean post) { clear();
        state(this).edit().putBoolean("opened", true).putString("run", UUID.randomUUID().toString()).putBoolean("upload", post)
                .putLong("time", System.currentTimeMillis()).putString("boot", "waiting").putString("post", post ? "pending" : "skip").commit();
        // Enabling runs off the main thread because it may block; a refusal marks the boot test
        // "blocked".
        new Thread(() -> { try { listen(this, true); } catch (Exception e) { state(this).edit().putString("boot", "blocked").apply(); } }).start();
        // Checks once right away: no usable address gives "none", otherwise the job runs within
        // ten seconds.
        if (post) try { if (address(this) == null) state(this).edit().putString("post", "none").apply(); else schedule(this, false); } catch (Exception e) { state(this).edit().putString("post", "failed").apply(); }
        refresh(); }
    /**
     * Only says the device is ready to restart after 1.5 s on API 30 and later or 15 s before,
     * giving the receiver change time to take effect; any result other than ok, none or pending
     * shows as a failed registration.
     */
    private void refresh() { String b = boot(this), r = result(this); boolean due = System.currentTimeMillis() - state(this).getLong("time", 0) > (Build.VERSION.SDK_INT >= 30 ? 1500 : 15000); String text = "waiting".equals(b) ? (due ? "已准备好，请用遥控器重启电视" : "正在准备，请稍等再重启") : "seen".equals(b) ? "已收到开机通知" : "expired".equals(b) ? "测试已到期" : "blocked".equals(b) ? "电视未允许开机测试" : "请用遥控器选择测试内容"; if (!"skip".equals(r)) text += "  ·  " + ("ok".equals(r) ? "加密登记成功" : "none".equals(r) ? "没有可用的 IPv6" : "pending".equals(r) ? "等待网络" : "登记未通过"); status.setText(text); }
    /**
     * onResume runs tick at once, so the status is current before the first delay.
     */
    @Override protected void onResume() { super.onResume(); tick.run(); } @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
    /**
     * After a boot the job waits at least 20 s with a 90 s deadline; from the activity it has a 10
     * s deadline. A rejected or failed schedule records "failed".
     */
    static void schedule(Context c, boolean boot) { JobInfo job = new JobInfo.Builder(JOB, new ComponentName(c, Post.class)).setMinimumLatency(boot ? 20000 : 0).setOverrideDeadline(boot ? 90000 : 10000).build(); try { if (c.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS) return; } catch (RuntimeException ignored) {} state(c).edit().putString("post", "failed").apply(); }
    // First global IPv6 address of a non-VPN Wi-Fi or Ethernet network; skips flagged addresses, 6to4, 6bone, 2001::/23 and documentation prefixes.
    static byte[] address(Context c) { ConnectivityManager m = c.getSystemService(ConnectivityManager.class); Network n = m.getActiveNetwork(); if (n == null) return null; NetworkCapabilities k = m.getNetworkCapabilities(n); if (k == null || k.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || (!k.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !k.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return null; LinkProperties l = m.getLinkProperties(n); if (l == null) return null; for (LinkAddress a : l.getLinkAddresses()) { byte[] b = a.getAddress().getAddress(); if (b.length != 16 || (a.getFlags() & 0xE1) != 0 || (b[0] & 0xE0) != 0x20) continue; int top = (b[0] & 0xFF) * 256 + (b[1] & 0xFF), block = (b[2] & 0xFF) * 256 + (b[3] & 0xFF); if (top == 0x2002 || top == 0x3FFE || (top == 0x2001 && (block < 0x200 || block == 0xDB8)) || (top == 0x3FFF && block < 0x1000)) continue; return b; } return null; }
    /**
     * Other actions are ignored; an expired or inactive run only disables the receiver. Otherwise
     * it commits "seen" and resets "post" from the consent flag before disabling itself and
     * scheduling the delayed job.
     */
    public static final class Boot extends BroadcastReceiver { @Override public void onReceive(Context c, Intent i) { if (!Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) return; if (!"waiting".equals(boot(c))) { listen(c, false); return; } boolean up = state(c).getBoolean("upload", false); state(c).edit().putString("boot", "seen").putString("post", up ? "pending" : "skip").commit(); listen(c, false); if (up) schedule(c, true); } }
    public static final class Post extends JobService {
        /**
         * Bumped on every start and stop, so a thread can tell whether its run is still current.
         */
        private volatile int generation;
        /**
         * A run stays allowed only while it is current, inside the day, consented and still
         * pending, so clearing, expiry or a stop cancels its effect.
         */
        private boolean allowed(int run) { return run == generation && valid(this) && state(this).getBoolean("upload", false) && "pending".equals(result(this)); }
        /**
         * Work moves to a thread and returns true; any exception leaves "failed". The result is
         * written on the main looper, and a superseded run neither writes nor calls jobFinished.
         */
        @Override public boolean onStartJob(JobParameters params) { int run = ++generation; if (!allowed(run)) return false; new Thread(() -> { String r = "failed"; try { byte[] ip = address(this); if (ip == null) r = "none"; else if (allowed(run) && test(ip, run)) r = "ok"; } catch (Exception ignored) {} String result = r; new Handler(Looper.getMainLooper()).post(() -> { if (run != generation) return; if (allowed(run)) state(this).edit().putString("post", result).commit(); jobFinished(params, false); }); }).start(); return true; }
        /**
         * Invalidates the running thread's result and asks for no reschedule.
         */
        @Override public boolean onStopJob(JobParameters params) { generation++; return false; }
        /**
         * Body is 32-byte challenge, 12-byte nonce, then 40 bytes of ciphertext (16-byte address
         * plus 8-byte time, plus a 16-byte tag), 84 in all, with the challenge as additional data.
         * The key is wiped and never sent. Success requires the second exchange to return exactly
         * bytes 32 to 84, compared in constant time.
         */
        private boolean test(byte[] ip, int run) throws Exception { SecureRandom r = new SecureRandom(); byte[] key = new byte[32], nonce = new byte[12], challenge = new byte[32]; r.nextBytes(key); r.nextBytes(nonce); r.nextBytes(challenge); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce)); c.updateAAD(challenge); byte[] plain = ByteBuffer.allocate(24).put(ip).putLong(System.currentTimeMillis()).array(); byte[] body = ByteBuffer.allocate(84).put(challenge).put(nonce).put(c.doFinal(plain)).array(); Arrays.fill(key, (byte) 0); if (!allowed(run)) return false; exchange(body, 0); return MessageDigest.isEqual(exchange(challenge, 52), Arrays.copyOfRange(body, 32, 84)); }
        /**
         * A want of 0 expects status 204 and returns an empty array; otherwise status 200 and
         * exactly want bytes, as readFully throws on a shorter body. Redirects and caching are
         * off, timeouts are 6.5 s, and the connection is always closed.
         */
        private byte[] exchange(byte[] body, int want) throws Exception { HttpsURLConnection c = (HttpsURLConnection) new URL("https://tv.example/api/trial").openConnection(); try { c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(6500); c.setReadTimeout(6500); c.setDoOutput(true); c.setRequestMethod("POST"); c.setFixedLengthStreamingMode(body.length); c.setRequestProperty("Content-Type", "application/octet-stream"); try (OutputStream o = c.getOutputStream()) { o.write(body); } if (c.getResponseCode() != (want == 0 ? 204 : 200)) throw new IOException(); byte[] answer = new byte[want]; if (want > 0) try (DataInputStream in = new DataInputStream(c.getInputStream())) { in.readFully(answer); } return answer; } finally { c.disconnect(); } }
    }
}

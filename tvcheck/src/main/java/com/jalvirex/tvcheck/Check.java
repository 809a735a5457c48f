/*
 * Runs a three-step wizard that helps someone switch on debugging on a home TV, reach the TV over
 * the same Wi-Fi or a USB cable, and connect to it. After a wireless connection it can walk
 * through a series of rechecks, and the results go into a report page. Every screen is built in
 * code: header() clears the single vertical page and draws the brand row, the step bars and the
 * question, and helpers such as body, note, primary, row and link add views below it. Slow work
 * runs on the worker pool and posts back through the ui handler; each task captures generation and
 * drops its result if stop() has bumped the counter since. Fields such as selected, firstNetwork,
 * recovery, trial and ipv6 carry state from the first connection through the rechecks, home()
 * resets them, and checkpoint() saves progress to the "progress" preferences so a broken-off run
 * can still be reported for a day.
 */
package com.jalvirex.tvcheck;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Check extends Activity {
    /**
     * Base for every page opened by open(); callers pass only the part after it, such as a
     * "#report/..." fragment or "#otg".
     */
    static final String SITE = "https://tv.example/";
    /**
     * Fully opaque ARGB colours shared by card backgrounds, button fills and text.
     */
    static final int WHITE = 0xFF_FF_FF_FF, INK = 0xFF_16_24_1D, MUTED = 0xFF_45_61_53,
            LINE = 0xFF_DF_E8_E0, GREEN = 0xFF_10_3D_2A, LEAF = 0xFF_17_60_40,
            MINT = 0xFF_EA_F3_EC, PAPER = 0xFF_F7_F8_F4;
    /**
     * Private broadcast action for the USB permission PendingIntent built in usb(); onCreate
     * registers the receiver for this action only, and the intent is limited to this package.
     */
    static final String USB = "com.jalvirex.tvcheck.USB";
    /**
     * Request code shared by the camera permission request and the ReadTV activity; both callbacks
     * ignore any other code.
     */
    static final int READ_TV = 17;

    /**
     * Worker tasks post here to update views, because views may only be touched on the main
     * thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The cached pool makes threads as needed, so discovery-free tasks such as connecting, IPv6
     * checks and installs can overlap; onDestroy calls shutdownNow on it.
     */
    final ExecutorService worker = Executors.newCachedThreadPool();
    LinearLayout page;
    ScrollView scroll;
    ConnectivityManager cm;
    UsbManager manager;
    /**
     * Brand guide entries read from assets; loadGuides leaves an empty array on any failure, and
     * brands() then shows no rows.
     */
    JSONArray guides;
    /**
     * The guide entry the user picked, or null; brandId() turns null into an empty report field.
     */
    JSONObject brand;
    /**
     * Set by every header() call; onBackPressed runs it, and a null value lets the system back
     * action close the activity.
     */
    Runnable back;
    // Bumped by stop() so that callbacks from older attempts are ignored.
    volatile int generation;
    /**
     * Non-null only while a discovery is running; scan and findPaired clear it when results
     * arrive, and onStop uses it to tell that a search is in flight.
     */
    Finder finder;
    /**
     * The open connection that later screens (ask, switchMode, install, measure) pick up without
     * reconnecting; stop() clears it and closes the old one.
     */
    volatile LocalTV current;
    // The idle close of the latest connection; every tap or key posts it again.
    Runnable idle;
    /**
     * Wi-Fi network of the first wireless connection; every recheck requires wifi() to still equal
     * it, and routerHelp may replace it.
     */
    Network firstNetwork;
    /**
     * The device first reached wirelessly; rechecks reconnect to its host and port, and
     * afterReconnect replaces it with the newly found choice.
     */
    Finder.Choice selected;
    /**
     * Null until beginRecovery; ready(), showOutcome() and networkIssue() fall back to the plain
     * end screens while it is null.
     */
    Recovery recovery;
    Retest trial = new Retest();
    /**
     * ipv6 stays "skip" until the IPv6 check runs, and every screen uses that value to hide the
     * IPv6 note; usbHint is the address read over USB and is passed to the next discovery.
     */
    String ipv6 = "skip", usbHint;
    /**
     * The USB device waiting for a permission answer; the receiver consumes it once, and stop()
     * drops it so a late answer is ignored.
     */
    UsbDevice pending;
    /**
     * Network recorded when the camera is launched; onActivityResult compares it with the current
     * Wi-Fi and clears it.
     */
    Network readingOn;
    /**
     * The key pair from a successful six-digit pairing; connect refuses a TLS choice unless its
     * service equals pairedId.
     */
    KeyPair pairedKey;
    String pairedId = "";
    /**
     * viaUSB marks a wired start that switched to wireless; asked means the IPv6 question was
     * answered; manual means the user reopened debugging during a recheck; authorized means some
     * connection succeeded; rechecking routes connect results into the recheck flow; wantPair
     * keeps only devices with a pairing port.
     */
    boolean viaUSB, asked, manual, authorized, rechecking, wantPair;

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel; for example 16
     * dp at density 2.75 gives 44 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a rounded background; a stroke colour of 0 means no border, any other value draws a 1
     * dp border in that colour.
     */
    GradientDrawable card(int color, int radius, int stroke) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(color);
        item.setCornerRadius(dp(radius));
        if (stroke != 0) item.setStroke(dp(1), stroke);
        return item;
    }

    <T extends View> T add(T view, int topDp) {
        // Appends a full-width view under the current page content with the given top margin and
        // returns it so the caller can keep styling it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        page.addView(view, params);
        return view;
    }

    /**
     * Text of 20 sp or more is bold, so the 27 sp titles and the 20 sp question in ask() stand out
     * from body text.
     */
    TextView text(String value, int sp, int color, int topDp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(4), 1);
        if (sp >= 20) view.setTypeface(Typeface.DEFAULT_BOLD);
        return add(view, topDp);
    }

    void body(String value) {
        text(value, 17, MUTED, 12);
    }

    void note(String value) {
        TextView view = text(value, 16, GREEN, 17);
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        view.setBackground(card(MINT, 14, 0));
    }

    /**
     * Style 0 is the filled primary button, style 1 a white bordered row, style 2 a smaller
     * paper-coloured link; for example style 1 gives 18 sp bold green text, a 56 dp minimum height
     * and a 12 dp top margin.
     */
    Button action(String title, int style, Runnable click) {
        Button button = new Button(this);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setText(title);
        button.setTextSize(style == 2 ? 16 : 18);
        button.setAllCaps(false);
        button.setTextColor(style == 0 ? WHITE : GREEN);
        button.setMinHeight(dp(style == 2 ? 48 : 56));
        button.setPadding(dp(15), dp(12), dp(15), dp(12));
        if (style != 2) button.setTypeface(Typeface.DEFAULT_BOLD);
        int fill = style == 0 ? GREEN : style == 1 ? WHITE : PAPER;
        GradientDrawable drawable = card(fill, 14, style == 1 ? LINE : 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x32_93_C6_A5), drawable, null));
        // The click runs only while the button is still shown, so a click that arrives after
        // header() has rebuilt the page does not fire an old screen's action.
        button.setOnClickListener(view -> {
            if (button.isShown()) click.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(style == 0 ? 26 : style == 1 ? 12 : 6);
        page.addView(button, params);
        return button;
    }

    void primary(String title, Runnable click) {
        action(title, 0, click);
    }

    void row(String title, Runnable click) {
        Button button = action(title, 1, click);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // getIdentifier returns 0 when no "arrow" drawable exists, which leaves the row without an
        // end icon.
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                getResources().getIdentifier("arrow", "drawable", getPackageName()), 0);
    }

    void link(String title, Runnable click) {
        action(title, 2, click);
    }

    /**
     * Every screen starts here: it records where back goes, wipes the page and redraws the brand
     * row and progress. number must be 1 to 3 because it indexes names, whose slot 0 is unused.
     */
    void header(int number, String question, Runnable previous) {
        back = previous;
        page.removeAllViews();
        LinearLayout brand = add(new LinearLayout(this), 0);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = new TextView(this);
        logo.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier("brand", "drawable", getPackageName()), 0, 0, 0);
        logo.setCompoundDrawablePadding(dp(8));
        logo.setGravity(Gravity.CENTER_VERTICAL);
        logo.setText("示例科技");
        logo.setTextColor(GREEN);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        logo.setTextSize(18);
        brand.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The on-screen back label appears only when a previous action exists; it runs the same
        // Runnable that onBackPressed uses.
        if (previous != null) {
            TextView button = new TextView(this);
            button.setText("‹ 返回");
            button.setGravity(Gravity.CENTER);
            button.setTextColor(LEAF);
            button.setTextSize(16);
            button.setMinHeight(dp(48));
            button.setMinWidth(dp(64));
            button.setOnClickListener(view -> previous.run());
            brand.addView(button);
        }
        LinearLayout steps = add(new LinearLayout(this), 24);
        // Fills as many bars as the step number; for example number 2 draws two LEAF bars and one
        // LINE bar.
        for (int index = 1; index <= 3; index++) {
            View bar = new View(this);
            bar.setBackground(card(index <= number ? LEAF : LINE, 4, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(5), 1);
            if (index > 1) params.leftMargin = dp(6);
            steps.addView(bar, params);
        }
        String[] names = {"", "准备电视", "连接手机", "确认结果"};
        text("第 " + number + " 步，共 3 步     /     " + names[number], 14, LEAF, 12).setTypeface(Typeface.DEFAULT_BOLD);
        TextView title = text(question, 27, INK, 18);
        title.setAccessibilityHeading(true);
        // Scrolls to the top now and again after the next layout pass, because the freshly added
        // views change the content height after this call.
        scroll.scrollTo(0, 0);
        // page was made focusable in touch mode in onCreate, so it can take focus away from views
        // of the previous screen.
        page.requestFocus();
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    void picture() {
        ImageView image = add(new ImageView(this), 16);
        image.setImageResource(getResources().getIdentifier("living", "drawable", getPackageName()));
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(160));
        image.setBackground(card(MINT, 18, 0));
    }

    /**
     * Opens SITE plus the given fragment in a browser; with no app to handle the intent it shows a
     * toast instead.
     */
    void open(String location) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + location)));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "请用浏览器打开 tv.example", Toast.LENGTH_LONG).show();
        }
    }

    String brandId() {
        return brand == null ? "" : brand.optString("id");
    }

    /**
     * Builds the report fragment as source/reason/ipv6/brand followed by the trial and recovery
     * parts; for example feedback("menu", "missing") with no brand gives
     * "#report/menu/missing/skip/" plus that suffix.
     */
    void feedback(String source, String reason) {
        open("#report/" + source + "/" + reason + "/" + ipv6 + "/" + brandId() + reportSuffix());
    }

    /**
     * Reads the whole asset into memory before parsing, so any failure, whether a missing file, a
     * read error or bad JSON, ends with an empty list.
     */
    void loadGuides() {
        try (InputStream input = getAssets().open("guides.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            guides = new JSONArray(output.toString("UTF-8"));
        } catch (Exception missing) {
            guides = new JSONArray();
        }
    }

    /**
     * The receiver is registered before any screen can request USB permission. API 33 and later
     * need an explicit export flag, and the receiver is kept unexported.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        manager = getSystemService(UsbManager.class);
        cm = getSystemService(ConnectivityManager.class);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter(USB), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(USB));
        }
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // From API 35 the window draws behind system bars, so the scroll view pads itself by the
        // bar and cutout insets.
        if (Build.VERSION.SDK_INT >= 35) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(14), dp(22), dp(30));
        scroll.addView(page);
        setContentView(scroll);
        page.setFocusableInTouchMode(true);
        loadGuides();
        // home() runs first so all state is reset; a pending resume then replaces its screen.
        home();
        if (Resume.pending(this)) resumePage();
    }

    /**
     * Each screen decides where back goes; only screens with a null back, such as the first page,
     * let the activity close.
     */
    @Override
    public void onBackPressed() {
        if (back == null) {
            super.onBackPressed();
        } else {
            back.run();
        }
    }

    /**
     * Bumping generation makes every callback captured before this call return early. The old
     * connection is closed on its own thread so the main thread does not wait on it.
     */
    void stop() {
        generation++;
        pending = null;
        if (finder != null) {
            finder.close();
            finder = null;
        }
        LocalTV old = current;
        current = null;
        if (old != null) {
            new Thread(old::close).start();
        }
    }

    /**
     * Leaving the app during a recheck search counts as a missed reconnection; during a normal
     * search the search is stopped and a paused page shown. Connections already in progress are
     * left alone.
     */
    @Override
    protected void onStop() {
        if (finder != null && rechecking) {
            retryMiss();
        } else if (finder != null) {
            stop();
            header(2, "查找已暂停", this::home);
            primary("重新找电视", this::scan);
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        if (idle == null) return;
        ui.removeCallbacks(idle);
        ui.postDelayed(idle, 180_000);
    }

    /**
     * Stops all work, unregisters the receiver registered in onCreate and interrupts pool threads.
     */
    @Override
    protected void onDestroy() {
        stop();
        unregisterReceiver(receiver);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Clears every piece of state from an earlier run, including pairing data and trial results,
     * before drawing the first step.
     */
    void home() {
        stop();
        brand = null;
        viaUSB = asked = manual = authorized = false;
        wantPair = rechecking = false;
        ipv6 = "skip";
        usbHint = null;
        selected = null;
        firstNetwork = null;
        recovery = null;
        pairedId = "";
        pairedKey = null;
        trial = new Retest();
        header(1, "先拿起电视遥控器", null);
        picture();
        body("打开电视，让手机和电视连上家里的同一个 Wi-Fi。");
        note("平时用机顶盒选节目？请拿盒子的遥控器，按盒子的品牌设置。");
        primary("选择电视或盒子品牌", () -> brands(false));
        link("已打开调试，直接找电视", this::scan);
        link("电视显示六位码", this::pairingGuide);
        draftLink();
        text("仅在家人同意后测试自家设备。安装测试助手需要另行确认。", 14, MUTED, 16);
    }

    /**
     * The first page shows the six common guide entries in a fixed order; the second shows entries
     * 6 to 15. With more set, start is 6 and end 16, so index minus start walks moreSource from 0
     * to 9.
     */
    void brands(boolean more) {
        header(1, "选你家的电视品牌", more ? () -> brands(false) : this::home);
        body("看看遥控器或电视下边框上的标志。");
        int[] common = {0, 1, 4, 5, 3, 2};
        int[] moreSource = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        int start = more ? common.length : 0;
        int end = more ? 16 : common.length;
        for (int index = start; index < end; index++) {
            // For example more false and index 2 picks common[2], guide entry 4; an index past the
            // end of guides gives null and the row is skipped.
            JSONObject item = guides.optJSONObject(more ? moreSource[index - start] : common[index]);
            if (item != null) {
                // The chosen entry is captured per row, and guide() gets more so its back action
                // returns to the same list.
                row(item.optString("name"), () -> {
                    brand = item;
                    guide(more);
                });
            }
        }
        if (!more) {
            link("更多品牌和机顶盒", () -> brands(true));
        } else {
            link("没有我的品牌", () -> menuFail("missing"));
        }
    }

    /**
     * Lists the guide's steps numbered from 1 in order.
     */
    void guide(boolean more) {
        header(1, brand.optString("name"), () -> brands(more));
        body("用实体遥控器操作电视，找调试开关。");
        JSONArray lines = brand.optJSONArray("steps");
        for (int index = 0; index < lines.length(); index++) {
            text((index + 1) + "   " + lines.optString(index), 17, INK, 16);
        }
        text("看到工厂菜单或密码框，请退出。", 15, MUTED, 14);
        primary("已打开，帮我找电视", this::scan);
        link("只看到 USB 调试", this::usbMenu);
        link("有配对码或找不到开关", this::other);
    }

    void other() {
        header(1, "电视上看到了什么？", this::home);
        row("有六位配对码", this::pairingGuide);
        row("只有地址，没有配对码", () -> menuFail("nocode"));
        row("调试开关找不到", () -> menuFail("missing"));
    }

    /**
     * reason selects the title and hint and is passed through to the feedback report.
     */
    void menuFail(String reason) {
        header(1, "missing".equals(reason) ? "先不用继续翻菜单"
                : "这里需要电视提供配对入口", this::other);
        body("missing".equals(reason)
                ? "可以问品牌客服，这台电视是否支持家庭网络调试。请不要更改维修设置。"
                : "看看无线调试页面有没有「使用配对码配对」。");
        primary("反馈这一步", () -> feedback("menu", reason));
        link("重新选择品牌", this::home);
    }

    /**
     * Only an active Wi-Fi network that does not also carry a VPN counts; anything else gives
     * null. Callers compare the returned object with stored networks to notice a switch.
     */
    Network wifi() {
        Network active = cm.getActiveNetwork();
        if (active == null) return null;
        NetworkCapabilities state = cm.getNetworkCapabilities(active);
        return state != null && state.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !state.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? active : null;
    }

    /**
     * Starts every wireless search. After a USB switch the cable must be removed first, so a
     * wireless success cannot come over the wire.
     */
    void scan() {
        stop();
        if (viaUSB && connectedUSB() != null) {
            header(2, "先拔掉数据线", this::home);
            body("拔线后才能确认无线连接真的可用。");
            primary("已拔线，重新找电视", this::scan);
            return;
        }
        Network source = wifi();
        if (source == null) {
            header(2, "请连上家里的 Wi-Fi", this::home);
            body("手机需要和电视在同一个家庭网络。请检查 Wi-Fi 和 VPN 设置，连好后回来重试。");
            primary("再找一次", this::scan);
            link("打开手机网络设置", () -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
            link("反馈网络问题", () -> feedback(mode(), "network"));
            return;
        }
        header(2, "正在找家里的电视", this::cancel);
        add(new ProgressBar(this), 28);
        body("正在通过家里的 Wi-Fi 询问电视，请让电视保持亮屏。");
        link("取消查找", this::cancel);
        // run is captured after stop() has bumped generation, so only this search's callback
        // passes the check below.
        int run = generation;
        finder = new Finder(this, source);
        finder.start(usbHint, found -> {
            // A result from a search that was stopped or replaced is dropped.
            if (run != generation) return;
            finder = null;
            // If Wi-Fi changed during the search, the found addresses may belong to another
            // network, so they are discarded.
            if (!source.equals(wifi())) {
                changed();
                return;
            }
            if (wantPair) {
                // In pairing mode only devices advertising a pairing port are kept; an empty list
                // then gets its own pairing-specific page.
                found.removeIf(choice -> choice.pairingPort == 0);
                if (found.isEmpty()) {
                    header(2, "没找到正在配对的电视", this::pairingGuide);
                    body("请让电视保持在六位码窗口，同一 Wi-Fi 下再试。");
                    primary("再找一次", this::scan);
                    link("反馈找不到配对服务", () -> feedback("code", "tls"));
                    return;
                }
            }
            if (found.isEmpty()) {
                notFound();
                return;
            }
            header(2, viaUSB ? "请选择刚才接线的电视" : "哪台是你家的电视？", this::cancel);
            body("点选后，请留意电视上的授权提示。只有电视确认后才能检测。");
            note("只选自己信任的设备。传统调试不加密，请在家人同意后使用。");
            int number = 0;
            for (Finder.Choice choice : found) {
                // An empty label is replaced by a fallback: the wired TV if viaUSB and the host
                // equals usbHint, then a pairing device for TLS, then a TV candidate for priority
                // 4, otherwise a casting device.
                String label = choice.label.isEmpty()
                        ? viaUSB && choice.host.equals(usbHint) ? "刚刚用线连接的电视"
                        : choice.tls ? "无线配对设备"
                        : choice.priority == 4 ? "电视候选设备" : "投屏设备" : choice.label;
                // Numbers are added only when there are several choices, for example the second of
                // three gets "· 设备 2".
                if (found.size() > 1) label += "   ·   设备 " + (++number);
                row(label, () -> {
                    // TLS choices need a pairing code first; all others connect straight away.
                    if (choice.tls) {
                        pairInput(source, choice);
                    } else {
                        connect(null, source, choice);
                    }
                });
            }
            link("不是这些设备，再找一次", this::scan);
            link("没有我的电视", this::notFound);
        });
    }

    /**
     * The report source prefers otg over code over wifi; a wired start stays "otg" even after
     * pairing.
     */
    String mode() {
        return viaUSB ? "otg" : pairedKey != null ? "code" : "wifi";
    }

    /**
     * Cancelling during a recheck records a miss, after a USB switch it ends as an unconfirmed
     * switch, otherwise it returns to the start.
     */
    void cancel() {
        stop();
        if (rechecking) {
            retryMiss();
        } else if (viaUSB) {
            end("otg", "switched", "尚未确认无线连接", "请拔掉数据线后复测。");
        } else {
            home();
        }
    }

    /**
     * Wired users don't get the pairing or cable links, since they already came from the cable
     * path.
     */
    void notFound() {
        header(2, "暂时没找到电视", this::home);
        body("请确认电视亮着，调试已打开，手机和电视都连着家里的 Wi-Fi。不要用访客网络。");
        note("有些电视开了调试也不会回应查找。可以让手机扫一扫电视的网络设置，不用抄数字。");
        primary("检查好了，再找一次", this::scan);
        row("扫一扫电视的网络设置", () -> aim(null));
        if (!viaUSB) link("电视显示六位码", this::encrypted);
        if (!viaUSB) link("还是找不到，查看接线条件", this::cable);
        link("反馈没找到电视", () -> feedback(mode(), "network"));
    }

    void usbMenu() {
        header(2, "先试试无线连接", this::home);
        body("有些电视只写着「USB 调试」，打开后也可以用家里的 Wi-Fi 找到。");
        primary("已打开，帮我找电视", this::scan);
        link("已经试过，扫一扫电视", () -> aim(null));
        link("已试过无线，查看接线条件", this::cable);
    }

    /**
     * During a recheck a network change counts against the phone, not the TV, through
     * networkIssue.
     */
    void changed() {
        if (rechecking) {
            networkIssue();
            return;
        }
        header(2, "手机的网络变了", this::home);
        body("请重新连上电视所在的家庭 Wi-Fi，再查找一次。");
        primary("重新找电视", this::scan);
    }

    /**
     * note is an optional warning shown in a separate colour, for example after a failed read or a
     * refused permission.
     */
    void aim(String note) {
        header(2, "打开电视的网络设置", this::notFound);
        body("用电视遥控器打开「设置 → 网络」，选正在用的网络，查看详情。");
        note("找到「IP 地址」或「IPv4」那一行。让框里只留下那行数字和小点，不用抄写。");
        if (note != null) text(note, 16, 0xFF_92_43_11, 16);
        text("点下方按钮才会使用相机。只在手机上识别，不保存或上传画面。", 15, MUTED, 16);
        primary("打开相机扫一扫", () -> {
            // The network is recorded before the camera starts so the read address can later be
            // tied to it.
            readingOn = wifi();
            if (readingOn == null) {
                changed();
            } else if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, READ_TV);
            } else {
                startReader();
            }
        });
        link("返回无线查找", this::scan);
        if (!viaUSB) link("找不到这行，查看接线条件", this::cable);
    }

    /**
     * Checks the network again because the permission dialog may have run long enough for Wi-Fi to
     * change.
     */
    void startReader() {
        if (readingOn == null || !readingOn.equals(wifi())) {
            changed();
        } else {
            startActivityForResult(new Intent(this, ReadTV.class), READ_TV);
        }
    }

    /**
     * Any answer other than granted returns to the aim page with a hint that the camera was not
     * used.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != READ_TV) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startReader();
        } else {
            aim("没有使用相机。仍可返回无线查找。");
        }
    }

    /**
     * readingOn is taken and cleared first, so a later result cannot reuse it.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != READ_TV) return;
        Network network = readingOn;
        readingOn = null;
        if (result == ReadTV.UNCLEAR) {
            aim("没能看清。请正对电视，避开反光，再试一次。");
        } else if (result == ReadTV.UNAVAILABLE) {
            aim("相机暂时不可用。请关闭其他使用相机的应用，或返回无线查找。");
        } else if (result != RESULT_OK || data == null) {
            aim(null);
        } else if (network == null || !network.equals(wifi())) {
            changed();
        } else {
            String address = data.getStringExtra("picked");
            // The address read from the screen must pass Finder.local for the current network
            // before it is offered.
            if (!Finder.local(cm, network, address)) {
                aim("读到的内容不符合当前家庭网络。请检查 Wi-Fi，再对准电视的地址，避开网关那一行。");
                return;
            }
            header(2, "读到了电视上的地址", () -> aim(null));
            body("如果刚才对准的是自家电视，请点下方按钮，再看电视有没有弹出授权提示。");
            note("请只在可信的家庭网络测试。连接成功之前不会检查电视的网络情况。");
            // The read address becomes a non-TLS choice with port 5555, priority 4 and an empty
            // label, so it is connected like a found legacy device.
            primary("连接这台电视", () -> connect(null, network,
                    new Finder.Choice(address, "", 5555, 4, false)));
            link("重新扫一扫", () -> aim(null));
        }
    }

    /**
     * Encrypted failures lead to the pairing guide.
     */
    void encrypted() {
        pairingGuide();
    }

    /**
     * Starts the cable path fresh: any search or connection is stopped and the USB-related state
     * is cleared.
     */
    void cable() {
        stop();
        viaUSB = asked = false;
        ipv6 = "skip";
        usbHint = null;
        header(2, "先确认能不能接线", this::notFound);
        body("手机需要支持 OTG。请在电视说明书里找到可用于 USB 调试的设备口。");
        note("普通插 U 盘的口通常不能用。请勿用双头 USB-A 线连接。");
        primary("有调试设备口，怎么接？", this::plug);
        link("没有合适的接口，反馈一下", () -> feedback("menu", "usbOnly"));
    }

    void plug() {
        header(2, "用能传文件的线连接", this::cable);
        body("在手机设置里打开 OTG（如果有）。把手机接到电视的调试设备口。");
        note("只能充电的线不行。接好后保持电视联网，打开 USB 调试。");
        primary("已接好，检查设备", this::usb);
        link("查看接线图", () -> open("#otg"));
    }

    /**
     * Returns the first attached device for which LocalTV.adbInterface finds an interface, or
     * null; scan uses it to detect a cable that is still plugged in.
     */
    UsbDevice connectedUSB() {
        if (manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (LocalTV.adbInterface(device) != null) return device;
        }
        return null;
    }

    /**
     * Requires USB host support and exactly one matching device; zero matches and two or more
     * matches both lead to the same failure page.
     */
    void usb() {
        if (manager == null
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            usbFail("nohost", "这台手机不支持 OTG", "可以换一台能连接外部设备的安卓手机。");
            return;
        }
        List<UsbDevice> matches = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (LocalTV.adbInterface(device) != null) matches.add(device);
        }
        if (matches.size() != 1) {
            usbFail("nocable", "还没认出电视",
                    "请只连接一台电视。检查手机 OTG 开关、数据线和电视调试口。");
            return;
        }
        UsbDevice device = matches.get(0);
        header(2, "确认连接的是自家电视", this::plug);
        String name = device.getProductName();
        body(name == null ? "请检查数据线的另一端。" : "当前 USB 设备 · " + name);
        note("先允许手机使用 USB，再到电视上核对本次指纹。此时不会打开无线调试。");
        primary("确认，申请本次授权", () -> {
            // With permission already granted the connection starts at once, without a broadcast
            // round trip.
            if (manager.hasPermission(device)) {
                connect(device, null, null);
                return;
            }
            pending = device;
            header(2, "请允许手机访问 USB", this::cancel);
            body("留意手机上的系统提示。");
            link("取消", this::cancel);
            try {
                // The request code is a fresh generation value, which also invalidates earlier
                // callbacks; FLAG_CANCEL_CURRENT replaces any older intent, and the
                // package-limited immutable intent reaches only this receiver.
                manager.requestPermission(device, PendingIntent.getBroadcast(this,
                        ++generation, new Intent(USB).setPackage(getPackageName()),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (RuntimeException unavailable) {
                pending = null;
                usbFail("denied", "未获得手机权限", "请重新连接，并留意手机上的授权提示。");
            }
        });
    }

    void usbFail(String reason, String title, String hint) {
        header(2, title, this::plug);
        body(hint);
        primary("再检查一次", this::usb);
        link("反馈这一步", () -> feedback("otg", reason));
    }

    /**
     * Handles only this app's action and only while a device is pending; clearing pending first
     * means a repeated broadcast does nothing. Permission is read from UsbManager rather than from
     * the intent.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (!USB.equals(data.getAction()) || pending == null) return;
            UsbDevice device = pending;
            pending = null;
            if (manager == null || !manager.hasPermission(device)) {
                usbFail("denied", "手机没有允许连接", "请在手机弹窗中确认 USB 访问权限。");
            } else {
                connect(device, null, null);
            }
        }
    };

    /**
     * Connects either over USB (device set, network and choice null) or over Wi-Fi (device null).
     * The Wi-Fi case requires the expected network to still be the current Wi-Fi and the host to
     * pass Finder.local, otherwise the network-changed page is shown.
     */
    void connect(UsbDevice device, Network expected, Finder.Choice choice) {
        stop();
        // For USB the && stops at device == null, so the null network and choice are never
        // touched.
        boolean trusted = device == null && (expected.equals(wifi())
                && Finder.local(cm, expected, choice.host));
        if (device == null && !trusted) {
            changed();
            return;
        }
        // A recheck connection is drawn as step 3, a first connection as step 2.
        header(rechecking ? 3 : 2, device == null && choice.tls
                        ? "正在验证配对连接" : "请看电视上的提示", this::cancel);
        body(device == null && choice.tls ? "手机正在使用刚才的配对资料。"
                : "如果电视弹出授权，请核对两边指纹。只允许本次可能导致重启后再次确认。");
        TextView status = text("正在连接…", 17, GREEN, 20);
        status.setBackground(card(MINT, 14, 0));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(15), dp(15), dp(15), dp(15));
        link("取消连接", this::cancel);
        // Captured after stop() so only this attempt's callbacks pass the generation checks.
        int run = generation;
        LocalTV attempt = current = new LocalTV();
        worker.execute(() -> {
            // Progress text from the worker is shown only while this attempt is still the current
            // generation.
            Consumer<String> message = detail -> ui.post(() -> {
                if (run == generation) status.setText(detail);
            });
            try {
                if (device != null) {
                    attempt.setupUSB(manager, device, message);
                } else if (choice.tls) {
                    // A TLS connect needs the key from a pairing with the same service; otherwise
                    // the IOException leads to the "paired but not connected" page.
                    if (pairedKey == null || !pairedId.equals(choice.service))
                        throw new IOException();
                    attempt.connectPaired(expected, choice.host, choice.port, pairedKey);
                } else {
                    attempt.connect(expected, choice.host, choice.port, message);
                }
                ui.post(() -> {
                    // If the screen moved on, nothing else holds this connection, so it is closed
                    // here.
                    if (run != generation) {
                        attempt.close();
                        return;
                    }
                    // A Wi-Fi switch during connecting throws the result away, because the
                    // connection may no longer be the one on the home network.
                    if (device == null && !expected.equals(wifi())) {
                        stop();
                        changed();
                        return;
                    }
                    // Only non-TLS wireless choices are handed to Finder.remember.
                    if (device == null && !choice.tls) {
                        Finder.remember(expected, choice);
                    }
                    // Rechecks skip the first-connection flow and go to afterReconnect, which
                    // keeps the same generation.
                    if (rechecking) {
                        afterReconnect(attempt, choice, run);
                        return;
                    }
                    if (device == null) {
                        selected = choice;
                        firstNetwork = expected;
                    }
                    authorized = true;
                    // The IPv6 question is asked only once per run; after a USB-to-Wi-Fi switch
                    // the answer is reused.
                    if (asked) {
                        afterQuestion(device != null);
                    } else {
                        ask(device != null);
                    }
                    // Closes an idle connection after 180,000 ms (3 minutes) without a tap or key,
                    // which onUserInteraction counts again from, but only if no stop() happened
                    // and this attempt is still current.
                    ui.postDelayed(idle = () -> {
                        if (run == generation && current == attempt) {
                            stop();
                            header(2, "这次连接已结束", this::home);
                            body("为保护家人，长时间没有操作时会主动断开。");
                            primary("重新连接", device == null ? this::scan : this::usb);
                        }
                    }, 180_000);
                });
            } catch (Exception failure) {
                attempt.close();
                ui.post(() -> {
                    if (run != generation) return;
                    current = null;
                    if (rechecking) {
                        retryMiss();
                    } else if (device == null && choice.tls) {
                        header(2, "已配对，连接还没完成", this::home);
                        body("请保持电视联网，再试一次。");
                        primary("重新查找连接入口", () -> findPaired(false));
                        link("反馈连接问题", () -> feedback("code", "network"));
                    } else if (failure instanceof LocalTV.Insecure) {
                        end(device == null ? mode() : "otg", "insecure", "请先关闭电视调试",
                                "电视没有要求确认身份。为了保护家人，检测已停止，请咨询厂商。");
                    } else if (device != null) {
                        usbFail("denied", "电视还没确认授权", "看一下电视上有没有弹出确认框。");
                    } else if (failure instanceof LocalTV.TLS) {
                        encrypted();
                    } else if (failure instanceof LocalTV.Unconfirmed
                            || failure instanceof SocketTimeoutException) {
                        header(2, "没等到电视确认", this::notFound);
                        body("请检查电视上的授权提示。若没有出现提示，可以换一种连接方式。");
                        primary("重新找电视", this::scan);
                        row("扫一扫电视的网络设置", () -> aim(null));
                        if (!viaUSB) link("已试过无线，查看接线条件", this::cable);
                        link("反馈授权问题", () -> feedback(mode(), "denied"));
                    } else {
                        notFound();
                    }
                });
            }
        });
    }

    /**
     * Offers the optional IPv6 check; both back and skip finish without it, and skip still
     * continues to afterQuestion.
     */
    void ask(boolean wired) {
        Runnable skip = () -> {
            asked = true;
            afterQuestion(wired);
        };
        header(wired ? 2 : 3, wired ? "电视已允许有线连接" : "无线连接成功",
                () -> end(wired ? "usb" : mode(), wired ? "usbok" : "ok", "已跳过检查", "可以结束测试，也可以反馈本次连接情况。"));
        text("愿意顺便检查电视网络吗？", 20, GREEN, 24);
        body("看看电视有没有 IPv6，帮助判断以后能否从外面帮家人调电视。");
        note("首次连接和每次复连都会在手机上检查。这里只判断地址类型，不上传地址。反馈由你决定。");
        primary("同意，检查电视网络", () -> {
            asked = true;
            header(wired ? 2 : 3, "正在检查电视网络", this::cancel);
            add(new ProgressBar(this), 22);
            link("取消", this::cancel);
            int run = generation;
            // Uses the connection made by connect rather than opening a new one.
            LocalTV attempt = current;
            worker.execute(() -> {
                String reply;
                try {
                    // Any failure is recorded as "unknown" so the flow goes on.
                    reply = attempt.checkV6();
                } catch (Exception failure) {
                    reply = "unknown";
                }
                String result = reply;
                ui.post(() -> {
                    if (run != generation) return;
                    ipv6 = result;
                    afterQuestion(wired);
                });
            });
        });
        link("跳过检查", skip);
    }

    /**
     * A wireless connection moves on to the extra tests; a wired one first asks whether to switch
     * the TV to wireless debugging.
     */
    void afterQuestion(boolean wired) {
        if (!wired) {
            offerMore();
            return;
        }
        Runnable skip = () -> end("usb", "usbok", "有线连接已验证", "未切换无线调试。");
        header(2, "要让电视支持无线连接吗？", skip);
        if (!"skip".equals(ipv6)) note("电视 IPv6 · " + V6.label(ipv6));
        body("确认后，手机会请求打开无线调试，临时记住电视在家里网络中的位置，方便拔线后再试。");
        note("只在可信家庭网络使用。传统调试不加密，可能持续开启。测试后请关闭调试，不要开放公网端口。");
        primary("同意，打开无线调试", this::switchMode);
        link("不切换，结束检测", skip);
    }

    /**
     * Sets viaUSB before anything else, so later searches demand an unplugged cable and reports
     * use "otg".
     */
    void switchMode() {
        viaUSB = true;
        header(2, "请先不要拔线", this::cancel);
        body("正在请电视打开无线调试…");
        int run = generation;
        LocalTV attempt = current;
        worker.execute(() -> {
            String address = null;
            try {
                // A failed address read leaves the hint null, and the next search then runs
                // without it.
                address = attempt.usbAddress();
            } catch (Exception ignored) {
            }
            // Stops before asking the TV to switch if the user has already left this screen.
            if (run != generation) return;
            boolean done;
            try {
                attempt.enableWiFi();
                done = true;
            } catch (Exception failure) {
                done = false;
            } finally {
                // The USB connection is always closed here, whether or not the switch succeeded,
                // because the next step needs the cable removed.
                attempt.close();
            }
            String hint = address;
            boolean granted = done;
            ui.post(() -> {
                if (run != generation) return;
                current = null;
                // The next search uses this address to mark the TV that was on the cable.
                usbHint = hint;
                String outcome = granted ? "switched" : "switchfail";
                header(2, "现在请拔掉数据线", () -> end("otg", outcome,
                        "还没完成无线复测", "请稍后再试。"));
                body(granted ? "电视已接受请求。拔线后稍等几秒，再让手机自动找电视。"
                        : "电视没有确认切换结果。拔线后试一次无线连接，就能知道是否成功。");
                primary("已拔线，自动复测", this::scan);
                link("反馈这一步", () -> feedback("otg", outcome));
            });
        });
    }

    /**
     * Draws the final summary for the paths without rechecks. An "ok" outcome adds advice to wait
     * with buying, and after a USB switch a failed outcome offers another wireless try.
     */
    void end(String source, String outcome, String title, String message) {
        stop();
        header(3, title, this::home);
        body(message);
        if (!"skip".equals(ipv6)) note("电视 IPv6 · " + V6.label(ipv6));
        if ("ok".equals(outcome)) note("还有复测未完成，建议暂缓购买。");
        if (authorized) {
            text("测试完成后，请在电视关闭调试并撤销本次授权。", 16, MUTED, 18);
        }
        // extra() is empty when no trial step ran, so the line is left out then.
        if (!extra().isEmpty()) body(extra());
        primary("核对并反馈结果", () -> feedback(source, outcome));
        link("完成，不提交", this::finish);
        if (viaUSB && !"ok".equals(outcome)) {
            link("再试一次无线连接", this::scan);
        }
    }

    /**
     * Sets wantPair before searching so only devices with an open pairing window are listed.
     */
    void pairingGuide() {
        header(2, "打开电视上的配对窗口", this::home);
        body("用遥控器选择「无线调试 → 使用配对码配对」。看到六位数字后，保持这个窗口打开。");
        note("手机和电视要在同一个家庭 Wi-Fi。配对码只在本次连接中使用，请不要发给他人。");
        primary("已看到六位码，找电视", () -> {
            wantPair = true;
            scan();
        });
        link("没有配对码，反馈一下", () -> feedback("menu", "nocode"));
        link("回到普通查找", () -> {
            wantPair = false;
            scan();
        });
    }

    /**
     * A choice without a pairing port cannot take a code, so the guide is shown again.
     */
    void pairInput(Network network, Finder.Choice choice) {
        if (choice.pairingPort == 0) {
            pairingGuide();
            return;
        }
        header(2, "输入电视上的六位码", this::pairingGuide);
        body("核对是自家电视。输入后请让配对窗口保持打开。");
        EditText box = add(new EditText(this), 18);
        box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        box.setHint("六位配对码");
        box.setTextSize(24);
        box.setSaveEnabled(false);
        box.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        box.setTextColor(INK);
        box.setHintTextColor(MUTED);
        note("只用于本次测试。重启电视时请保留手机上的检测页面。结束后请在电视的已配对设备里移除 TVCheck。");
        primary("确认配对", () -> {
            // LengthFilter only caps the input at six characters, so shorter or non-digit input is
            // rejected here.
            if (!box.getText().toString().matches("[0-9]{6}")) {
                box.setError("请输入电视显示的六位数字");
                return;
            }
            // The code is copied to bytes and the field emptied at once; the finally block later
            // zeroes the bytes.
            byte[] code = box.getText().toString().getBytes(StandardCharsets.US_ASCII);
            box.setText("");
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(box.getWindowToken(), 0);
            // Checked after entry because typing the code may take long enough for Wi-Fi to
            // change.
            if (!network.equals(wifi()) || !Finder.local(cm, network, choice.host)) {
                changed();
                return;
            }
            stop();
            int run = generation;
            header(2, "正在与电视配对", this::cancel);
            add(new ProgressBar(this), 26);
            LocalTV attempt = current = new LocalTV();
            worker.execute(() -> {
                try {
                    // Each pairing attempt makes a new 2048-bit RSA key pair, kept in pairedKey
                    // only on success.
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    KeyPair keys = generator.generateKeyPair();
                    String service = attempt.pair(network, choice.host, choice.pairingPort, code, keys);
                    ui.post(() -> {
                        if (run != generation) return;
                        current = null;
                        wantPair = false;
                        pairedKey = keys;
                        pairedId = service;
                        trial.pairing = "ok";
                        if (!network.equals(wifi())) {
                            changed();
                        } else if (choice.port > 0 && service.equals(choice.service)) {
                            connect(null, network, choice);
                        } else {
                            findPaired(false);
                        }
                    });
                } catch (Exception | LinkageError failure) {
                    ui.post(() -> {
                        if (run != generation) return;
                        current = null;
                        trial.pairing = "failed";
                        header(2, "这次未能配对", this::pairingGuide);
                        body("配对窗口可能已过期。请在电视上重新打开它，用新的六位码再试。");
                        primary("重新找配对窗口", this::pairingGuide);
                        link("反馈未配对", () -> feedback("code", "tls"));
                    });
                } finally {
                    Arrays.fill(code, (byte) 0);
                    attempt.close();
                }
            });
        });
    }

    /**
     * verify marks a recheck: the page shows step 3, back records a miss, and not finding the TV
     * records a miss instead of offering another search.
     */
    void findPaired(boolean verify) {
        stop();
        Network source = wifi();
        if (source == null) {
            changed();
            return;
        }
        header(verify ? 3 : 2, verify ? "正在寻找原来那台电视"
                : "配对完成，正在找连接入口", verify ? this::retryMiss : this::pairingGuide);
        body("请保持电视联网。手机会查找电视现在使用的连接端口。");
        add(new ProgressBar(this), 24);
        int run = generation;
        finder = new Finder(this, source);
        finder.start(null, found -> {
            if (run != generation) return;
            finder = null;
            if (!source.equals(wifi())) {
                changed();
                return;
            }
            for (Finder.Choice choice : found) {
                // Connects to the first TLS device whose service matches the stored pairing and
                // that has a connect port.
                if (choice.tls && choice.port > 0 && pairedId.equals(choice.service)) {
                    connect(null, source, choice);
                    return;
                }
            }
            if (verify) {
                retryMiss();
            } else {
                header(2, "配对已完成，暂时没连上", this::home);
                body("回到电视的无线调试页面，保持开关打开。无需重新输入六位码。");
                primary("重新查找连接入口", () -> findPaired(false));
                link("反馈连接问题", () -> feedback("code", "network"));
            }
        });
    }

    /**
     * Offers the longer recovery tests after a first wireless success; back and the link both end
     * with the basic result.
     */
    void offerMore() {
        header(3, "家里已经能连上电视", this::basicEnd);
        if (!"skip".equals(ipv6)) note("电视 IPv6 · " + V6.label(ipv6));
        body("下一步可测电视断网、息屏和重启。每次只做一项，可随时结束。");
        body("为防中断，手机暂存分类结果 24 小时内有效，可在首页删除。提交前先由你核对。");
        primary("继续测试", this::more);
        link("只看本次结果", this::basicEnd);
    }

    /**
     * Ends a run without rechecks, always reported as a successful wireless connection.
     */
    void basicEnd() {
        end(mode(), "ok", "无线连接已验证", "本次家庭网络连接成功。尚未验证外出遥控。");
    }

    void more() {
        header(3, "要测电视能否安装应用吗？", this::basicEnd);
        body("手机将安装并打开「示例电视安装测试」，电视画面会切换。它可以卸载，不含遥控、录屏或开机弹窗。");
        note("只在自家电视上操作。开机测试和加密地址登记需要在电视上另行同意。手机会核对开机次数和本次测试标记。");
        primary("同意安装并打开测试助手", this::install);
        row("跳过安装，只测复连", this::baseline);
        link("结束测试", this::basicEnd);
    }

    /**
     * The outcome moves from "failed" to "installed" to "started" as each step succeeds; the trial
     * app is opened only if the user is still on this screen.
     */
    void install() {
        header(3, "请看电视安装提示", this::basicEnd);
        body("如果电视拒绝安装，请保留原来的系统设置。");
        add(new ProgressBar(this), 24);
        int run = generation;
        LocalTV attempt = current;
        worker.execute(() -> {
            String outcome = "failed";
            try {
                attempt.installTrial(this);
                outcome = "installed";
                if (run == generation && attempt.openTrial()) outcome = "started";
            } catch (Exception ignored) {
            }
            String result = outcome;
            ui.post(() -> {
                if (run != generation) return;
                trial.install = result;
                header(3, "failed".equals(result) ? "没有确认安装成功"
                        : "电视已安装测试助手", this::basicEnd);
                if ("failed".equals(result)) {
                    body("可能是厂商限制或连接中断。可以继续测试重启。");
                } else {
                    body("请在电视上打开「示例电视安装测试」。用实体遥控器选择只测开机，或再同意一次加密登记。");
                    note("请等电视显示「已准备好」。没找到可登记的 IPv6 时不会发送。");
                }
                primary("读取结果，继续测试", this::baseline);
                if (!"failed".equals(result)) link("只读取安装结果", () -> measure(false));
                link("跳过，查看本次结果", this::basicEnd);
            });
        });
    }

    void baseline() {
        measure(true);
    }

    /**
     * boots stays -1 unless requested or if the read fails; the trial status is read only when
     * something was installed.
     */
    void measure(boolean needBoot) {
        header(3, "正在读取测试结果", this::basicEnd);
        int run = generation;
        LocalTV attempt = current;
        worker.execute(() -> {
            String status = "";
            int boots = -1;
            if (needBoot) {
                try {
                    boots = attempt.boots();
                } catch (Exception ignored) {
                }
            }
            int remembered = boots;
            try {
                if (!"skip".equals(trial.install) && !"failed".equals(trial.install)) {
                    status = attempt.trialStatus();
                }
            } catch (Exception ignored) {
            }
            String reported = status;
            ui.post(() -> {
                if (run != generation) return;
                trial.status(reported);
                // measure(false) only records the trial status and ends.
                if (!needBoot) {
                    basicEnd();
                } else if ("pending".equals(trial.post)) {
                    header(3, "等待首次登记结果", this::basicEnd);
                    body("稍等几秒，再读取一次。现在继续，会把首次登记记为等待中。");
                    primary("再读一次", this::baseline);
                    link("按当前状态继续", () -> beginRecovery(remembered, reported));
                } else {
                    beginRecovery(remembered, reported);
                }
            });
        });
    }

    /**
     * Sets up the five rechecks from the current state. selected must be set, which holds after a
     * wireless first connection; the trial marker and boot count become the baseline for later
     * comparisons.
     */
    void beginRecovery(int boots, String trialStatus) {
        recovery = new Recovery();
        recovery.marker = Retest.marker(trialStatus);
        // The boot check is armed only when the trial app reported a marker and is waiting for a
        // boot.
        recovery.armed = !recovery.marker.isEmpty() && "waiting".equals(trial.boot);
        recovery.initialPost = trial.post;
        recovery.baseBoot = boots;
        recovery.basePort = selected.port;
        // For TLS devices the network trust question comes first, and the progress is saved before
        // it.
        if (selected.tls) {
            stop();
            checkpoint();
            header(3, "电视上选过「始终允许」吗？", this::showOutcome);
            body("回想打开无线调试时，电视问是否允许在这个 Wi-Fi 上调试。这里问的是网络，和手机指纹授权分开记录。");
            note("按当时的选择填写，不用改设置。只有自己信任的家庭网络才适合长期允许。");
            primary("勾过「始终允许此网络」", () -> trust("always"));
            row("没勾，只点了允许", () -> trust("once"));
            row("没有这个选项", () -> trust("absent"));
            link("记不清了", () -> trust("unknown"));
        } else {
            ready();
        }
    }

    void trust(String value) {
        recovery.trust = value;
        ready();
    }

    /**
     * Joins one sentence per known trial value; unknown or "skip" values add nothing, and callers
     * skip an empty result.
     */
    String extra() {
        StringBuilder text = new StringBuilder();
        switch (trial.pairing) {
            case "ok" -> text.append("六位码已配对。");
            case "failed" -> text.append("六位码未配对。");
        }
        switch (trial.install) {
            case "installed", "started" -> text.append("已安装，未核实打开。");
            case "opened" -> text.append("助手已打开。");
            case "failed" -> text.append("未确认安装。");
        }
        switch (trial.boot) {
            case "waiting" -> text.append("等待开机通知。");
            case "seen" -> text.append("助手收到开机通知。");
            case "blocked" -> text.append("无法启用开机测试。");
            case "expired" -> text.append("开机测试已过期。");
        }
        switch (trial.post) {
            case "ok" -> text.append("加密登记读回成功。");
            case "failed" -> text.append("登记未通过。");
            case "none" -> text.append("助手未发现可登记的 IPv6。");
            case "pending" -> text.append("登记等待网络或系统调度。");
        }
        return text.toString();
    }

    /**
     * True only while a recovery exists and is at the given step.
     */
    boolean at(int step) {
        return recovery != null && recovery.step == step;
    }

    /**
     * Passing needs a recovery, a selected device and the recovery's own rules, with the
     * legacy-port flag true only for a non-TLS choice on port 5555.
     */
    boolean eligible() {
        return recovery != null && selected != null
                && recovery.eligible(trial, ipv6, !selected.tls && selected.port == 5555);
    }

    /**
     * The recovery fragment is added only after beginRecovery, so reports from earlier steps omit
     * it.
     */
    String reportSuffix() {
        return trial.fragment() + (recovery == null ? "" : recovery.fragment(eligible()));
    }

    /**
     * Offers to continue a recheck saved before the app was closed; back and the link both drop
     * the saved data.
     */
    void resumePage() {
        header(3, "继续上次的复测？", this::discard);
        body("请确认手机仍在原来的家庭 Wi-Fi，电视也已经联网。手机只会尝试上次选中的电视。");
        primary("确认，试着连回电视", () -> {
            if (!Resume.restore(this)) {
                // home() resets all state first, and the header after it replaces home's page with
                // the failure message.
                home();
                header(3, "这次复测已中断", this::home);
                body("暂存资料已过期或不可用，没有记为通过。");
                primary("从头开始", this::home);
                draftLink();
            } else {
                again();
            }
        });
        link("清除进度，重新开始", this::discard);
    }

    void discard() {
        Resume.clear(this);
        clearDraft();
        home();
    }

    /**
     * Removes the saved report draft shared by checkpoint and draftLink.
     */
    void clearDraft() {
        getSharedPreferences("progress", MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Saves the current report with outcome "ok", the recovery fragment without eligibility, the
     * time and the step, so draftLink can offer it later. Does nothing before beginRecovery.
     */
    void checkpoint() {
        if (recovery == null) return;
        getSharedPreferences("progress", MODE_PRIVATE).edit()
                .putLong("at", System.currentTimeMillis())
                .putString("data", mode() + "/ok/" + ipv6 + "/" + brandId()
                        + trial.fragment() + recovery.fragment(false))
                .putInt("atStep", recovery.step).apply();
    }

    /**
     * A draft is offered for 86,400,000 ms (24 hours); a negative age, from a clock set back, or
     * an older draft is deleted instead.
     */
    void draftLink() {
        SharedPreferences draft = getSharedPreferences("progress", MODE_PRIVATE);
        long age = System.currentTimeMillis() - draft.getLong("at", 0);
        if (!draft.contains("data") || age < 0 || age >= 86_400_000) {
            clearDraft();
            return;
        }
        link("上次检测中断，核对并反馈", () -> {
            String[] saved = draft.getString("data", "").split("/");
            // The saved path must have exactly 43 parts; the two fields of the current step start
            // at step times 4 plus 21, for example step 2 gives parts 29 and 30, and any "skip"
            // there is reported as "lost".
            int start = draft.getInt("atStep", 0) * 4 + 21;
            if (saved.length != 43 || start < 21 || start + 1 >= saved.length) return;
            if ("skip".equals(saved[start])) saved[start] = "lost";
            if ("skip".equals(saved[start + 1])) saved[start + 1] = "lost";
            open("#report/" + String.join("/", saved));
        });
        link("删除上次检测记录", () -> {
            clearDraft();
            home();
        });
    }

    /**
     * Shows the screen for the current recheck step: 0 Wi-Fi loss, 1 sleep, 2 reboot, 3 reopening
     * the app, 4 router. Step 5 or more goes to the outcome, and each step is saved before it is
     * shown.
     */
    void ready() {
        stop();
        rechecking = false;
        if (recovery == null) {
            basicEnd();
            return;
        }
        Recovery target = recovery;
        if (target.step >= Recovery.N) {
            showOutcome();
            return;
        }
        checkpoint();
        switch (target.step) {
            case Recovery.WIFI -> {
                header(3, "先只关电视的 Wi-Fi", this::showOutcome);
                note("手机保持联网。请用遥控器进电视的网络设置，关闭 Wi-Fi，先别打开。");
                body("手机会检查刚才那条连接是否已经断开。不要忘记网络或重置路由器。");
                primary("已关闭，检查是否断开", this::lossCheck);
                // A wired TV cannot lose Wi-Fi, so the step is recorded as "wired" and skipped.
                row("电视用的是网线", () -> {
                    target.loss = "wired";
                    target.run().record("wired");
                    advance();
                });
                link("跳过这一项", this::advance);
            }
            case Recovery.SLEEP -> {
                header(3, "像平时一样让电视息屏", this::showOutcome);
                body("用遥控器息屏，稍后再唤醒。电视回到主页并联网后，先不要打开调试。");
                note("息屏由你确认。手机会检查是否其实发生了重启。可隔夜再测，需保留本页，开机测试 24 小时内有效。");
                primary("准备好了，开始计时", () -> {
                    // elapsedRealtime keeps counting while the phone sleeps, so the measured time
                    // covers the whole wait.
                    target.start = SystemClock.elapsedRealtime();
                    waitingSleep();
                });
                link("跳过这一项", this::advance);
            }
            case Recovery.BOOT -> {
                header(3, "请用遥控器重启电视", this::showOutcome);
                body("选电视菜单里的「重新启动」，或者正常关机再开。等电视回到主页并联网，先别碰调试开关。");
                note("仅息屏不会算重启。手机会核对电视开机次数。");
                primary("已用菜单重启，复测", () -> boot("restart"));
                row("关机再开，复测", () -> boot("power"));
                // Reopening debugging by hand after a reboot still sets the baseline, then goes
                // through manuallyOpened.
                link("已重启，也手动重开了调试", () -> {
                    trial.cycle = "restart";
                    trial.baseline(recovery.baseBoot, recovery.basePort);
                    manuallyOpened();
                });
                link("跳过这一项", this::advance);
            }
            case Recovery.APP -> {
                header(3, "关掉手机应用再试", this::showOutcome);
                body("点下方按钮后，从最近任务划掉本应用。15 分钟内点图标重开，按提示继续。请别换 Wi-Fi。");
                note("只为这次复测，在手机上加密暂存连接和配对资料。仅能读取一次，15 分钟后失效。不上传这些资料。");
                primary("同意暂存，准备退出", () -> {
                    // If the data cannot be saved the step is recorded as lost and the run jumps
                    // to the outcome.
                    if (!Resume.save(this)) {
                        target.run().record("lost");
                        target.launch = "failed";
                        showOutcome();
                        return;
                    }
                    // Back on this screen closes the task, which is what the step asks for.
                    header(3, "现在从最近任务划掉本应用", this::finishAndRemoveTask);
                    body("再点「电视开通检测」图标，选择继续复测。");
                    primary("回桌面，去最近任务", () -> moveTaskToBack(true));
                    link("取消暂存，查看结果", () -> {
                        Resume.clear(this);
                        showOutcome();
                    });
                });
                link("跳过，查看结果", this::showOutcome);
            }
            case Recovery.ROUTER -> {
                header(3, "方便测路由器重启吗？", this::showOutcome);
                note("会让家里的设备暂时断网。有人在用网或有设备依赖联网时，请跳过。");
                body("只在自家网络、家人都同意时测试。可以等下次正常重启，不用拔电或按重置键。");
                primary("方便，查看怎么测", this::routerHelp);
                row("现在不方便，跳过", this::advance);
            }
            default -> {
            }
        }
        // The app-reopen step has its own skip link, so the common end link is added to all other
        // steps.
        if (!at(Recovery.APP)) link("结束，查看已有结果", this::showOutcome);
    }

    /**
     * Records how the TV was restarted and the baseline boot count and port, then tries to
     * reconnect.
     */
    void boot(String method) {
        trial.cycle = method;
        trial.action = "first";
        trial.baseline(recovery.baseBoot, recovery.basePort);
        again();
    }

    /**
     * Needs at least 10,000 ms between start and the recheck; 21,600,000 ms (6 hours) or more
     * counts as long. For example 5 minutes is short and 7 hours is long.
     */
    void waitingSleep() {
        header(3, "等电视唤醒后再试", this::showOutcome);
        body("请先让电视息屏，再用遥控器唤醒。等电视联网后，点下面的按钮。");
        primary("已息屏并唤醒，复测", () -> {
            long asleep = SystemClock.elapsedRealtime() - recovery.start;
            if (asleep < 10_000) {
                Toast.makeText(this, "请至少等 10 秒再试", Toast.LENGTH_SHORT).show();
                return;
            }
            recovery.nap = asleep >= 21_600_000 ? "long" : "short";
            again();
        });
        link("没有息屏，跳过", this::advance);
    }

    /**
     * Tries a raw socket to the original host and port over the first network for up to 3500 ms;
     * failing to connect means the TV dropped off Wi-Fi. Both the network and the host are checked
     * before the probe.
     */
    void lossCheck() {
        stop();
        if (!firstNetwork.equals(wifi())
                || !Finder.local(cm, firstNetwork, selected.host)) {
            networkIssue();
            return;
        }
        header(3, "正在核对连接是否断开", this::ready);
        add(new ProgressBar(this), 24);
        int run = generation;
        Network first = firstNetwork;
        Finder.Choice target = selected;
        worker.execute(() -> {
            boolean lost = false;
            try (Socket probe = new Socket()) {
                first.bindSocket(probe);
                try {
                    // Any IOException counts as lost, including a timeout or a refused connection.
                    probe.connect(new InetSocketAddress(target.host, target.port), 3500);
                } catch (IOException offline) {
                    lost = true;
                }
            } catch (Exception invalid) {
                // A socket that cannot be bound or closed leaves the result as it was.
            }
            boolean gone = lost;
            ui.post(() -> {
                // A stale result is ignored; a network change during the probe is blamed on the
                // phone.
                if (run != generation) return;
                if (!first.equals(wifi())) {
                    networkIssue();
                } else if (!gone) {
                    recovery.loss = "reachable";
                    header(3, "原来的连接还在", this::ready);
                    body("请核对关的是电视 Wi-Fi。若还插着网线，或不能确认断网，请先恢复电视联网，跳过此项。");
                    primary("稍等后再检查", this::lossCheck);
                    link("已恢复联网，记录未确认", () -> {
                        recovery.run().record("unknown");
                        advance();
                    });
                } else {
                    recovery.loss = "lost";
                    checkpoint();
                    header(3, "现在打开电视 Wi-Fi", this::showOutcome);
                    note("手机刚才已连不到原来的电视服务。请把电视连回同一个家庭 Wi-Fi。");
                    body("等电视显示已联网，先不要重开调试或重新配对。");
                    primary("电视已联网，试着连回", this::again);
                    link("我已先重开了调试", this::manuallyOpened);
                    notOnline();
                }
            });
        });
    }

    /**
     * The phone can only tell whether its own network object changed. A changed network without a
     * trial marker cannot be tied to the same TV, so that step is recorded as "different";
     * otherwise the new network replaces firstNetwork.
     */
    void routerHelp() {
        header(3, "保持手机 Wi-Fi 打开", this::ready);
        body("正常重启家里路由器，等手机和电视都重新连上原来的家庭 Wi-Fi。先别改调试设置。");
        note("手机只能核对自己的网络有没有重新连接。是否重启了路由器由你确认。");
        primary("已重启，确认都连回原来的家", () -> {
            Network current = wifi();
            if (current == null) {
                Toast.makeText(this, "请等手机连回原来的 Wi-Fi", Toast.LENGTH_SHORT).show();
                return;
            }
            recovery.routerLoss = firstNetwork.equals(current) ? "unknown" : "observed";
            if (!current.equals(firstNetwork) && recovery.marker.isEmpty()) {
                recovery.run().record("different");
                showOutcome();
                return;
            }
            firstNetwork = current;
            again();
        });
        notOnline();
        link("不测试路由器", this::advance);
    }

    /**
     * Adds the shared link that records the TV not coming back online and jumps to the outcome.
     */
    void notOnline() {
        link("电视没能重新联网", () -> {
            recovery.run().record("wait");
            showOutcome();
        });
    }

    /**
     * Records the current step as a phone-side network change and saves; without a recovery it
     * falls back to the plain changed page.
     */
    void networkIssue() {
        stop();
        rechecking = false;
        if (recovery == null) {
            changed();
            return;
        }
        recovery.run().record("phone");
        checkpoint();
        header(3, "手机没有保持原来的 Wi-Fi", this::showOutcome);
        body("这次无法确认电视的复连情况。请先把手机和电视都接回家里网络，避免连错设备。");
        primary("记录手机网络变化，查看结果", this::showOutcome);
    }

    /**
     * Reconnects for a recheck only on the original network: TLS devices are searched again by
     * pairing service, others connect directly if their host is still local, and anything else is
     * a miss.
     */
    void again() {
        Network current = wifi();
        if (current == null || !current.equals(firstNetwork)) {
            networkIssue();
            return;
        }
        rechecking = true;
        if (selected.tls) {
            findPaired(true);
        } else if (Finder.local(cm, current, selected.host)) {
            connect(null, current, selected);
        } else {
            retryMiss();
        }
    }

    /**
     * Reopening debugging by hand marks the run manual; TLS users who had not always allowed the
     * network are asked once whether they changed that now.
     */
    void manuallyOpened() {
        manual = true;
        if (at(Recovery.BOOT)) trial.action = "toggle";
        if (selected.tls && !"always".equals(recovery.trust)
                && "skip".equals(recovery.trustChange)) {
            header(3, "重开时改过网络授权吗？", this::showOutcome);
            body("只回想这一次有没有新勾选「始终允许此网络」。没有弹窗也可以继续。");
            primary("没改，继续复测", this::again);
            row("这次才勾选了", () -> {
                // The step number picks the label, for example step 2 records "reboot".
                recovery.trustChange = "wifi sleep reboot reopen router".split(" ")[recovery.step];
                again();
            });
            link("不确定", () -> {
                recovery.trustChange = "unknown";
                again();
            });
        } else {
            again();
        }
    }

    /**
     * Records a missed reconnection for the current step; at the reboot step it also marks the
     * restart as missed and the auth and port as unknown.
     */
    void retryMiss() {
        stop();
        rechecking = false;
        recovery.run().record("miss");
        if (at(Recovery.BOOT)) {
            trial.restart = "miss";
            trial.auth = "unknown";
            trial.port = "unknown";
        }
        checkpoint();
        header(3, "还没连回原来的电视", this::showOutcome);
        body("可能还在联网、地址变了，或调试开关关闭。等电视连好 Wi-Fi 再试。");
        primary("未动设置，再试一次", () -> {
            // A retry counts as untouched only when debugging was not reopened by hand during this
            // step.
            if (at(Recovery.BOOT) && !manual) trial.action = "retry";
            again();
        });
        row("已重开无线调试，再试", this::manuallyOpened);
        row("电视要求重新配对", () -> {
            recovery.run().record("repair");
            if (at(Recovery.BOOT)) trial.auth = "repair";
            showOutcome();
        });
        notOnline();
        link("仍然没连上，查看结果", this::showOutcome);
    }

    /**
     * Reads the boot count, the trial status when a marker exists, and the IPv6 state, all over
     * the reconnected device. A different trial marker means another TV answered, and then IPv6 is
     * not checked.
     */
    void afterReconnect(LocalTV attempt, Finder.Choice choice, int run) {
        header(3, "正在核对复连情况", this::showOutcome);
        Recovery target = recovery;
        boolean wantV6 = !"skip".equals(ipv6);
        worker.execute(() -> {
            int count = -1;
            String message = "";
            String reply = wantV6 ? "unknown" : "skip";
            try {
                count = attempt.boots();
            } catch (Exception ignored) {
            }
            try {
                if (!target.marker.isEmpty()) message = attempt.trialStatus();
            } catch (Exception ignored) {
            }
            String report = message;
            boolean changedTrial = !target.marker.isEmpty()
                    && !target.marker.equals(Retest.marker(report));
            if (!changedTrial && wantV6) {
                try {
                    reply = attempt.checkV6();
                } catch (Exception ignored) {
                }
            }
            int boots = count;
            String version = reply;
            ui.post(() -> {
                if (run != generation) return;
                // The network is checked again because the reads above may have taken a while.
                if (!firstNetwork.equals(wifi())) {
                    networkIssue();
                    return;
                }
                rechecking = false;
                if (!target.marker.isEmpty()) {
                    target.verifiedId = changedTrial ? "different" : "same";
                }
                if (changedTrial) {
                    target.run().record("different");
                    showOutcome();
                    return;
                }
                // At the reboot step the restart result and boot check are recorded, and postRead
                // is set only when the trial app saw the boot and the restart was verified.
                if (at(Recovery.BOOT)) {
                    trial.connected(boots, choice.port, attempt.prompted, false);
                    trial.post = "skip";
                    trial.boot = target.armed ? "waiting" : trial.boot;
                    if (target.armed && trial.status(report)
                            && "seen".equals(trial.boot)
                            && "verified".equals(trial.restart)) {
                        target.postRead = true;
                    }
                }
                // Records the recheck's boot count, port, manual flag, prompt and IPv6 answer on
                // the current run.
                target.connection(boots, choice.port, manual, attempt.prompted, version, !changedTrial);
                selected = choice;
                checkpoint();
                // After a reboot with an armed check, a pending post or a still-waiting boot leads
                // to the waiting screen instead of the summary.
                if (at(Recovery.BOOT) && target.armed
                        && ("pending".equals(trial.post) || "waiting".equals(trial.boot))) {
                    waitPost(attempt, run);
                } else {
                    oneDone();
                }
            });
        });
    }

    /**
     * Re-reads only the trial status over the same connection and repeats while the post is
     * pending or the boot is still waited for; a missing or different marker ends the wait.
     */
    void waitPost(LocalTV attempt, int run) {
        header(3, "电视助手还在等网络", this::showOutcome);
        body("已连回电视。电视刚开机，登记可能需要一两分钟。只更新助手状态，不会重做复连测试。");
        primary("再读取一次助手状态", () -> {
            header(3, "正在读取助手状态", this::showOutcome);
            worker.execute(() -> {
                String message = "";
                try {
                    message = attempt.trialStatus();
                } catch (Exception ignored) {
                }
                String report = message;
                ui.post(() -> {
                    if (run != generation) return;
                    if (!firstNetwork.equals(wifi())) {
                        networkIssue();
                    } else if (recovery.marker.equals(Retest.marker(report)) && trial.status(report)) {
                        recovery.postRead = "seen".equals(trial.boot) && "verified".equals(trial.restart);
                        if ("pending".equals(trial.post) || "waiting".equals(trial.boot)) {
                            waitPost(attempt, run);
                        } else {
                            oneDone();
                        }
                    } else {
                        oneDone();
                    }
                });
            });
        });
        link("按当前状态继续", this::oneDone);
    }

    /**
     * Shows the result of one recheck step; the app-reopen step goes straight to the outcome.
     */
    void oneDone() {
        stop();
        rechecking = false;
        checkpoint();
        Recovery target = recovery;
        Recovery.Run result = target.run();
        if (at(Recovery.APP)) {
            showOutcome();
            return;
        }
        header(3, Recovery.names[target.step] + " · " + result.label(), this::showOutcome);
        // A run that is not clean keeps its first result and does not count as automatic recovery.
        if (!result.clean()) note("已保留第一次的结果。这一项不会算作自动恢复。");
        if ("changed".equals(result.port)) {
            body("连接端口有变化，手机找到了新端口。");
        }
        if (at(Recovery.BOOT)) body(extra());
        if (at(Recovery.ROUTER) && !"observed".equals(target.routerLoss)) {
            body("手机未观察到网络切换，无法确认路由器重启。");
        }
        // Labels follow the step order used by advance, which runs router before app reopen.
        String next = at(Recovery.ROUTER) ? "继续，测试重开应用"
                : at(Recovery.BOOT) ? "下一项，路由器网络"
                : at(Recovery.WIFI) ? "下一项，息屏唤醒" : "下一项，电视重启";
        primary(next, this::advance);
        link("结束，查看结果", this::showOutcome);
    }

    /**
     * Steps go 0, 1, 2, 4, 3 and then 5; for example step 2 moves to 4, step 4 to 3 and step 3 to
     * 5, which ready() turns into the outcome.
     */
    void advance() {
        manual = false;
        recovery.step = at(Recovery.BOOT) ? Recovery.ROUTER : at(Recovery.ROUTER) ? Recovery.APP
                : at(Recovery.APP) ? Recovery.N : recovery.step + 1;
        ready();
    }

    /**
     * Adds the shared text about what the home checks cannot prove.
     */
    void limits() {
        note("外出时手机和电视都要有可互通的 IPv6。家里能连上或能登记地址，都不能证明外面能连。");
        body("深度待机、断网、系统清理助手或授权过期，都可能需要家人重新操作。当前正式助手重启后需重新绑定。");
        body("完整方向键和画面依赖电视本机传统调试。只有六位码的机型暂不支持完整遥控。部分视频可能黑屏。");
        link("查看 iPhone 内测说明", () -> open("#iphone"));
    }

    /**
     * Shows the final recheck summary and clears the saved draft; whether the run passes comes
     * from eligible().
     */
    void showOutcome() {
        stop();
        rechecking = false;
        if (recovery == null) {
            basicEnd();
            return;
        }
        Recovery target = recovery;
        clearDraft();
        boolean pass = eligible();
        header(3, pass ? "家庭检测通过" : "暂缓购买，先看检测结果", this::home);
        if (pass) {
            note("可以通过邀请下载 iPhone 测试版。请用蜂窝网络实际试过遥控，再决定是否购买。");
        } else {
            body("家里首次连接成功。需要手动操作、没通过或还没核实的项目都不算通过。");
        }
        // Lists all five runs; the sleep, app-reopen and router lines add notes from the recorded
        // nap, launch and router values.
        for (int index = 0; index < Recovery.N; index++) {
            Recovery.Run result = target.runs[index];
            String note = "";
            if (index == Recovery.SLEEP) {
                if ("short".equals(target.nap)) note = " · 短测";
                else if ("long".equals(target.nap)) note = " · 间隔至少 6 小时";
            } else if (index == Recovery.APP) {
                if ("warm".equals(target.launch)) note = " · 进程仍在";
                else if ("cold".equals(target.launch)) note = " · 进程重启";
            } else if (index == Recovery.ROUTER && "unknown".equals(target.routerLoss)) {
                note = " · 未核实断网";
            }
            text(Recovery.names[index] + "　" + result.summary() + note,
                    15, result.clean() ? LEAF : INK, 10);
        }
        if (!"skip".equals(target.trust)) {
            body("最初的网络授权 · " + ("always".equals(target.trust) ? "始终允许"
                    : "once".equals(target.trust) ? "仅本次"
                    : "absent".equals(target.trust) ? "没有此选项" : "不确定")
                    + (!"skip".equals(target.trustChange) ? "（中途授权可能变化）" : ""));
        }
        if (!"skip".equals(ipv6)) body("初次 IPv6 · " + V6.label(ipv6));
        if (!extra().isEmpty()) body(extra());
        // The boot-time post counts as verified only if it was ok before the tests, read after the
        // reboot and ok now.
        if (!"ok".equals(target.initialPost) || !target.postRead || !"ok".equals(trial.post)) {
            body("未完整验证开机前后的加密登记。");
        }
        if ("skip".equals(target.verifiedId)) {
            body("未核实每一步都连回同一台电视。");
        }
        // A TLS device or any port other than 5555 leaves the legacy debugging port untested.
        if (selected.tls || selected.port != 5555) {
            note("这次没有验证传统调试端口，不能确认支持完整遥控。");
        }
        primary("核对并反馈结果", () -> feedback(mode(), "ok"));
        limits();
        body("测完请关闭调试，移除本次授权，并卸载电视测试助手。");
        link("完成，不提交", this::finish);
    }

}

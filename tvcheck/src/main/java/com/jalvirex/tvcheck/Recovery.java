/*
 * Tracks how a paired TV reconnects across five recovery steps, one Run per step, and turns the
 * results into a slash-separated path. The caller sets step, calls connection() after each
 * reconnect to record an outcome against the last confirmed boot count and port, and then builds
 * fragment(). Resume.save writes that fragment and Resume.restore reads it back by fixed position,
 * so the field order here and there must stay in sync.
 */
package com.jalvirex.tvcheck;

final class Recovery {
    static final int WIFI = 0, SLEEP = 1, BOOT = 2, APP = 3, ROUTER = 4, N = 5;
    static final String[] names = {"电视 Wi-Fi", "息屏唤醒", "电视重启", "重开手机应用", "路由器重启"};

    final Run[] runs = new Run[N];
    /**
     * A baseBoot of -1 means no confirmed boot count yet, and connection() then reports unknown.
     */
    int step, baseBoot = -1, basePort;
    String loss = "skip", nap = "skip", launch = "skip", routerLoss = "skip", initialPost = "skip";
    String verifiedId = "skip", marker = "";
    long start;
    boolean armed, postRead;
    String trust = "skip", trustChange = "skip";

    Recovery() {
        for (int i = 0; i < N; i++) runs[i] = new Run();
    }

    Run run() {
        return runs[step];
    }

    void connection(int boot, int port, boolean toggled, boolean asked, String address, boolean tvConfirmed) {
        Run run = run();
        // A port of zero or less on either side counts as unknown; for example, basePort 37000 and
        // port 37000 give same, and port 37001 gives changed.
        run.port = basePort <= 0 || port <= 0 ? "unknown" : basePort == port ? "same" : "changed";
        run.ip = address;
        // The first record on this step with neither a toggle nor an authorisation is direct; a
        // later plain record is retry.
        String saved = toggled ? (asked ? "both" : "toggle") : asked ? "asked" : run.first.equals("skip") ? "direct" : "retry";
        // Trace with baseBoot 7 on step WIFI, a confirmed TV and a first plain attempt: boot 7
        // gives direct, 8 gives reset and 6 gives unknown. During BOOT, an unchanged 7 gives same.
        String outcome = !tvConfirmed ? "different" :
                baseBoot < 0 || boot < 0 || boot < baseBoot ? "unknown" :
                step == BOOT && boot == baseBoot ? "same" :
                step != BOOT && boot != baseBoot ? "reset" : saved;
        run.record(outcome);
        // Only a confirmed TV moves the baseline, so a different device never shifts later
        // comparisons.
        if (tvConfirmed) {
            baseBoot = boot;
            basePort = port;
        }
    }

    boolean eligible(Retest t, String ip, boolean lossAccepted) {
        if (!lossAccepted || !"global".equals(ip) || !"lost".equals(loss) || !"seen".equals(t.boot) ||
            !"ok".equals(initialPost) || !"ok".equals(t.post) || !postRead || !armed || !"verified".equals(t.restart) ||
            !"first".equals(t.action) || !"direct".equals(t.auth) || !"opened".equals(t.install) ||
            !"same".equals(verifiedId) || !"cold".equals(launch) || "skip".equals(nap) ||
            !"observed".equals(routerLoss)) return false;
        // Every step must also have connected directly on both its first and last record, over a
        // global address, with a known port.
        for (Run run : runs) if (!run.clean() || !"global".equals(run.ip) || "unknown".equals(run.port) || "skip".equals(run.port)) return false;
        return true;
    }

    String fragment(boolean eligibleForInvite) {
        StringBuilder out = new StringBuilder("/v14/");
        // After split("/"), slot 0 is empty and slot 1 is the version. Slots 2 to 8 hold these
        // values, then four slots per run from 9, then trust and trustChange. Resume.restore reads
        // exactly this layout, so no value may contain a slash.
        out.append(String.join("/", loss, nap, launch, routerLoss, initialPost, verifiedId, eligibleForInvite ? "invite" : "hold"));
        for (Run run : runs)
            out.append("/").append(String.join("/", run.first, run.out, run.port, run.ip));
        return out.append("/").append(trust).append("/").append(trustChange).toString();
    }

    static final class Run {
        String first = "skip", out = "skip", port = "skip", ip = "skip";

        void record(String result) {
            // first keeps the earliest result of the step, while out follows the latest.
            if (first.equals("skip")) first = result;
            out = result;
        }

        boolean clean() {
            return first.equals("direct") && out.equals("direct");
        }

        String label() {
            switch (out) {
                case "direct": return "直接连回";
                case "retry": return "重试后连回";
                case "toggle": return "重开调试后连回";
                case "asked": return "需要再次授权";
                case "both": return "重开调试并授权";
                case "repair": return "需要重新配对";
                case "miss": return "没有连回";
                case "unknown": return "未能核实";
                case "phone": return "手机网络变了";
                case "lost": return "检测已中断";
                case "same": return "未检测到重启";
                case "different": return "无法确认原电视";
                case "wired": return "使用网线，未测";
                case "wait": return "电视还没联网";
                case "reset": return "期间发生了重启";
                default: return "未测";
            }
        }

        String summary() {
            // After the outcome label, this appends notes for a first miss that later recovered, a
            // changed port and the address state.
            return label() + (first.equals("miss") && !out.equals("miss") ? "（首次未连回）" : "") +
                    (port.equals("changed") ? " · 端口变了" : "") +
                    (ip.equals("none") ? " · 无可用 IPv6" : ip.equals("temp") ? " · 仅临时地址" : ip.equals("unknown") ? " · IPv6 未确认" : "");
        }
    }
}

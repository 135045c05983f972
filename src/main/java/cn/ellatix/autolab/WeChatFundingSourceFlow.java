/*
 * Tracks the WeChat payment method chosen during one payment attempt and tags matching expense
 * results with it. observe follows the screens. The method chooser starts a new attempt id, and a
 * password, fingerprint or face screen records a single visible account. Cancel or failure
 * screens, or more than 60 seconds since the last activity, reset the state. clicked records a
 * method tapped on the chooser, and attach copies the attempt id and account onto matched WeChat
 * payment results. The methods are synchronized over this shared state.
 */
package cn.ellatix.autolab;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Records the WeChat instrument chosen on its authentication page and attaches it to matched payments. */
final class WeChatFundingSourceFlow {
    private static final long WINDOW_MS = 60_000L;
    /**
     * Group 1 is the card name with its card type and group 2 is the four-digit tail in brackets.
     */
    private static final Pattern CARD = Pattern.compile(
            "^([\\p{IsHan}A-Za-z]{2,20}(?:银行)?(?:储蓄卡|信用卡|银行卡))\\s*[（(](\\d{4})[）)](?:.*)?$");

    private String source = "";
    private String attempt = "";
    private boolean chooser;
    private boolean auth;
    private boolean attached;
    private long seen;

    /**
     * After whitespace is removed, gives "零钱通", "零钱", "<card>（尾号NNNN）" or "".
     */
    private static String account(String label) {
        if (label == null) return "";
        String value = OriginalPipeline.clean(label).replaceAll("\\s+", "").trim();
        if (value.matches("^零钱通(?:[（(].*)?$")) return "零钱通";
        if (value.matches("^零钱(?:[（(].*)?$")) return "零钱";
        Matcher card = CARD.matcher(value);
        return card.matches() ? card.group(1) + "（尾号" + card.group(2) + "）" : "";
    }

    synchronized void observe(String packageName, List<String> nodes, long at) {
        if (!"com.tencent.mm".equals(packageName)) return;
        // Runs before anything else so that a stale attempt cannot carry into a new payment.
        if (at - seen > WINDOW_MS) clear();
        if (nodes.contains("取消支付") || nodes.contains("支付失败")
                || nodes.contains("放弃本次支付？")) {
            clear();
            return;
        }
        if (nodes.contains("选择付款方式")) {
            // Repeated chooser frames keep the current attempt and any clicked source. Only a
            // fresh entry into the chooser starts a new attempt.
            if (!chooser) {
                source = "";
                attempt = UUID.randomUUID().toString();
                attached = false;
            }
            chooser = true;
            auth = false;
            seen = at;
            return;
        }
        // Substring search over the joined node text also detects auth labels that appear inside
        // longer nodes.
        String all = nodes.toString();
        boolean authView = all.contains("支付密码") || all.contains("使用密码")
                || all.contains("验证指纹") || all.contains("验证面容");
        // Any other screen ends the auth phase but keeps the attempt for attach.
        if (!authView) {
            auth = false;
            return;
        }
        // Starts a new attempt when none exists, or when the previous attempt was already attached
        // and auth is reached again without going through the chooser.
        if (attempt.isEmpty() || (attached && !chooser && !auth)) {
            source = "";
            attempt = UUID.randomUUID().toString();
            attached = false;
        }
        Set<String> accounts = new HashSet<>();
        for (String node : nodes) {
            String found = account(node);
            if (!found.isEmpty()) accounts.add(found);
        }
        // Zero or several visible accounts leave any source already chosen unchanged.
        if (accounts.size() == 1) source = accounts.iterator().next();
        chooser = false;
        auth = true;
        seen = at;
    }

    synchronized void clicked(String packageName, String label, long at) {
        if (!"com.tencent.mm".equals(packageName)
                || !chooser || at - seen > 30_000L) return;
        String accepted = account(label);
        if (!accepted.isEmpty()) {
            source = accepted;
            seen = at;
        }
    }

    synchronized void attach(String packageName, Engine.Result result, long at) {
        if (!"com.tencent.mm".equals(packageName)
                || !"matched".equals(result.status)
                || !"支出".equals(result.type)) return;
        boolean paymentRule = result.rule.startsWith("WECHAT_AUTO_PAY_SUCCESS")
                || result.rule.equals("compat:wechat:transfer-sent")
                || result.rule.equals("compat:wechat:red-packet-sent")
                || result.rule.equals("compat:wechat:red-packet-group-sent");
        if (!paymentRule) return;
        // The attempt id is attached even when the source is unknown.
        if (attempt.isEmpty() || at - seen > WINDOW_MS) return;
        result.fields.put("wechatFundingAttempt", attempt);
        if (!source.isEmpty()) {
            result.fields.put("account", source);
            result.fields.put("paymentSourceEvidence",
                    "wechat-auth-selection");
        }
        // Marks the attempt as used, so the next direct auth screen starts a new one.
        attached = true;
    }

    synchronized void clear() {
        source = "";
        attempt = "";
        chooser = false;
        auth = false;
        attached = false;
        seen = 0L;
    }
}

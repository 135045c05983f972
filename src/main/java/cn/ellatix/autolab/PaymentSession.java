/*
 * Tracks entry into checkout screens and derives deduplication keys for matched Engine results.
 * observe turns each screen's node texts into an instance-plus-epoch token. key picks a key scheme
 * from the result's rule, package and fields such as paymentSession and paymentWindow. merchant
 * normalises the remark text that the final scheme compares. An empty key string means no key
 * could be formed.
 */
package cn.ellatix.autolab;

import java.util.List;
import java.util.UUID;

final class PaymentSession {
    /**
     * Random per object, so tokens from separate sessions are told apart even when their epochs
     * are equal.
     */
    private final String instance = UUID.randomUUID().toString();
    /**
     * Whether the previous observe call saw any checkout label.
     */
    private boolean checkout;
    private long epoch;

    String observe(List<String> nodes) {
        boolean next = false;
        for (String n : nodes) {
            String t = n.trim();
            if (t.equals("立即付款") || t.equals("提交订单") || t.equals("去支付") || t.equals("立即支付")
                    || t.equals("确认付款") || t.equals("确认支付") || t.equals("使用密码") || t.equals("放弃本次支付？")) next = true;
        }
        // Counts only the move into a checkout screen: with a label present on calls 1, 2 and 4
        // but not on call 3, epoch goes 0→1, stays 1, stays 1, then becomes 2.
        if (next && !checkout) epoch++;
        checkout = next;
        return instance + ":" + epoch;
    }

    /**
     * True only when both results came from the merchant-receipt rule and carry the same non-empty
     * signature; a null or empty signature never counts as a repeat.
     */
    static boolean sameLegacyReceipt(String rule, String signature, String previousRule, String previousSignature) {
        return "compat:wechat:merchant-receipt".equals(rule) && rule.equals(previousRule)
                && signature != null && !signature.isEmpty() && signature.equals(previousSignature);
    }

    static String merchant(String value) {
        // Drops the two label phrases anywhere in the text, maps full-width parentheses to ASCII
        // and removes all whitespace, so "付款给 美团（外卖）" becomes "美团(外卖)"; null gives an empty
        // string.
        return value == null ? "" : value.replace("支付成功", "").replace("付款给", "")
                .replace("（", "(").replace("）", ")").replaceAll("\\s+", "").trim();
    }

    /**
     * Checks run in a fixed order and the first matching branch wins, so an outgoing payment
     * carrying both wechatFundingAttempt and wechatPaymentAttempt is keyed by the former; a result
     * that is not matched, or lacks the data its branch needs, gets an empty key.
     */
    static String key(String pkg, Engine.Result r) {
        if (!r.status.equals("matched")) return "";
        if (r.rule.equals("compat:wechat:cash-reward") || r.rule.equals("compat:wechat:merchant-receipt")) {
            String id = r.fields.get("billIdentity");
            // Both rules share the cash: prefix, so a cash reward and a merchant receipt with the
            // same billIdentity get one key.
            return id == null || id.isEmpty() ? "" : Engine.key(pkg, "cash:" + id);
        }
        if (r.rule.equals("compat:wechat:qr-receipt-card") || r.rule.equals("compat:wechat:commission")
                || r.rule.equals("compat:wechat:activity-reward"))
            return Engine.key(pkg, "qr:" + r.signature);
        boolean wxPayment = pkg.equals("com.tencent.mm") && r.type.equals("支出") && (r.rule.startsWith("WECHAT_AUTO_PAY_SUCCESS")
                || r.rule.equals("compat:wechat:transfer-sent") || r.rule.equals("compat:wechat:red-packet-sent")
                || r.rule.equals("compat:wechat:red-packet-group-sent"));
        String funding = r.fields.get("wechatFundingAttempt");
        if (wxPayment && funding != null && !funding.isEmpty())
            return Engine.key(pkg, "wechat-funding:" + funding + "|" + r.type + "|" + r.amount);
        String correlated = r.fields.get("wechatPaymentAttempt");
        if (pkg.equals("com.tencent.mm") && correlated != null && !correlated.isEmpty())
            return Engine.key(pkg, "wechat-attempt:" + correlated + "|" + r.type + "|" + r.amount);
        String window = r.fields.get("paymentWindow");
        String attempt = r.fields.get("paymentSession");
        boolean wxOutcome = r.rule.equals("compat:wechat:transfer-sent") || r.rule.equals("compat:wechat:red-packet-sent")
                || r.rule.equals("compat:wechat:red-packet-group-sent");
        // A window of "-1" counts as no window; unlike the shopping branch below, any other string
        // is accepted.
        if (pkg.equals("com.tencent.mm") && r.type.equals("支出") && (r.rule.startsWith("WECHAT_AUTO_PAY_SUCCESS") || wxOutcome) && window != null
                && !window.equals("-1") && attempt != null && !attempt.isEmpty())
            return Engine.key(pkg, "payment-window:" + attempt + "|" + window + "|" + r.type + "|" + r.amount);
        if (pkg.equals("com.taobao.taobao") && r.rule.equals("compat:taobao:shopping-payment")) {
            // Shopping payments need a purely numeric window and a session; a missing order number
            // still yields a key, ending in an empty segment.
            if (window == null || !window.matches("[0-9]+") || attempt == null || attempt.isEmpty()) return "";
            String order = r.fields.get("orderNumber");
            return Engine.key(pkg, "shopping:" + attempt + "|" + window + "|" + r.type + "|" + r.amount
                    + "|" + (order == null ? "" : order));
        }
        if (r.rule.startsWith("compat:alipay:")) {
            String token = r.fields.get("paymentSession");
            // Only a missing paymentSession field is rejected here, unlike the later branches,
            // which also reject an empty one.
            return token == null ? "" : Engine.key(pkg, token + "|" + r.signature);
        }
        if (!r.type.equals("支出")) return "";
        String session = r.fields.get("paymentSession");
        if (session == null || session.isEmpty()) return "";
        boolean wx = pkg.equals("com.tencent.mm") && (r.rule.startsWith("WECHAT_AUTO_PAY_SUCCESS")
                || r.rule.equals("compat:wechat:merchant-success"));
        boolean mt = pkg.equals("com.sankuai.meituan") && r.rule.equals("compat:meituan:payment-success");
        boolean pdd = pkg.equals("com.xunmeng.pinduoduo") && r.rule.equals("compat:pdd:checkout-success");
        boolean flash = pkg.equals("com.taobao.taobao") && r.rule.equals("compat:taobao:flash-payment");
        if (!wx && !mt && !pdd && !flash) return "";
        String who = merchant(r.fields.get("remark"));
        if (who.isEmpty()) return "";
        String scope = pkg;
        // Puts a 美团 merchant seen through the com.tencent.mm rules and a com.sankuai.meituan
        // result paid by 微信支付 into one scope, so the same session, type and amount seen from both
        // packages yields one key.
        if (who.equals("美团") && (wx || (mt && "微信支付".equals(r.fields.get("account"))))) scope = "wechat-meituan";
        return Engine.key(scope, session + "|" + who + "|" + r.type + "|" + r.amount);
    }
}

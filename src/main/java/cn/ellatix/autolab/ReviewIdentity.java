/*
 * Decides whether a newly matched review item and one seen earlier describe the same payment.
 * family folds rule names into broader account families. windowKey joins payment session, window,
 * family, type and normalized amount into a key, but only for packages allowed to report that
 * family. sameWindow needs a matched current result whose key is non-empty and equal to the
 * previous item's, and bill identities that agree whenever both sides have one.
 */
package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.util.Map;

/** Stable equality of a pending review item across repeated notifications. */
final class ReviewIdentity {

    /** Returns the semantic account family, excluding package and page wording. */
    static String family(String rule) {
        // A null rule is treated as empty and, like any unlisted rule, maps to the empty family,
        // which windowKey rejects.
        switch (rule == null ? "" : rule) {
            case "compat:taobao:shopping-payment":
            case "compat:taobao:checkout-review":
                return "taobao-shopping-out";
            case "compat:jd:shopping-payment":
                return "jd-shopping-out";
            case "compat:meituan:withdrawal":
                return "meituan-withdrawal";
            case "compat:wechat:transfer-received":
                return "transfer-in";
            case "compat:wechat:transfer-sent":
                return "transfer-out";
            case "compat:wechat:red-packet-received":
                return "packet-in";
            case "compat:wechat:red-packet-sent":
            case "compat:wechat:red-packet-group-sent":
                return "packet-out";
            default:
                return "";
        }
    }

    /**
     * Gives the empty string for an absent key or a null value, so callers can test with isEmpty;
     * the map itself must not be null.
     */
    static String value(Map<String, String> fields, String key) {
        String value = fields.get(key);
        return value == null ? "" : value;
    }

    /**
     * Returns a key for accepted families using one payment window, or an empty
     * string when the package, family, session, window or amount is not usable.
     */
    static String windowKey(String pkg, String rule, String type, String amount,
                            Map<String, String> fields) {
        String family = family(rule);
        String session = value(fields, "paymentSession");
        String window = value(fields, "paymentWindow");
        // Each package may vouch only for its own families: com.tencent.mm with jd-shopping-out
        // fails here, while com.tencent.mm with transfer-in passes. Because an empty family also
        // passes for com.tencent.mm, the separate empty check below is needed.
        boolean packageFamily = ("com.tencent.mm".equals(pkg)
                        && !family.startsWith("taobao-") && !family.startsWith("jd-")
                        && !family.equals("meituan-withdrawal"))
                || ("com.taobao.taobao".equals(pkg)
                        && family.equals("taobao-shopping-out"))
                || ("com.jingdong.app.mall".equals(pkg)
                        && family.equals("jd-shopping-out"))
                || ("com.sankuai.meituan".equals(pkg)
                        && family.equals("meituan-withdrawal"));
        // The window must be all digits: "12" passes, while "" or "1a" gives no key.
        if (!packageFamily || family.isEmpty() || session.isEmpty()
                || !window.matches("[0-9]+")) {
            return "";
        }
        try {
            // Stripping zeros makes equal amounts produce equal keys: "12.50" and "12.5" both
            // become 12.5. toPlainString keeps "100.00" as 100 rather than 1E+2.
            String normalized = new BigDecimal(amount)
                    .stripTrailingZeros().toPlainString();
            return session + '|' + window + '|' + family + '|'
                    + type + '|' + normalized;
        } catch (NumberFormatException invalid) {
            // A non-numeric amount such as "abc" yields no key instead of an exception.
            return "";
        }
    }

    static boolean sameWindow(String pkg, Engine.Result current, String previousRule,
                              String previousType, String previousAmount,
                              Map<String, String> previous) {
        // Only a result with status matched can repeat an earlier item.
        if (!"matched".equals(current.status)) return false;
        String key = windowKey(pkg, current.rule, current.type, current.amount,
                current.fields);
        // An empty key never counts as a match, so items without a usable window are always
        // treated as new.
        if (key.isEmpty() || !key.equals(windowKey(pkg, previousRule, previousType,
                previousAmount, previous))) return false;
        // A bill identity missing on either side does not rule out a match;
        // when both are present they must agree.
        String identity = value(current.fields, "billIdentity");
        String oldIdentity = value(previous, "billIdentity");
        return identity.isEmpty() || oldIdentity.isEmpty()
                || identity.equals(oldIdentity);
    }
}

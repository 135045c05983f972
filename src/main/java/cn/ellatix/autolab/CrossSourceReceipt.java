/*
 * Decides whether two expense results describe one payment, one from the bank-transaction rule and
 * one from a platform purchase rule. They must have matching direction, positive times within 10
 * seconds of each other, an earlier record that was accepted or corrected, and equal decimal
 * amounts. A second check pairs a wallet-paid platform success with an earlier record through a
 * shared payment-session prefix and adjacent counters. A helper also pulls a four-digit card tail
 * from bank-transaction or refund fields.
 */
package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects one real payment seen through both a bank record and a platform status. */
final class CrossSourceReceipt {

    /**
     * Window half-width in ms, so current times within 10000 ms either side of the earlier record
     * count; it is also the largest forward gap allowed by the return check.
     */
    static final long WINDOW_MS = 10_000L;
    /**
     * Captures four digits after 尾号 at the very end, allowing spaces and an optional ASCII or
     * full-width closing parenthesis, so "尾号 1234）" gives 1234.
     */
    private static final Pattern CARD_TAIL =
            Pattern.compile("尾号\\s*([0-9]{4})\\s*[)）]?$");
    /**
     * Requires payTime to end in a seconds-precision time such as 9:05:07.
     */
    private static final Pattern SECONDS =
            Pattern.compile("[0-9]{1,2}:[0-9]{2}:[0-9]{2}$");

    private static boolean bank(String pkg, String rule) {
        return "com.tencent.mm".equals(pkg)
                && "compat:wechat:bank-transaction".equals(rule);
    }

    /**
     * Extracts the card shown on a WeChat bank-card transaction or refund result.
     */
    static String wechatBankCreditTail(String rule, Function<String, String> field) {
        if ("compat:wechat:bank-transaction".equals(rule)) {
            String tail = Objects.toString(field.apply("cardTail"), "");
            // Any value that is not exactly four digits, including a null field mapped to empty,
            // gives empty.
            return tail.matches("[0-9]{4}") ? tail : "";
        }
        // The refund path needs all four field values and a seconds-precision pay time before the
        // destination is inspected.
        if ("compat:refund-detail".equals(rule)
                && "wechat-redpacket-refund".equals(field.apply("route"))
                && "received".equals(field.apply("refundStatus"))
                && "arrival".equals(field.apply("refundTimeSource"))
                && SECONDS.matcher(Objects.toString(field.apply("payTime"), "")).find()) {
            String destination = Objects.toString(
                    field.apply("refundDestination"), "");
            // Only destinations naming a bank, debit card or credit card qualify; any other
            // destination returns empty.
            if (!(destination.contains("银行") || destination.contains("储蓄卡")
                    || destination.contains("信用卡"))) {
                return "";
            }
            Matcher tail = CARD_TAIL.matcher(destination);
            return tail.find() ? tail.group(1) : "";
        }
        return "";
    }

    /**
     * && binds tighter than ||, so each package and rule pair is one alternative, and a rule
     * counts only under its own package.
     */
    private static boolean purchase(String pkg, String rule) {
        return "com.sankuai.meituan".equals(pkg)
                        && "compat:meituan:payment-success".equals(rule)
                || "com.taobao.taobao".equals(pkg)
                        && "compat:taobao:post-checkout-review".equals(rule)
                || "com.jingdong.app.mall".equals(pkg)
                        && "compat:jd:shopping-payment".equals(rule)
                || "com.xunmeng.pinduoduo".equals(pkg)
                        && "compat:pdd:checkout-success".equals(rule);
    }

    static boolean eligible(String rule, String pkg, String type,
            long transactionTime) {
        // A zero or negative transaction time excludes the record.
        return "支出".equals(type) && transactionTime > 0
                && (bank(pkg, rule) || purchase(pkg, rule));
    }

    static boolean same(String pkg, String rule, String type, String amount,
            long transactionTime, String previousPkg, String previousRule,
            String previousType, String previousAmount,
            long previousTransactionTime, String previousStatus) {
        if (!eligible(rule, pkg, type, transactionTime)
                || !eligible(previousRule, previousPkg, previousType,
                previousTransactionTime)) return false;
        // Needs one bank record and one purchase record in either order. For example, a previous
        // record at 100000 ms accepts current times from 90000 through 110000 inclusive.
        if (!((bank(pkg, rule) && purchase(previousPkg, previousRule))
                || (purchase(pkg, rule) && bank(previousPkg, previousRule)))
                || !("accepted".equals(previousStatus)
                || "corrected".equals(previousStatus))
                || transactionTime < previousTransactionTime - WINDOW_MS
                || transactionTime > previousTransactionTime + WINDOW_MS) {
            return false;
        }
        try {
            // compareTo ignores scale, so 12.5 and 12.50 match; an unparsable amount returns
            // false.
            return new BigDecimal(amount).compareTo(new BigDecimal(previousAmount)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for an expense from that package's payment-success rule whose account field holds the
     * wallet-payment label.
     */
    static boolean isMeituanWechatReturn(String pkg, Engine.Result r) {
        return "com.sankuai.meituan".equals(pkg)
                && "compat:meituan:payment-success".equals(r.rule)
                && "支出".equals(r.type)
                && "微信支付".equals(r.fields.get("account"));
    }

    /** Recognizes the WeChat payment-sheet to platform-success pair, not a clean same-platform update. */
    static boolean sameWechatMeituanReturn(Engine.Result current, long previousTime,
            String previousMerchant, String previousSession, String previousOrder) {
        long delta = current.transactionTime - previousTime;
        // The current time must be 0 to 10000 ms after a positive previous time, and the previous
        // merchant must normalize to the expected merchant label.
        if (previousTime <= 0 || delta < 0 || delta > WINDOW_MS
                || !"美团".equals(PaymentSession.merchant(previousMerchant))) return false;
        String order = current.fields.getOrDefault("orderNumber", "");
        // Differing order numbers reject the pair only when both are present; an empty number on
        // either side is tolerated.
        if (!order.isEmpty() && !previousOrder.isEmpty() && !order.equals(previousOrder)) return false;
        String session = current.fields.getOrDefault("paymentSession", "");
        int colon = session.lastIndexOf(':');
        int previousColon = previousSession.lastIndexOf(':');
        // Both sessions need a non-empty prefix that is identical up to and including the last
        // colon, so "s:4" with "s:5" passes but "t:5" does not.
        if (colon <= 0 || colon != previousColon
                || !session.regionMatches(0, previousSession, 0, colon + 1)) return false;
        try {
            long first = Long.parseLong(previousSession.substring(previousColon + 1));
            long second = Long.parseLong(session.substring(colon + 1));
            // The counter may stay the same or rise by one: a previous value of 4 allows 4 or 5,
            // but not 3 or 6.
            return first >= 0 && second >= first && second - first <= 1L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}

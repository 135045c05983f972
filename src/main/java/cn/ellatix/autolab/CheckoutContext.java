/*
 * Remembers the amount and account from one payment-confirmation sheet. When a screen whose only
 * node is the success text follows within 90 seconds, it turns that state into a matched expense
 * result. Calls must arrive in screen order. Another package, a cancel or failure node, or an
 * expired sheet clears the remembered amount.
 */
package cn.ellatix.autolab;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pairs one PDD payment sheet with its final success page. */
final class CheckoutContext {
    /**
     * An empty value means no sheet is pending, and the success branch requires a non-empty value.
     */
    private String amount = "";
    private String account = "";
    /**
     * Time of the last accepted sheet, also folded into the signature so each sheet yields its own
     * key.
     */
    private long captured;

    Engine.Result observe(String pkg, List<String> nodes, long now) {
        if (!pkg.equals("com.xunmeng.pinduoduo")) {
            amount = "";
            return null;
        }
        // Checked on every call, so a success screen arriving more than 90000 ms after the sheet
        // finds no amount.
        if (now - captured > 90000) {
            amount = "";
        }
        if (nodes.contains("取消支付") || nodes.contains("支付失败")) {
            amount = "";
            return null;
        }
        if (nodes.contains("支付详情") && nodes.contains("确认支付") && nodes.contains("支付方式")) {
            Set<String> amounts = new HashSet<>();
            for (String node : nodes) {
                // Matches a whole trimmed node such as 人民币12.50元,15.00, keeping only the first
                // number (12.50).
                Matcher matcher = Pattern.compile("人民币([0-9]+(?:\\.[0-9]{1,2})?)元(?:,[0-9]+(?:\\.[0-9]{1,2})?)?")
                        .matcher(node.trim());
                if (matcher.matches()) {
                    String value = Engine.normalize(matcher.group(1));
                    if (value != null) {
                        amounts.add(value);
                    }
                }
            }
            amount = "";
            // Two different amounts make the sheet ambiguous, so nothing is remembered; repeats of
            // one amount collapse in the set.
            if (amounts.size() == 1) {
                amount = amounts.iterator().next();
                int index = nodes.indexOf("支付方式");
                // The node right after the payment-method label is taken as the account; if the
                // label is the last node, account is empty.
                account = index + 1 < nodes.size() ? nodes.get(index + 1) : "";
                captured = now;
            }
            return null;
        }
        // The amount is not cleared here, so a repeated success screen produces a result with the
        // same signature.
        if (nodes.size() == 1 && nodes.get(0).trim().equals("支付成功") && !amount.isEmpty()) {
            Engine.Result result = new Engine.Result();
            result.status = "matched";
            result.type = "\u652f\u51fa";
            result.sourceCategory = "\u652f\u51fa";
            result.amount = amount;
            result.rule = "compat:pdd:checkout-success";
            result.reason = "拼多多支付成功（关联本次付款确认页）";
            result.fields.put("route", "checkout-success");
            result.fields.put("remark", "拼多多");
            result.fields.put("account", account);
            result.fields.put("sourceAmount", amount);
            result.fields.put("sourceCategory", "支出");
            result.fields.put("checkoutCapturedAt", String.valueOf(captured));
            result.signature = Engine.key(pkg, "checkout:" + captured + ":" + amount);
            return result;
        }
        return null;
    }
}

/*
 * Decides whether the text nodes of a Taobao page show a finished ordinary purchase payment and,
 * if so, builds a matched expense result. match cleans the nodes into lines and then makes one
 * pass over them. The pass gives up at any unpaid, refunded, cart or order-list marker, and
 * otherwise collects success headings, paid order states, paid amounts and order numbers. A
 * payment counts when a success heading appears near the top, or when an order-detail page shows a
 * paid state with exactly one order number, and exactly one distinct amount was found. In every
 * other case the excluded result is returned with its reason.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative high-confidence Taobao ordinary purchase payment. */
final class TaobaoShopping {
    /**
     * Group 1 is whatever follows the paid-amount label on the same line, and may be empty when
     * the amount sits on the next line.
     */
    private static final Pattern PAID = Pattern.compile("^(?:" +
            "实付款(?:\\(含运费\\))?|实付金额|实际付款|实际支付|实付|付款金额|支付金额)\\s*[:：]?\\s*(.*)$");
    /**
     * Group 1 optionally captures an amount on the same line as the success phrase, such as
     * "¥12.50" or "12元", with at most two decimals.
     */
    private static final Pattern SUCCESS = Pattern.compile("^(?:支付成功|付款成功)(?:\\s*([¥￥]?\\s*[0-9]+(?:\\.[0-9]{1,2})?元?))?$");
    /**
     * Group 1 is a 10 to 40 digit order number on the same line. It is null when only the label,
     * optionally followed by "复制", is present.
     */
    private static final Pattern ORDER = Pattern.compile("^(?:订单编号|订单号)\\s*[:：]?\\s*([0-9]{10,40})?\\s*(?:复制)?$");

    /**
     * Collapses a value made of two identical comma-separated halves, so "A,A" becomes "A". "A,B"
     * and "A,A,A" are left unchanged. A null value becomes "", which match then drops.
     */
    private static String clean(String text) {
        String value = OriginalPipeline.clean(text);
        if (value == null) return "";
        String[] parts = value.split(",", -1);
        return parts.length == 2 && parts[0].equals(parts[1]) ? parts[0] : value;
    }

    /**
     * Accepts only a plain amount with an optional currency sign and "元". Negative amounts and
     * thousands separators yield null.
     */
    private static String money(String value) {
        if (value == null || !value.matches("[¥￥]?\\s*[0-9]+(?:\\.[0-9]{1,2})?元?")) return null;
        return Engine.normalize(value);
    }
    /**
     * Uses the inline text, or else the next line. If the value is a bare currency sign, the
     * following line is appended. For example, "实付款", "¥", "35.00" becomes "¥35.00".
     */
    private static String readMoney(List<String> lines, int index, String inline) {
        String value = inline.trim();
        int next = index + 1;
        if (value.isEmpty()) {
            if (next >= lines.size()) return null;
            value = lines.get(next++);
        }
        if ((value.equals("¥") || value.equals("￥")) && next < lines.size()) {
            value = value + lines.get(next);
        }
        return money(value);
    }
    /**
     * labels is a regex alternation. The method returns the text after the first matching label,
     * or the next line, or "" when no label matches or the label is on the last line.
     */
    private static String value(List<String> lines, String labels) {
        Pattern pattern = Pattern.compile("^(?:" + labels + ")\\s*[:：]?\\s*(.*)$");
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = pattern.matcher(lines.get(i));
            if (!matcher.matches()) continue;
            if (!matcher.group(1).isEmpty()) return matcher.group(1);
            return i + 1 < lines.size() ? lines.get(i + 1) : "";
        }
        return "";
    }

    static Engine.Result match(List<String> nodes) {
        List<String> lines = new ArrayList<>();
        for (String node : nodes) {
            String text = clean(node);
            if (!text.isEmpty()) lines.add(text);
        }
        Engine.Result result = new Engine.Result();
        result.rule = "compat:taobao:shopping-payment";
        result.status = "excluded";
        result.reason = "普通淘宝购物页面未确认付款成功";
        boolean orderDetail = lines.contains("订单详情") || lines.contains("订单信息");
        boolean paidState = false;
        boolean success = false;
        // Sets count a repeated amount or order number once, so only genuinely different values
        // make the page ambiguous.
        Set<String> orders = new HashSet<>();
        Set<String> amounts = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Strips a leading "订单状态" label, but only when a colon follows it, so that labelled
            // and bare state words are tested alike.
            String status = line.replaceFirst("^订单状态\\s*[:：]\\s*", "");
            // Any unpaid, failed, closed, cancelled or refund state anywhere on the page excludes
            // the page immediately, even after a success heading.
            if (status.matches("(?:待付款|待支付|等待付款|等待买家付款|等待支付|付款失败|支付失败|付款中|支付中|交易关闭|订单已取消|退款成功|退款完成|退款关闭|退款中|退款处理中)")) return result;
            if (line.matches("(?:购物车|确认订单|提交订单|全部订单|我的订单)")) return result;
            Matcher matcher = SUCCESS.matcher(line);
            // Only the first eight cleaned lines can hold the success heading.
            if (matcher.matches() && i < 8) {
                success = true;
                String amount = readMoney(lines, i, matcher.group(1) == null ? "" : matcher.group(1));
                if (amount != null) amounts.add(amount);
            }
            if (status.matches("(?:买家已付款|已付款|已支付|等待卖家发货|卖家已发货|待发货|待收货|等待买家收货|交易成功|交易完成|订单已完成)")) {
                paidState = true;
            }
            matcher = PAID.matcher(line);
            if (matcher.matches()) {
                String amount = readMoney(lines, i, matcher.group(1));
                if (amount != null) amounts.add(amount);
            }
            matcher = ORDER.matcher(line);
            if (matcher.matches()) {
                String id = matcher.group(1);
                // When the order number is on the next line, a trailing "复制" is removed before the
                // digit check.
                if (id == null && i + 1 < lines.size()) {
                    String next = lines.get(i + 1).replaceFirst("\\s*复制$", "").trim();
                    if (next.matches("[0-9]{10,40}")) id = next;
                }
                if (id != null) orders.add(id);
            }
        }
        if (orders.size() > 1) {
            result.reason = "存在多笔淘宝订单，需进入单条订单详情";
            return result;
        }
        // A payment needs either a success heading, or an order-detail heading plus a paid state
        // plus exactly one order number.
        if (!success && !(orderDetail && paidState && orders.size() == 1)) return result;
        // Zero or two or more distinct amounts leave the amount unresolved.
        if (amounts.size() != 1) {
            result.reason = "淘宝实付款金额缺失或不明确，请采集完整付款/订单详情页";
            return result;
        }
        // This is empty when only the success-heading route applied.
        String orderNumber = orders.isEmpty() ? "" : orders.iterator().next();
        String merchant = value(lines, "店铺名称|商家名称");
        String payTime = value(lines, "付款时间|支付时间");
        result.status = "matched";
        result.type = "支出";
        result.sourceCategory = "支出";
        result.amount = amounts.iterator().next();
        result.reason = "淘宝普通购物已付款";
        result.fields.put("route", "taobao-shopping-payment");
        result.fields.put("remark", "淘宝" + (merchant.isEmpty() ? "" : " " + merchant));
        result.fields.put("account", value(lines, "付款方式|支付方式"));
        result.fields.put("sourceAmount", result.amount);
        result.fields.put("sourceCategory", result.type);
        if (!orderNumber.isEmpty()) {
            result.fields.put("orderNumber", orderNumber);
            result.fields.put("billIdentity",
                    "taobao-shopping-order:" + orderNumber + "|" + result.type + "|" + result.amount);
        }
        if (!payTime.isEmpty()) {
            // payTime and transactionTime are set only when parsing gives a positive time.
            long time = Engine.parseTime(payTime, "");
            if (time > 0) {
                result.transactionTime = time;
                result.fields.put("payTime", payTime);
            }
        }
        // The pay time enters the signature only when there is no order number.
        result.signature = Engine.key("com.taobao.taobao",
                "shopping|" + orderNumber + "|" + merchant + "|" + result.amount + "|" +
                        (orderNumber.isEmpty() ? payTime : ""));
        return result;
    }
}

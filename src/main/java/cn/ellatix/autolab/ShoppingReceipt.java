/*
 * Recognises a paid order-detail screen from the Taobao or JD app and turns it into an expense
 * result. `match` first rejects any screen carrying listing, unpaid, failed, cancelled or refunded
 * phrases. It then requires both a paid-status line and an order-detail marker, and exactly one
 * order number and exactly one paid amount, before filling the result. `flashMarker` runs during
 * the line scan and, for Taobao, switches the rule, route, label and bill-identity prefix to the
 * flash variants. The signature is derived from the package plus the bill identity, so the same
 * order, type and amount always produce the same key.
 */
package cn.ellatix.autolab;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ShoppingReceipt {
    /**
     * The lookahead rejects a capture followed by another digit or dot, so a label followed by
     * "12.345" yields no amount rather than "12.34".
     */
    static final String MONEY = "([0-9]+(?:\\.[0-9]{1,2})?)(?![0-9.])";

    /**
     * True when the cleaned text is exactly a flash label, or starts with one followed by a
     * separator, or starts with the takeout-order phrase; "闪购 订单" qualifies, "闪购券" does not, and a
     * null from clean gives false.
     */
    static boolean flashMarker(String value) {
        String text = OriginalPipeline.clean(value);
        return text != null
            && (text.matches("^(?:淘宝闪购(?:订单|外卖)?|闪购)(?:$|[\\s,，:：·›>].*)")
                || text.startsWith("外卖订单"));
    }

    static Engine.Result match(String pkg, List<String> nodes) {
        boolean taobao = pkg.equals("com.taobao.taobao");
        boolean jd = pkg.equals("com.jingdong.app.mall");
        if (!taobao && !jd) return null;
        List<String> lines = ShoppingPayment.lines(nodes);
        String all = String.join("\n", lines);
        // One such phrase anywhere on the joined screen vetoes it, even when paid-status lines are
        // also present.
        if (all.matches("(?s).*(全部订单已选中|全部订单 已选中|搜索订单|合并付款|货到付款|等待买家付款|等待付款|待支付|支付失败|订单已取消|交易关闭|退款成功).*"))
            return null;
        boolean payment = false;
        boolean flash = false;
        boolean flashPreparing = false;
        boolean instantDelivery = false;
        boolean orderDetail = all.contains("订单详情") || all.contains("订单信息");
        // A completion or shipping status in the first four lines marks an order detail even
        // without a detail heading; whitespace is stripped first and one trailing arrow is
        // allowed.
        for (int index = 0; index < Math.min(4, lines.size()); index++) {
            String compact = lines.get(index).replaceAll("\\s+", "");
            if (compact.matches("(?:交易成功|交易完成|订单已完成|订单已送到指定位置|订单已送达|正在出库)[>›»]?")) {
                orderDetail = true;
            }
        }
        for (String line : lines) {
            String value = line.replaceAll("\\s+", "");
            // Status lines must match whole after whitespace removal; for JD only, any line
            // starting with the outbound phrase also counts as paid.
            if (value.matches("(?:交易成功|交易完成|买家已付款|已付款|已支付|待发货|待收货|卖家已发货|等待卖家发货|等待买家收货|订单已完成|订单已送达|订单已送到指定位置)[>›»]?")
                || (jd && value.startsWith("正在出库"))) payment = true;
            if (flashMarker(line)) flash = true;
            if (value.equals("商家正在备餐") || value.equals("商家已接单")) flashPreparing = true;
            if (value.contains("京东秒送") || value.contains("京东外卖")) instantDelivery = true;
        }
        // A Taobao flash order that the merchant is preparing or has accepted counts as paid
        // without a paid-status line.
        if (taobao && flash && flashPreparing) payment = true;
        if (!payment || !orderDetail) return null;
        Set<String> orders = new HashSet<>();
        Set<String> amounts = new HashSet<>();
        // Compacts "订单信息 共 3 项" so the order pattern's optional count group can match it and still
        // reach the digits that follow.
        all = all.replaceAll("订单信息\\s*共\\s*([0-9]+)\\s*项", "订单信息共$1项");
        // Takes 10 to 40 digits after an order label; the lookahead stops a longer run being cut
        // short, and the set collapses repeats of one number while two distinct numbers reject the
        // screen.
        Pattern order = Pattern.compile("订单(?:编号|号|信息(?:共[0-9]+项)?)\\s*[:：]?\\s*([0-9]{10,40})(?![0-9])");
        Matcher orderMatcher = order.matcher(all);
        while (orderMatcher.find()) orders.add(orderMatcher.group(1));
        if (orders.size() != 1) return null;
        Pattern paid = Pattern.compile("(?:实付款|实付价|实付金额|实际支付|实付)\\s*[:：]?\\s*[¥￥]?\\s*" + MONEY);
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            Matcher matcher = paid.matcher(line);
            while (matcher.find()) {
                String value = Engine.normalize(matcher.group(1));
                if (value != null) amounts.add(value);
            }
            // A label standing alone on its line means the amount sits on the following lines.
            if (line.replaceAll("\\s+", "").matches("(?:实付款|实付价|实付金额|实际支付|实付)[:：]?")) {
                String next = index + 1 < lines.size() ? lines.get(index + 1) : "";
                String value = ShoppingPayment.readAmount(lines, index + 1, true);
                if (value != null) amounts.add(value);
                else if (jd && next.contains("合计")) {
                    Matcher sum = Pattern.compile("合计\\s*[¥￥]\\s*" + MONEY).matcher(next);
                    if (sum.find()) amounts.add(Engine.normalize(sum.group(1)));
                }
            }
            if (jd && line.contains("实付款") && line.contains("合计")) {
                Matcher sum = Pattern.compile("合计\\s*[¥￥]\\s*" + MONEY).matcher(line);
                if (sum.find()) amounts.add(Engine.normalize(sum.group(1)));
            }
        }
        // The total branches add the normalised value without a null check, so a null entry is
        // dropped before counting.
        amounts.remove(null);
        // Conflicting amounts, such as 25.00 inline and 30.00 in a total, reject the screen rather
        // than guessing.
        if (amounts.size() != 1) return null;
        String orderId = orders.iterator().next();
        String finalAmount = amounts.iterator().next();
        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.type = "支出";
        result.sourceCategory = "支出";
        result.amount = finalAmount;
        result.rule = taobao ? (flash ? "compat:taobao:flash-payment" : "compat:taobao:shopping-payment")
            : "compat:jd:shopping-payment";
        String label = taobao ? (flash ? "淘宝闪购" : "淘宝") : (instantDelivery ? "京东秒送" : "京东");
        result.reason = label + "已付款订单详情";
        result.fields.put("route", taobao ? (flash ? "taobao-flash-payment" : "taobao-shopping-payment") : "jd-shopping-payment");
        result.fields.put("remark", label);
        result.fields.put("orderNumber", orderId);
        result.fields.put("sourceAmount", finalAmount);
        result.fields.put("sourceCategory", result.type);
        result.fields.put("billIdentity", (taobao ? (flash ? "taobao-order:" : "taobao-shopping-order:") : "jd-shopping-order:")
            + orderId + "|" + result.type + "|" + finalAmount);
        // Searches the joined text and keeps at most 30 characters up to the line end after the
        // payment-method label.
        Matcher account = Pattern.compile("(?:支付方式|付款方式)\\s*[:：]?\\s*([^\\n]{1,30})").matcher(all);
        if (account.find()) result.fields.put("account", account.group(1).trim());
        // Only a full year-month-day hour:minute:second form is read, and payTime is set only when
        // parseTime returns a positive value.
        Matcher paidTime = Pattern.compile("(?:付款时间|支付时间)\\s*[:：]?\\s*([0-9]{4}-[0-9]{1,2}-[0-9]{1,2} [0-9]{1,2}:[0-9]{2}:[0-9]{2})").matcher(all);
        if (paidTime.find()) {
            long millis = Engine.parseTime(paidTime.group(1), "");
            if (millis > 0) { result.transactionTime = millis; result.fields.put("payTime", paidTime.group(1)); }
        }
        result.signature = Engine.key(pkg, result.fields.get("billIdentity"));
        return result;
    }
}

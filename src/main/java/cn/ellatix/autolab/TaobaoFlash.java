/*
 * Decides whether a Taobao flash or takeout screen shows a completed payment. Rows are cleaned and
 * blank ones dropped. The result starts as excluded and stays that way unless no failure phrase
 * appears, a success or fulfilment row is seen, exactly one amount is found, and either a success
 * row or a valid order number exists. `value` reads a labelled field either from the rest of its
 * row or from the next row.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TaobaoFlash {
    private static final Pattern PAID = Pattern.compile("^(?:实付款|实付金额|实付|实际支付|实际付款|支付金额)[:：]?\\s*([¥￥]?\\s*[0-9]+(?:\\.[0-9]{1,2})?元?)?$");
    private static final Pattern SUCCESS = Pattern.compile("^支付成功(?:[¥￥]\\s*[0-9]+(?:\\.[0-9]{1,2})?元?)?$");

    /**
     * Collapses a row made of two identical comma-separated halves, such as "闪购,闪购", into one
     * half; a null from clean becomes an empty string.
     */
    private static String clean(String value) {
        String text = OriginalPipeline.clean(value);
        if (text == null) return "";
        String[] parts = text.split(",", -1);
        return parts.length == 2 && parts[0].equals(parts[1]) ? parts[0] : text;
    }

    static Engine.Result match(List<String> lines) {
        List<String> rows = new ArrayList<>();
        for (String item : lines) {
            String text = clean(item);
            if (!text.isEmpty()) rows.add(text);
        }
        // The list's string form is searched for substrings, whereas the bare flash label has to
        // be a whole row.
        String block = rows.toString();
        boolean flash = block.contains("淘宝闪购") || rows.contains("闪购") || block.contains("外卖订单");
        if (!flash) return null;
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.rule = "compat:taobao:flash-payment";
        result.reason = "闪购订单尚未确认付款成功";
        boolean successSeen = false;
        boolean fulfillmentSeen = false;
        for (String row : rows) {
            // Any row that starts with an unpaid, failed, cancelled, closed or refunded phrase
            // returns the excluded result at once, whatever earlier rows showed.
            if (row.matches("(?:待付款|待支付|等待付款|等待支付|付款失败|支付失败|订单已取消|交易关闭|退款成功|退款完成)(?:.*)"))
                return result;
            if (SUCCESS.matcher(row).matches()) successSeen = true;
            // Fulfilment phrases must equal the whole row, not merely appear in it.
            if (row.matches("(?:等待商家接单|商家已接单|骑手正在配送|骑手已接单|订单已完成|订单已送达|已送达|已支付|已付款)"))
                fulfillmentSeen = true;
        }
        if (!successSeen && !fulfillmentSeen) return result;
        Set<String> amounts = new HashSet<>();
        for (int index = 0; index < rows.size(); index++) {
            // A label row may hold the amount inline. Otherwise the next row is used, skipping a
            // row that is only a currency sign; for example, rows "实付款", "¥", "23.5" yield "23.5".
            Matcher match = PAID.matcher(rows.get(index));
            if (match.matches()) {
                String candidate = match.group(1);
                if (candidate == null && index + 1 < rows.size()) candidate = rows.get(index + 1);
                if ("¥".equals(candidate) || "￥".equals(candidate)) {
                    if (index + 2 < rows.size()) candidate = rows.get(index + 2);
                }
                String amount = candidate == null ? null : Engine.normalize(candidate);
                if (amount != null) amounts.add(amount);
            }
            if (successSeen && SUCCESS.matcher(rows.get(index)).matches()) {
                // Drops the four-character success prefix, so "支付成功¥18.80" leaves "¥18.80" for
                // normalising, and a bare success row falls back to the following rows.
                String candidate = rows.get(index).substring(4).trim();
                if (candidate.isEmpty() && index + 1 < rows.size()) candidate = rows.get(index + 1);
                if ("¥".equals(candidate) || "￥".equals(candidate)) {
                    if (index + 2 < rows.size()) candidate = rows.get(index + 2);
                }
                String amount = candidate == null ? null : Engine.normalize(candidate);
                if (amount != null) amounts.add(amount);
            }
        }
        // Both a missing amount and conflicting amounts keep the result excluded with a reason
        // that waits for a fuller page.
        if (amounts.size() != 1) {
            result.reason = "闪购付款金额缺失或不明确，等待完整页面";
            return result;
        }
        String order = value(rows, "订单编号|订单号");
        String merchant = value(rows, "商家名称|店铺名称");
        String paidTime = value(rows, "支付时间|付款时间");
        // A fulfilment-only page without a 10 to 40 digit order number stays excluded with the
        // default reason.
        if (successSeen || order.matches("[0-9]{10,40}")) {
            result.status = "matched";
            result.type = "支出";
            result.sourceCategory = "支出";
            result.amount = amounts.iterator().next();
            result.reason = "淘宝闪购付款成功";
            result.fields.put("route", "taobao-flash-payment");
            result.fields.put("remark", "淘宝闪购" + (merchant.isEmpty() ? "" : " " + merchant));
            result.fields.put("account", value(rows, "支付方式|付款方式"));
            result.fields.put("sourceAmount", result.amount);
            result.fields.put("sourceCategory", result.type);
            if (!paidTime.isEmpty()) {
                long millis = Engine.parseTime(paidTime, "");
                if (millis > 0) { result.transactionTime = millis; result.fields.put("payTime", paidTime); }
            }
            // The bill identity is only set for a valid order number, whereas the signature below
            // is always built, even when the order or merchant is empty.
            if (order.matches("[0-9]{10,40}"))
                result.fields.put("billIdentity", "taobao-order:" + order + "|" + result.type + "|" + result.amount);
            result.signature = Engine.key("com.taobao.taobao", order + "|" + merchant + "|" + result.type + "|" + result.amount);
        }
        return result;
    }

    /**
     * Returns the first row starting with any of the labels, taking the text after the label, or
     * the next row when that text is empty; returns "" when no row matches or the label row is
     * last.
     */
    private static String value(List<String> rows, String labels) {
        Pattern pattern = Pattern.compile("^(?:" + labels + ")[:：]?\\s*(.*)$");
        for (int index = 0; index < rows.size(); index++) {
            Matcher match = pattern.matcher(rows.get(index));
            if (!match.matches()) continue;
            return match.group(1).isEmpty() ? (index + 1 < rows.size() ? rows.get(index + 1) : "") : match.group(1);
        }
        return "";
    }
}

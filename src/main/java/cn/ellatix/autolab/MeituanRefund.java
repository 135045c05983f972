package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Returns null when the rows are not a refund page, and an excluded result when the page is
 * incomplete or not yet finished. Only a completed refund returns a match.
 */
final class MeituanRefund {
    private static final Pattern MONEY = Pattern.compile("[+＋][¥￥]?\\s*([0-9]+(?:\\.[0-9]{1,2})?)(?:元)?");
    private static final Pattern TIME = Pattern.compile("20[0-9]{2}-[0-9]{1,2}-[0-9]{1,2}\\s+[0-9]{1,2}:[0-9]{2}:[0-9]{2}");

    static Engine.Result match(List<String> rawNodes) {
        List<String> nodes = new ArrayList<>();
        for (String node : rawNodes) {
            if (node == null) continue;
            // Rows holding comma-joined text are split into separate rows. The -1 limit keeps
            // trailing empty pieces, which the isEmpty check then drops.
            for (String part : node.split(",", -1)) {
                String cleaned = OriginalPipeline.clean(part);
                if (cleaned != null && !cleaned.isEmpty()) nodes.add(cleaned);
            }
        }
        int header = -1;
        for (int i = 0; i < nodes.size(); i++) {
            // The header must have at least one character after the separator. The first such row
            // wins.
            if (nodes.get(i).matches("退款[-－—:：].+")) { header = i; break; }
        }
        if (header < 0 || (!nodes.contains("账单详情") && !nodes.contains("退款进度")))
            return null;

        Engine.Result excluded = new Engine.Result();
        excluded.status = "excluded";
        excluded.reason = "美团退款尚未完成，或退款详情尚不完整";

        int refundTo = nodes.indexOf("退款至");
        int progress = nodes.indexOf("退款进度");
        // Requires header < "退款至" < "退款进度", plus one row after "退款至" to read the account from.
        if (refundTo <= header || refundTo + 1 >= nodes.size() || progress <= refundTo)
            return excluded;
        // Scanning stops at "退款成功" and covers at most the nine rows after the header. Only amounts
        // above the success row count.
        boolean success = false;
        Set<String> summaryAmounts = new HashSet<>();
        // Collect the positive amounts shown between the header and the
        // refund destination; a lone "+" row carries its amount on the next row.
        for (int i = header + 1; i < Math.min(refundTo, header + 10); i++) {
            String value = nodes.get(i);
            if (value.equals("退款成功")) {
                success = true;
                break;
            }
            if ((value.equals("+") || value.equals("＋")) && i + 1 < refundTo) {
                String amount = Engine.normalize(nodes.get(i + 1));
                if (amount != null) summaryAmounts.add(amount);
                continue;
            }
            Matcher m = MONEY.matcher(value);
            if (m.matches()) {
                String amount = Engine.normalize(m.group(1));
                if (amount != null) summaryAmounts.add(amount);
            }
        }
        // Repeats of one amount collapse in the set. Two different amounts, or none, make the page
        // ambiguous.
        String amount = success && summaryAmounts.size() == 1
                ? summaryAmounts.iterator().next() : null;
        if (amount == null) return excluded;

        String payTime = "";
        // Only the first "退款完成" row after progress is used. Its time is looked for in that row and
        // the next three.
        for (int i = progress + 1; i < nodes.size(); i++) {
            if (!nodes.get(i).startsWith("退款完成")) continue;
            // Look for the completion time within the next few rows, stopping
            // at the next refund progress step.
            for (int j = i; j < Math.min(nodes.size(), i + 4); j++) {
                if (j > i && (nodes.get(j).startsWith("退款处理中") || nodes.get(j).startsWith("退款已受理"))) break;
                Matcher time = TIME.matcher(nodes.get(j));
                if (time.find()) { payTime = time.group(); break; }
            }
            break;
        }
        if (payTime.isEmpty()) return excluded;

        long occurredAt = Engine.parseTime(payTime, "");
        if (occurredAt <= 0) return excluded;
        String merchant = nodes.get(header).replaceFirst("^退款[-－—:：]", "").trim();
        // Strips arrow marks from the destination row, so only the account name is kept.
        String account = nodes.get(refundTo + 1).replaceAll("[>›〉》]", "").trim();
        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.type = "收入";
        result.sourceCategory = result.type;
        result.amount = amount;
        result.rule = "compat:meituan:refund-completed";
        result.reason = "美团退款成功";
        result.transactionTime = occurredAt;
        result.fields.put("remark", "美团退款 · " + merchant);
        result.fields.put("account", account);
        result.fields.put("route", "meituan-refund");
        result.fields.put("sourceAmount", amount);
        result.fields.put("sourceCategory", result.type);
        result.fields.put("payTime", payTime);
        result.fields.put("refund", "true");
        // The identity is built from merchant, amount and time, so rescanning the same refund
        // gives the same signature.
        result.fields.put("billIdentity", Engine.key("com.sankuai.meituan",
                "refund|" + merchant + "|" + amount + "|" + occurredAt));
        result.signature = result.fields.get("billIdentity");
        return result;
    }
}

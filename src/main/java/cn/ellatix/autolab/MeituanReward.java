package cn.ellatix.autolab;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MeituanReward {
    static Engine.Result match(List<String> rawNodes) {
        return match(rawNodes, System.currentTimeMillis());
    }

    /**
     * nowMillis supplies the year for times shown without one.
     */
    static Engine.Result match(List<String> rawNodes, long nowMillis) {
        List<String> nodes = new ArrayList<>();
        for (String raw : rawNodes) {
            String node = OriginalPipeline.clean(raw);
            if (node != null && !node.isEmpty()) nodes.add(node);
        }
        // Uses the last balance-detail title and the first reward title. The reward title must
        // come after it.
        int detail = nodes.lastIndexOf("余额详情");
        int reward = nodes.indexOf("试吃官奖励");
        if (detail < 0 || reward <= detail) return null;

        Engine.Result excluded = new Engine.Result();
        excluded.rule = "compat:meituan:taster-reward";
        excluded.status = "excluded";
        excluded.reason = "试吃官奖励详情尚不完整或不是已入账收入";
        int typeLabel = nodes.indexOf("交易类型");
        int timeLabel = nodes.indexOf("交易时间");
        int serialLabel = nodes.indexOf("流水单号");
        // The three labels must follow the reward title in the order type, time, serial. Otherwise
        // the page is excluded.
        if (typeLabel <= reward || timeLabel <= typeLabel || serialLabel <= timeLabel)
            return excluded;
        if (!"收入".equals(value(nodes, typeLabel, timeLabel))) return excluded;

        // Exactly one credit amount must appear between the balance-detail
        // title and the reward title.
        Set<String> detailAmounts = new HashSet<>();
        String detailZone = WeChatReceipt.compact(nodes.subList(detail + 1, reward));
        Matcher detailMoney = Pattern
                .compile("\\+[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)(?:元)?")
                .matcher(detailZone);
        while (detailMoney.find()) {
            String normalized = Engine.normalize(detailMoney.group(1));
            if (normalized != null) detailAmounts.add(normalized);
        }
        if (detailAmounts.size() != 1) return excluded;
        String amount = detailAmounts.iterator().next();
        // Nothing but credit amounts may appear in that span.
        String compactDetailZone = detailZone.replaceAll(
                "\\+[¥￥]?[0-9]+(?:\\.[0-9]{1,2})?(?:元)?", "");
        // After every credit token is removed, the span must be empty. Any other text between the
        // titles excludes the page.
        if (!compactDetailZone.isEmpty()) return excluded;

        String payTime = value(nodes, timeLabel, serialLabel);
        String serial = value(nodes, serialLabel, nodes.size());
        // A serial of 10–40 digits is required. It alone keys the signature and the bill identity.
        if (!serial.matches("[0-9]{10,40}")) return excluded;
        long occurredAt = parseTime(payTime, nowMillis);
        if (occurredAt <= 0) return excluded;

        // If an order-detail amount is shown, it must equal the credit amount.
        int orderDetail = nodes.indexOf("订单详情");
        if (orderDetail >= 0 && orderDetail + 1 < nodes.size()) {
            // The order amount must match only when it parses. Unparseable text there does not
            // block the match.
            String orderAmount = Engine.normalize(value(nodes, orderDetail, nodes.size()));
            if (orderAmount != null && !amount.equals(orderAmount)) return excluded;
        }

        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.type = "收入";
        result.sourceCategory = result.type;
        result.amount = amount;
        result.reason = "美团试吃官奖励到账";
        result.transactionTime = occurredAt;
        result.fields.put("route", "meituan-taster-reward");
        result.fields.put("remark", "美团试吃官奖励");
        result.fields.put("account", "美团余额");
        result.fields.put("sourceAmount", amount);
        result.fields.put("sourceCategory", result.type);
        result.fields.put("serialNumber", serial);
        // Written in full form, so a year-less source time is stored with its inferred year.
        result.fields.put("payTime", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(occurredAt)));
        result.signature = Engine.key("com.sankuai.meituan", "taster-reward|" + serial);
        result.fields.put("billIdentity", "meituan-taster-reward:" + serial);
        return result;
    }

    /**
     * Returns the first row after the label that differs from it, skipping repeated label rows.
     * Returns "" if no such row comes before stop.
     */
    private static String value(List<String> nodes, int labelIndex, int stop) {
        int index = labelIndex + 1;
        while (index < stop && nodes.get(index).equals(nodes.get(labelIndex))) index++;
        return index < stop ? nodes.get(index) : "";
    }

    /**
     * Accepts only "yyyy-MM-dd HH:mm:ss" or "MM-dd HH:mm:ss" and returns 0 otherwise. Non-lenient
     * parsing rejects impossible days.
     */
    private static long parseTime(String value, long nowMillis) {
        boolean complete = value.matches("20[0-9]{2}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}");
        if (!complete && !value.matches("[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"))
            return 0;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        String normalized = complete ? value : now.get(Calendar.YEAR) + "-" + value;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(normalized, position);
        if (parsed == null || position.getIndex() != normalized.length()) return 0;
        // A late-December time read in early January would land about a year ahead, so it is
        // reparsed with the previous year.
        if (!complete && parsed.getTime() > nowMillis + 24L * 60L * 60L * 1000L) {
            // A year-less date more than a day ahead belongs to the previous year.
            normalized = (now.get(Calendar.YEAR) - 1) + "-" + value;
            position = new ParsePosition(0);
            parsed = format.parse(normalized, position);
            if (parsed == null || position.getIndex() != normalized.length()) return 0;
        }
        return parsed.getTime();
    }
}

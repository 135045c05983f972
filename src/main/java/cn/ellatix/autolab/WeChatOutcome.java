package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WeChat transfer and red-packet detail pages opened from a chat: what was received or sent, or
 * what still waits for the other side.
 */
final class WeChatOutcome {
    /** Two decimals are required, so a bare number in a greeting is not read as an amount. */
    private static final Pattern MONEY = Pattern.compile("[¥￥]?\\s*([0-9]+\\.[0-9]{2})(?:元)?");
    private static final Pattern SINGLE = Pattern.compile("红包金额([0-9]+(?:\\.[0-9]{1,2})?)元(.*)");
    private static final Pattern PACKETS = Pattern.compile("([0-9]{1,4})个红包共([0-9]+(?:\\.[0-9]{1,2})?)元.*");
    /** "已领取2/5个，共3.00/10.00元": the total after the slash is what was sent. */
    private static final Pattern CLAIMED = Pattern.compile(
            "已领取[0-9]+/([0-9]{1,4})个[,，]共[0-9.]+/([0-9]+(?:\\.[0-9]{1,2})?)元.*");

    static final class Outcome {
        final String id;
        final boolean waiting;
        final String reason;
        final String type;
        final BigDecimal amount;

        Outcome(String id, boolean waiting, String reason, String type, BigDecimal amount) {
            this.id = id;
            this.waiting = waiting;
            this.reason = reason;
            this.type = type;
            this.amount = amount;
        }
    }

    private static List<String> lines(List<String> nodes) {
        List<String> lines = new ArrayList<>();
        for (String value : nodes) {
            String clean = OriginalPipeline.clean(value);
            if (clean != null && !clean.isEmpty()) lines.add(clean);
        }
        return lines;
    }

    private static BigDecimal money(String text) {
        Matcher m = MONEY.matcher(text);
        String value = m.matches() ? Engine.normalize(m.group(1)) : null;
        return value == null ? null : new BigDecimal(value);
    }

    static Outcome match(List<String> nodes) {
        List<String> lines = lines(nodes);
        if (lines.contains("转账时间")) return transfer(lines);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith("发出的红包")) return redPacket(lines, i);
        }
        return null;
    }

    private static Outcome transfer(List<String> lines) {
        for (int i = 0; i + 1 < lines.size(); i++) {
            String status = lines.get(i);
            boolean waiting = status.matches("待.{0,16}收款");
            // The amount sits right under the status. A bill-detail page puts its status after a
            // "当前状态" label instead and is left to the detail state machine.
            BigDecimal amount = money(lines.get(i + 1));
            if (!(waiting || status.endsWith("已收款")) || amount == null) continue;
            boolean received = status.equals("已收款") || status.equals("你已收款")
                    || status.equals("待你收款") || status.equals("待收款");
            String id = received ? "transfer-received" : "transfer-sent";
            String type = received ? "收入" : "支出";
            if (waiting) {
                return new Outcome(id, true, received ? "转账待你确认收款" : "转账等待对方收款", type, null);
            }
            return new Outcome(id, false, received ? "微信转账已收款" : "微信转账对方已收款", type, amount);
        }
        return null;
    }

    private static Outcome redPacket(List<String> lines, int heading) {
        // A receiver's page also shows the packet summary, so "已存入零钱" is looked for first.
        for (int i = heading + 1; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("已存入零钱")) continue;
            BigDecimal amount = null;
            for (int j = i - 1; j > heading && amount == null; j--) amount = money(lines.get(j));
            return new Outcome("red-packet-received", false, "微信红包已存入零钱", "收入", amount);
        }
        for (int i = heading + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher single = SINGLE.matcher(line);
            if (single.matches()) {
                // An unclaimed packet is refunded later, so it is not booked yet.
                if (single.group(2).contains("等待对方领取")) {
                    return new Outcome("red-packet-sent", true, "红包等待对方领取", "支出", null);
                }
                return new Outcome("red-packet-sent", false, "微信红包已被领取", "支出", decimal(single.group(1)));
            }
            Matcher packets = PACKETS.matcher(line);
            Matcher claimed = CLAIMED.matcher(line);
            String count = packets.matches() ? packets.group(1) : claimed.matches() ? claimed.group(1) : null;
            if (count == null) continue;
            String total = packets.matches() ? packets.group(2) : claimed.group(2);
            boolean group = Integer.parseInt(count) > 1;
            return new Outcome(group ? "red-packet-group-sent" : "red-packet-sent", false,
                    group ? "微信群红包已发出" : "微信红包已被领取", "支出", decimal(total));
        }
        return null;
    }

    private static BigDecimal decimal(String text) {
        String value = Engine.normalize(text);
        return value == null ? null : new BigDecimal(value);
    }

    /** Adds the billIdentity given by the page's own transfer or order number. */
    static void identify(Engine.Result result, List<String> nodes) {
        List<String> lines = lines(nodes);
        for (int i = 0; i + 1 < lines.size(); i++) {
            String label = lines.get(i);
            String number = lines.get(i + 1);
            if ((label.equals("转账单号") || label.equals("订单号")) && number.matches("[0-9]{10,}")) {
                result.fields.put("billIdentity",
                        (label.equals("转账单号") ? "wechat-transfer:" : "wechat-order:") + number);
                return;
            }
        }
    }
}

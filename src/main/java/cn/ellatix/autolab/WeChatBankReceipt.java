/*
 * Turns the latest WeChat bank transaction alert in screen text into an income or expense result.
 * matchPage cleans the lines and finds the last "交易提醒" heading. It returns null when that heading
 * is missing or when another kind of notice follows it. Inside the block, the labels for time,
 * type, currency, amount and description, followed by "查看详情", must appear in that order. The
 * method reads the value after each label and accepts only RMB, a type carrying a card tail, a
 * full date-time and a non-negative amount. Other failures inside the block yield an excluded
 * result.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WeChatBankReceipt {
    static final String RULE = "compat:wechat:bank-transaction";
    /**
     * Group 1 is income or expense and group 2 is the four-digit card tail. Both half-width and
     * full-width brackets are accepted.
     */
    private static final Pattern TYPE = Pattern.compile(
            "(收入|支出)[（(]尾号([0-9]{4})(储蓄账户|储蓄卡账户|账户)[）)]");

    private static String clean(String text) {
        String value = OriginalPipeline.clean(text);
        if (value == null) return "";
        String[] parts = value.split(",", -1);
        return parts.length == 2 && parts[0].equals(parts[1]) ? parts[0] : value;
    }

    /**
     * Skips repeated copies of the label. The value must lie before end, which is the index of the
     * next label, or "" is returned.
     */
    private static String value(List<String> nodes, String label, int end) {
        int index = nodes.indexOf(label);
        if (index < 0) return "";
        int next = index + 1;
        while (next < end && nodes.get(next).equals(label)) next++;
        return next < end ? nodes.get(next) : "";
    }

    static Engine.Result matchPage(List<String> original) {
        List<String> lines = new ArrayList<>();
        for (String text : original) {
            String value = clean(text);
            if (!value.isEmpty()) lines.add(value);
        }
        int start = -1;
        // Keeps the last heading, so older alerts above it are ignored.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).equals("交易提醒")) start = i;
        if (start < 0) return null;
        for (int i = start + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            // Returns null rather than an excluded result when a later notice is found.
            if (WeChatPayLater.boundary(line)
                    || WeChatRenewal.heading(line)
                    || line.equals("退款到账通知")
                    || line.equals("收款到账通知")
                    || WeChatTimeline.incomeNotice(line)
                    || WeChatTimeline.paymentNotice(line)) return null;
        }
        List<String> block = lines.subList(start, lines.size());
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.rule = RULE;
        result.reason = "最新银行交易提醒尚不完整，忽略上方历史交易";

        int time = block.indexOf("交易时间");
        int type = block.indexOf("交易类型");
        int currency = block.indexOf("交易币种");
        int amount = block.indexOf("交易金额");
        int instruction = block.indexOf("交易说明");
        int footer = block.indexOf("查看详情");
        // indexOf finds first occurrences, so a missing label (-1) or a label out of order fails
        // this chain of comparisons.
        if (time < 0 || type <= time || currency <= type || amount <= currency
                || instruction <= amount || footer <= instruction) return result;

        String bankAt = value(block, "交易时间", type);
        String direction = value(block, "交易类型", currency);
        String unit = value(block, "交易币种", amount);
        String rawMoney = value(block, "交易金额", instruction);
        if (!unit.equals("人民币")) {
            result.reason = "银行交易提醒币种不支持，暂不记账";
            return result;
        }
        Matcher kind = TYPE.matcher(direction);
        if (!kind.matches()) return result;
        // Requires a year starting with "20", year, month and day markers, and a time with
        // seconds.
        if (!bankAt.matches("20[0-9]{2}年[0-9]{1,2}月[0-9]{1,2}日\\s+[0-9]{1,2}:[0-9]{2}:[0-9]{2}")) return result;
        long at = Engine.parseTime(bankAt, "");
        String number = Engine.normalize(rawMoney);
        // An amount text starting with "-" or a time that is not positive keeps the page excluded.
        if (at <= 0 || number == null || rawMoney.startsWith("-")) return result;

        String tail = kind.group(2);
        String category = kind.group(1);
        String account = "银行卡（尾号" + tail + "）";
        // A fresh Result replaces the excluded one.
        result = new Engine.Result();
        result.status = "matched";
        result.type = category;
        result.sourceCategory = category;
        result.amount = number;
        result.rule = RULE;
        result.reason = "微信最新银行交易提醒";
        result.transactionTime = at;
        result.fields.put("route", "wechat-bank-transaction");
        result.fields.put("remark", "银行卡" + category + "（尾号" + tail + "）");
        result.fields.put("account", account);
        result.fields.put("cardTail", tail);
        result.fields.put("payTime", bankAt);
        result.fields.put("currency", unit);
        result.fields.put("sourceAmount", number);
        result.fields.put("sourceCategory", category);
        // The identity combines card tail, direction, currency, amount and time.
        String identity = Engine.key("com.tencent.mm",
                "bank-card" + "|" + tail + "|" + category + "|" + unit + "|" + number + "|" + at);
        result.fields.put("billIdentity", "wechat-bank:" + identity);
        result.signature = identity;
        return result;
    }
}

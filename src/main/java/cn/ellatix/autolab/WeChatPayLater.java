package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** WeChat pay-later (分付) notices: spending notices are booked, repayment and bill notices are not. */
final class WeChatPayLater {
    static final String RULE = "compat:wechat:pay-later";
    private static final Pattern HEADING = Pattern.compile("^分付(.{2,8}?)(?:提醒|通知)$");

    /** A pay-later heading starts another card for the neighbouring matchers. */
    static boolean boundary(String text) {
        return HEADING.matcher(text.replaceAll("\\s", "")).matches();
    }

    static Engine.Result matchPage(List<String> nodes) {
        List<String> lines = new ArrayList<>();
        for (String value : nodes) {
            String clean = OriginalPipeline.clean(value);
            if (clean != null && !clean.trim().isEmpty()) lines.add(clean.trim());
        }
        int start = -1;
        // The last heading wins, so the most recent notice is the one parsed.
        for (int i = 0; i < lines.size(); i++) if (boundary(lines.get(i))) start = i;
        if (start < 0) return null;
        // A newer notice of another kind below it belongs to the other matchers.
        for (int i = start + 1; i < lines.size(); i++) if (WeChatRenewal.boundary(lines.get(i))) return null;
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.rule = RULE;
        Matcher heading = HEADING.matcher(lines.get(start).replaceAll("\\s", ""));
        heading.matches();
        // Repayments move money between own accounts and bill notices move none.
        if (!heading.group(1).startsWith("消费")) {
            result.reason = "分付还款或账单通知，不记账";
            return result;
        }
        result.reason = "最新分付消费通知尚不完整";
        List<String> card = lines.subList(start, lines.size());
        int amountAt = card.indexOf("消费金额");
        int merchantAt = card.indexOf("商户名称");
        int timeAt = card.indexOf("消费时间");
        // Each value is the node right after its label, and the labels come in this order.
        if (amountAt < 0 || merchantAt != amountAt + 2 || timeAt != merchantAt + 2
                || timeAt + 1 >= card.size()) return result;
        String amount = Engine.normalize(card.get(amountAt + 1));
        String merchant = card.get(merchantAt + 1);
        String time = card.get(timeAt + 1);
        long transactionTime = Engine.parseTime(time, "");
        if (amount == null || transactionTime <= 0) return result;
        result.status = "matched";
        result.type = "支出";
        result.sourceCategory = "支出";
        result.amount = amount;
        result.reason = "微信分付消费";
        result.transactionTime = transactionTime;
        result.fields.put("route", "wechat-pay-later");
        result.fields.put("remark", merchant);
        result.fields.put("account", "微信分付");
        result.fields.put("payTime", time);
        result.fields.put("sourceAmount", amount);
        result.fields.put("sourceCategory", "支出");
        result.signature = Engine.key("com.tencent.mm", "pay-later|" + merchant + "|" + time + "|" + amount);
        result.fields.put("billIdentity", "wechat-pay-later:" + result.signature);
        return result;
    }
}

package cn.ellatix.autolab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WeChat payment-received cards ("收款到账通知"): a QR-code receipt with its daily summary, or a
 * receipt paid by a merchant.
 */
final class WeChatReceipt {
    private static final Pattern SUMMARY = Pattern.compile("今日第([0-9]+)笔收款[,，]共计[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)");

    /** Joins the texts with their blanks removed, so callers can index labels inside it. */
    static String compact(List<String> texts) {
        StringBuilder out = new StringBuilder();
        for (String text : texts) if (text != null) out.append(text.replaceAll("\\s", ""));
        return out.toString();
    }

    static Engine.Result matchPage(List<String> texts) {
        List<String> lines = new ArrayList<>();
        for (String value : texts) {
            String clean = OriginalPipeline.clean(value);
            if (clean != null && !clean.trim().isEmpty()) lines.add(clean.trim());
        }
        int start = -1;
        // The last title wins, so only the newest card is read.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).equals("收款到账通知")) start = i;
        if (start < 0) return null;
        List<String> card = lines.subList(start, lines.size());
        boolean merchantCard = card.contains("付款商家");
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.rule = merchantCard ? "compat:wechat:merchant-receipt" : "compat:wechat:qr-receipt-card";
        result.reason = "最新收款到账通知尚不完整";
        String compact = compact(card);
        int amountAt = compact.indexOf("收款金额");
        if (amountAt < 0) return result;
        // The amount block ends at the next label, so the daily total is not read as the amount.
        String block = compact.substring(amountAt + 4).split("付款方备注|付款商家|汇总|收款方式|到账时间|备注", 2)[0];
        Matcher matcher = Pattern.compile("[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)").matcher(block);
        Set<String> amounts = new HashSet<>();
        while (matcher.find()) {
            String amount = Engine.normalize(matcher.group(1));
            if (amount != null) amounts.add(amount);
        }
        if (amounts.size() != 1) return result;
        String amount = amounts.iterator().next();
        String note = value(card, "付款方备注");
        if (merchantCard) {
            String merchant = value(card, "付款商家");
            String time = value(card, "到账时间");
            long transactionTime = Engine.parseTime(time, "");
            if (merchant.isEmpty() || transactionTime <= 0) return result;
            String account = value(card, "收款方式");
            Engine.Result matched = matched(result.rule, amount, merchant + " 收款入账",
                    account.isEmpty() ? "零钱" : account, note);
            matched.reason = "微信商家付款到账";
            matched.transactionTime = transactionTime;
            matched.fields.put("payTime", time);
            // The receipt's own arrival time makes it stable across repeated reads.
            matched.signature = Engine.key("com.tencent.mm", merchant + "|" + time + "|" + amount + "|" + note);
            matched.fields.put("billIdentity", "wechat-merchant-receipt:" + matched.signature);
            return matched;
        }
        Matcher summary = SUMMARY.matcher(compact);
        if (!summary.find()) return result;
        // The summary counts today's receipts, so a notice from an earlier day is history.
        for (int i = start - 1; i >= Math.max(0, start - 3); i--) {
            String line = lines.get(i);
            if (WeChatRenewal.boundary(line)) break;
            if (line.matches("(?:昨天|前天|[0-9]{1,2}月[0-9]{1,2}日|星期.).*[0-2]?[0-9]:[0-5][0-9]")) {
                result.reason = "历史微信收款通知，跳过重复提示";
                return result;
            }
        }
        Engine.Result matched = matched(result.rule, amount, "二维码收款", "零钱", note);
        matched.reason = "微信收款到账通知";
        // Today's receipt number and running total identify the card.
        matched.signature = Engine.key("com.tencent.mm", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .format(new java.util.Date()) + "|" + summary.group(1) + "|" + summary.group(2) + "|" + amount);
        matched.fields.put("billIdentity", "wechat-qr-receipt:" + matched.signature);
        return matched;
    }

    private static Engine.Result matched(String rule, String amount, String remark, String account, String note) {
        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.type = "收入";
        result.sourceCategory = "收入";
        result.amount = amount;
        result.rule = rule;
        result.fields.put("route", "wechat-receipt");
        result.fields.put("remark", remark);
        result.fields.put("account", account);
        result.fields.put("description", note);
        result.fields.put("sourceAmount", amount);
        result.fields.put("sourceCategory", "收入");
        return result;
    }

    /** The node right after the first exact label, or "" when there is none. */
    private static String value(List<String> card, String label) {
        int index = card.indexOf(label);
        return index >= 0 && index + 1 < card.size() ? card.get(index + 1) : "";
    }
}

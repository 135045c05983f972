package cn.ellatix.autolab;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes a successful balance-withdrawal page and reads the amount and destination card.
 */
final class MeituanWithdrawal {
    static final String ROUTE = "meituan-withdrawal";
    static final String RULE = "compat:meituan:withdrawal";

    /**
     * Matches 2–12 Han characters ending in "银行", an optional card-type suffix, and a four-digit
     * tail in parentheses, with optional "尾号".
     */
    private static final Pattern BANK = Pattern.compile(
            "([\\p{IsHan}]{2,12}银行(?:储蓄卡|借记卡|银行卡)?)\\s*\\(\\s*(?:尾号\\s*)?([0-9]{4})\\s*\\)");

    static Engine.Result match(List<String> nodes) {
        List<String> lines = ShoppingPayment.lines(nodes);
        int status = lines.indexOf("提现成功");
        // The success row must be among the first five lines; otherwise this is not the page.
        if (status < 0 || status >= Math.min(5, lines.size())) return null;

        List<String> section = lines.subList(status + 1, lines.size());
        boolean pendingProcess = section.contains("提现受理进度");
        boolean pendingDetail = section.contains("查看提现记录");
        if (!pendingProcess && !pendingDetail) return null;

        Engine.Result excluded = new Engine.Result();
        excluded.rule = RULE;
        excluded.status = "excluded";
        excluded.reason = "美团提现结果缺少受理金额或银行卡信息";
        // Any failed, pending or cancelled status anywhere overrides the success row.
        if (lines.contains("提现失败") || lines.contains("提现处理中") || lines.contains("提现已取消")) {
            excluded.reason = "美团提现状态尚未确认成功";
            return excluded;
        }

        String value = ShoppingPayment.label(section, "提现受理金额");
        // The currency sign may stand alone, with the number two rows after the label.
        if (value.equals("¥") || value.equals("￥")) {
            int label = section.indexOf("提现受理金额");
            if (label >= 0 && label + 2 < section.size())
                value = value + section.get(label + 2);
        }
        String amount = null;
        if (value.matches("[¥￥]?\\s*[0-9]+(?:\\.[0-9]{1,2})?元?"))
            amount = Engine.normalize(value);
        String payment = ShoppingPayment.label(section, "提现受理方式");
        Matcher account = BANK.matcher(payment);
        // Both a parsed amount and a fully matched bank line are required to match.
        if (amount == null || !account.matches()) return excluded;

        Engine.Result result = new Engine.Result();
        result.rule = RULE;
        result.status = "matched";
        result.type = "收入";
        result.amount = amount;
        result.sourceCategory = result.type;
        result.reason = "美团提现成功";
        result.fields.put("route", ROUTE);
        result.fields.put("remark", "美团余额提现");
        result.fields.put("account", account.group(1) + "（尾号"
                + account.group(2) + "）");
        result.fields.put("cardTail", account.group(2));
        result.fields.put("sourceAmount", amount);
        result.fields.put("sourceCategory", result.type);
        return result;
    }
}

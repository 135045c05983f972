/*
 * Recognizes a WeChat auto-renewal deduction notice among a page's text nodes and turns it into an
 * Engine.Result. matchPage cleans and trims the nodes, picks the last heading line, and gives up
 * if any notice boundary follows it. It then reads the amount from the lines between the heading
 * and the renewal-project label, takes the next line as the remark, and walks upward from the
 * heading for the time and merchant. The result stays "excluded" until every check passes, then
 * becomes a matched expense with a signature built from its fields.
 */
package cn.ellatix.autolab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WeChatRenewal {
    /**
     * Group 1 captures the account text of 1 to 24 characters, matched lazily; an amount with
     * either yen sign may trail it. Callers strip all whitespace before matching.
     */
    private static final Pattern HEADING = Pattern.compile("^通过(.{1,24}?)自动续费(?:[¥￥].*)?$");

    static boolean heading(String text) {
        return HEADING.matcher(text.replaceAll("\\s", "")).matches();
    }

    /**
     * Any line true here starts another notice, so scans stop at it. Because && binds tighter than
     * ||, the "使用" branch needs both the prefix and "支付".
     */
    static boolean boundary(String text) {
        return heading(text) || WeChatPayLater.boundary(text)
                || text.equals("交易提醒") || text.equals("退款到账通知")
                || text.equals("收款到账通知") || text.startsWith("你收到一笔")
                || text.equals("你有一笔收款入账") || text.startsWith("使用") && text.contains("支付")
                || text.equals("支付成功");
    }

    static Engine.Result matchPage(List<String> nodes) {
        List<String> lines = new ArrayList<>();
        for (String value : nodes) {
            String clean = OriginalPipeline.clean(value);
            if (clean != null && !clean.trim().isEmpty()) lines.add(clean.trim());
        }
        int start = -1;
        // Keeps the last heading, so the lowest notice on the page wins.
        for (int i = 0; i < lines.size(); i++) if (heading(lines.get(i))) start = i;
        if (start < 0) return null;
        // Another notice after the heading returns null, not an excluded result.
        for (int i = start + 1; i < lines.size(); i++) if (boundary(lines.get(i))) return null;
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.rule = "compat:wechat:auto-renewal";
        result.reason = "最新自动续费通知尚不完整";
        int project = -1;
        for (int i = start; i < lines.size(); i++) if (lines.get(i).equals("续费项目")) {
            project = i;
            break;
        }
        // With no project label, or with the label as the last line, the result stays excluded.
        if (project <= start || project + 1 >= lines.size()) return result;
        // Removes the heading phrase and the bill-details label, so only amount text is left to
        // scan.
        String headingText = WeChatReceipt.compact(lines.subList(start, project))
                .replaceAll("通过.{1,24}?自动续费", "").replace("账单详情", "");
        Matcher moneyMatcher = Pattern.compile("[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)(?:元)?")
                .matcher(headingText);
        Set<String> money = new HashSet<>();
        while (moneyMatcher.find()) {
            String amount = Engine.normalize(moneyMatcher.group(1));
            if (amount != null) money.add(amount);
        }
        // Repeats of one normalized amount count once; zero amounts or two different ones leave
        // the result excluded.
        if (money.size() != 1) return result;
        String remark = lines.get(project + 1);
        if (remark.equals("开通账号") || remark.equals("账单详情")) return result;
        String merchant = "";
        String payTime = "";
        // Walk upward from the heading to find the time line and the merchant name.
        for (int i = start - 1; i >= 0; i--) {
            String value = lines.get(i);
            // A line ending in H:MM ends the walk. The merchant is the nearest line above the
            // heading that is not a heading, the bill-details label or a bare amount.
            if (value.matches("(?:.*\\s)?[0-2]?[0-9]:[0-5][0-9]")) {
                payTime = value;
                break;
            }
            if (boundary(value) && !heading(value)) break;
            if (merchant.isEmpty() && !heading(value) && !value.equals("账单详情") && !value.matches("[¥￥]?[0-9.]+")) {
                merchant = value;
            }
        }
        Matcher matcher = HEADING.matcher(lines.get(start).replaceAll("\\s", ""));
        // matches() must run before group(1); it succeeds because this line already passed
        // heading().
        matcher.matches();
        result.status = "matched";
        result.type = "支出";
        result.sourceCategory = "支出";
        result.amount = money.iterator().next();
        result.reason = "微信自动续费扣款";
        result.fields.put("route", "wechat-auto-renewal");
        result.fields.put("remark", remark);
        result.fields.put("merchant", merchant);
        result.fields.put("account", matcher.group(1));
        result.fields.put("sourceAmount", result.amount);
        result.fields.put("sourceCategory", result.type);
        Calendar date = Calendar.getInstance();
        // A "昨天" prefix moves the date back one day; an explicit month and day then overrides that
        // date, and the year stays current unless one is given.
        if (payTime.startsWith("昨天")) date.add(Calendar.DAY_OF_YEAR, -1);
        Matcher monthDay = Pattern.compile("(?:(20[0-9]{2})年)?([0-9]{1,2})月([0-9]{1,2})日").matcher(payTime);
        if (monthDay.find()) {
            if (monthDay.group(1) != null) date.set(Calendar.YEAR, Integer.parseInt(monthDay.group(1)));
            date.set(Calendar.MONTH, Integer.parseInt(monthDay.group(2)) - 1);
            date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(monthDay.group(3)));
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date.getTime());
        Matcher clock = Pattern.compile("([0-2]?[0-9]:[0-5][0-9])$").matcher(payTime);
        if (clock.find()) {
            // For example, "昨天 08:05" becomes yesterday's date plus " 08:05". payTime is stored
            // even if parseTime fails.
            String full = day + " " + clock.group(1);
            long value = Engine.parseTime(full, "yyyy-MM-dd HH:mm");
            if (value > 0) result.transactionTime = value;
            result.fields.put("payTime", full);
        }
        // Uses the raw time text, so the same bill read on different days keeps the same key only
        // if that text is unchanged.
        result.signature = Engine.key("com.tencent.mm", day + "|" + merchant + "|" + payTime
                + "|" + remark + "|" + result.amount + "|" + matcher.group(1));
        result.fields.put("billIdentity", "wechat-renewal:" + result.signature);
        return result;
    }
}

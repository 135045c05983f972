/*
 * Recognises a payment-success screen for the WECHAT and MEITUAN_PAY app labels and turns it into
 * a matched expense Engine.Result. Its remark and account fields feed the final key scheme in
 * PaymentSession.key. Screen lines are trimmed and blanks dropped before any position is read.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PaymentSuccess {
    static Engine.Result match(String app, List<String> screen) {
        if (!app.equals("WECHAT") && !app.equals("MEITUAN_PAY")) return null;
        List<String> n = new ArrayList<>();
        for (String s : screen) if (s != null && !s.trim().isEmpty()) n.add(s.trim());
        if (n.isEmpty() || !n.get(0).startsWith("支付成功")) return null;
        String amount, account, merchant;
        if (app.equals("MEITUAN_PAY")) {
            // substring(4) skips the four-character 支付成功 prefix; if nothing follows it, the amount
            // is taken from the next line.
            String money = n.get(0).substring(4).trim();
            if (money.isEmpty() && n.size() > 1) money = n.get(1);
            amount = currency(money);
            int mode = n.indexOf("支付方式");
            if (mode < 0 || mode + 1 >= n.size()) return null;
            account = n.get(mode + 1);
            merchant = "美团";
        } else {
            // Expects the exact title line, the merchant on line two, the amount on line three and
            // a 返回商家 line somewhere.
            if (!n.get(0).equals("支付成功") || !n.contains("返回商家") || n.size() < 4) return null;
            merchant = n.get(1);
            amount = currency(n.get(2));
            account = "微信";
        }
        if (amount == null || merchant.isEmpty()) return null;
        Engine.Result r = new Engine.Result();
        r.status = "matched";
        r.type = "支出";
        r.sourceCategory = "支出";
        r.amount = amount;
        r.rule = app.equals("WECHAT") ? "compat:wechat:merchant-success" : "compat:meituan:payment-success";
        r.reason = "支付成功";
        r.fields.put("remark", merchant);
        r.fields.put("account", account);
        r.fields.put("route", "payment-success");
        r.fields.put("sourceCategory", r.type);
        r.fields.put("sourceAmount", amount);
        r.signature = Engine.key(app, n.toString());
        return r;
    }

    static String currency(String s) {
        // The whole string must match a ¥ or ￥ sign, digits with at most two decimals and an
        // optional 元, so "¥ 12.5元" gives Engine.normalize("12.5") while a bare "12.5" gives null.
        Matcher m = Pattern.compile("[¥￥]\\s*([0-9]+(?:\\.[0-9]{1,2})?)(?:元)?").matcher(s);
        return m.matches() ? Engine.normalize(m.group(1)) : null;
    }
}

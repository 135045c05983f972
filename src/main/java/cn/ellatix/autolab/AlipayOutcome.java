package cn.ellatix.autolab;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AlipayOutcome {
    static Engine.Result match(List<String> n) {
        String raw = n.toString();
        // The friend chat screen and the friend search screen share labels with the outcome pages,
        // so they never produce a bill.
        if (n.contains("资金往来记录") || n.contains("搜索好友等")) return null;
        // A non-null result here includes the "excluded" result, so any page titled 转账成功 stops
        // here and never reaches the red packet or scan branches.
        Engine.Result transferSuccess = transferSuccess(n);
        if (transferSuccess != null) return transferSuccess;
        int claim = -1;
        for (int i = 0; i < n.size(); ++i) if (n.get(i).contains("领取成功，已存入余额")) { claim = i; break; }
        // claim must be above 0 because the amount is read from the node just before the claim
        // message.
        if (claim > 0 && n.contains("发的红包")) {
            String amount = Engine.normalize(n.get(claim - 1));
            if (amount == null) return null;
            int owner = n.indexOf("发的红包");
            // Falls back to "好友" when "发的红包" is the first node and no name precedes it.
            String sender = owner > 0 ? n.get(owner - 1) : "好友";
            return result("income-redpacket", "收入", amount, sender, "支付宝余额", "");
        }
        if (n.contains("红包详情") && n.contains("通知好友") && n.contains("发的红包")) {
            // Group 1 is the total after the slash, not the claimed part: in "共0.50/2.00元" it
            // captures 2.00.
            Matcher amount = Pattern.compile("已领取[0-9]+/[0-9]+个，共[0-9.]+/([0-9]+(?:\\.[0-9]{1,2})?)元").matcher(raw);
            Matcher id = Pattern.compile("红包编号[：:]([0-9]+)").matcher(raw);
            if (amount.find() && id.find()) {
                String money = Engine.normalize(amount.group(1));
                if (money != null) return result("sent-redpacket", "支出", money, "好友红包", "支付宝", id.group(1));
            }
        }
        if (!n.isEmpty() && n.get(0).trim().startsWith("支付成功") && n.contains("交易方式") && (n.contains("完成") || n.contains("回首页"))) {
            Matcher title = Pattern.compile("支付成功[￥¥]([0-9]+(?:\\.[0-9]{1,2})?)").matcher(n.get(0).trim());
            int heading = n.indexOf("支付成功"), mode = n.indexOf("交易方式");
            // The amount and payee nodes must both lie between the heading and 交易方式, and a node
            // must follow 交易方式 to serve as the account.
            if (title.matches() && heading >= 0 && heading + 2 < mode && mode + 1 < n.size()) {
                String amount = Engine.normalize(title.group(1));
                String detail = Engine.normalize(n.get(heading + 1));
                // The title amount must equal the standalone amount node, so a half-rendered page
                // with one of them missing or different yields nothing.
                if (amount != null && amount.equals(detail))
                    return result("scan-payment", "支出", amount, n.get(heading + 2), n.get(mode + 1), "");
            }
        }
        return null;
    }

    static Engine.Result transferSuccess(List<String> n) {
        if (n.isEmpty()) return null;
        String title = n.get(0).trim();
        if (!title.startsWith("转账成功")) return null;
        Engine.Result excluded = new Engine.Result();
        excluded.status = "excluded";
        excluded.reason = "转账成功页金额或收款方信息尚不完整";
        // Without 完成 or 回首页 the page is treated as still loading.
        if (!n.contains("完成") && !n.contains("回首页")) return excluded;
        int recipient = n.indexOf("收款方"), mode = n.indexOf("交易方式");
        if (recipient < 0 || recipient + 1 >= n.size() || mode < 0 || mode + 1 >= n.size()) return excluded;
        Set<String> amounts = new HashSet<>();
        Matcher h = Pattern.compile("转账成功[￥¥]([0-9]+(?:\\.[0-9]{1,2})?)").matcher(title);
        if (h.matches()) {
            String amount = Engine.normalize(h.group(1));
            if (amount != null) amounts.add(amount);
        }
        int heading = n.indexOf("转账成功");
        if (heading >= 0 && heading + 1 < recipient) {
            String amount = Engine.normalize(n.get(heading + 1));
            if (amount != null) amounts.add(amount);
        }
        // Both sources go into a set, so equal values count once. Zero means no amount was found,
        // and two means the title and the node disagree; both cases are excluded.
        if (amounts.size() != 1) return excluded;
        Engine.Result match = result("transfer-success", "支出", amounts.iterator().next(),
                n.get(recipient + 1), n.get(mode + 1), "");
        match.reason = "支付宝转账成功";
        return match;
    }

    static Engine.Result result(String id, String type, String amount, String remark, String account, String billToken) {
        Engine.Result r = new Engine.Result();
        r.status = "matched"; r.type = type; r.sourceCategory = type; r.amount = amount;
        r.rule = "compat:alipay:" + id;
        r.reason = id.equals("scan-payment") ? "支付宝付款成功"
                : type.equals("收入") ? "支付宝好友红包领取成功" : "支付宝好友红包已发出";
        r.fields.put("route", "alipay-outcome");
        r.fields.put("remark", remark); r.fields.put("account", account);
        r.fields.put("sourceCategory", type); r.fields.put("sourceAmount", amount);
        // Only sent red packets carry a bill token. Without one, the signature alone identifies
        // the bill.
        if (!billToken.isEmpty()) r.fields.put("billIdentity", "alipay-redpacket:" + billToken);
        // Two scan payments with the same payee and amount produce the same signature.
        r.signature = Engine.key("com.eg.android.AlipayGphone", id + "|" + remark + "|" + amount + "|" + billToken);
        return r;
    }
}

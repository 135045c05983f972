/*
 * Turns the text lines read from a WeChat screen into one bookkeeping result, or an exclusion with
 * a reason. matchPage tries the pay-later, renewal, bank-receipt and merchant-transfer matchers in
 * turn and returns the first non-null result. Otherwise it finds the lowest notice title on the
 * page and sends that newest card to commission, merchantPayment, WeChatReceipt or its own refund
 * parsing. Each path starts from an "excluded" Engine.Result and marks it "matched" only when
 * amount, time and party evidence are all present, with an Engine.key signature and usually a
 * billIdentity field.
 */
package cn.ellatix.autolab;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Final WeChat timeline decisions.
 *
 *  * the newest transaction card, never a historical refund above it;
 *  * a completely identifiable merchant transfer/reward record only.
 *
 * These rules require enough order/account/amount/time evidence before a card is matched.
 */
final class WeChatTimeline {

    /**
     * The order of the four delegated matchers sets their priority, because the first non-null
     * result wins and later matchers never see the page.
     */
    static Engine.Result matchPage(List<String> texts) {
        Engine.Result payLater = WeChatPayLater.matchPage(texts);
        if (payLater != null) return payLater;
        Engine.Result renewal = WeChatRenewal.matchPage(texts);
        if (renewal != null) return renewal;
        Engine.Result bankReceipt = WeChatBankReceipt.matchPage(texts);
        if (bankReceipt != null) return bankReceipt;
        // merchantTransfer returns null only when no transfer title line exists; an incomplete
        // transfer still returns an excluded result, which stops every later route.
        Engine.Result exactTransfer = merchantTransfer(texts);
        if (exactTransfer != null) return exactTransfer;

        // Later matches overwrite earlier ones, so latest ends on the lowest title line on screen.
        // For example, with a refund title at index 3 and a payment notice at index 10, latest is
        // 10, latestKind is "payment" and refund stays 3.
        int latest = -1;
        int refund = -1;
        String latestKind = "";
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i).trim();
            if ("退款到账通知".equals(text)) {
                latest = i;
                refund = i;
                latestKind = "refund";
            } else if (incomeNotice(text)) {
                latest = i;
                latestKind = "commission";
            } else if ("收款到账通知".equals(text)) {
                latest = i;
                latestKind = "receipt";
            } else if (paymentNotice(text)) {
                latest = i;
                latestKind = "payment";
            }
        }
        if (latestKind.equals("commission")) return commission(texts, latest);
        if (latestKind.equals("payment")) return merchantPayment(texts, latest, System.currentTimeMillis());
        // With no refund title anywhere, the whole page goes to WeChatReceipt, including pages
        // where no title matched.
        if (refund < 0) return WeChatReceipt.matchPage(texts);
        // A refund appears above a newer receipt title, so only the lines from that receipt title
        // to the end are passed on and the older refund is dropped.
        if (latestKind.equals("receipt")) return WeChatReceipt.matchPage(texts.subList(latest, texts.size()));

        Engine.Result ignored = new Engine.Result();
        ignored.rule = "compat:wechat:latest-card";
        ignored.status = "excluded";
        ignored.reason = "仅处理最下面的最新交易卡片，忽略上方历史退款";
        if (!latestKind.equals("refund")) return ignored;

        // The refund amount is read between the "退款金额" and "商品详情" labels of the newest card.
        List<String> card = texts.subList(latest, texts.size());
        String compact = WeChatReceipt.compact(card);
        int amountAt = compact.indexOf("退款金额");
        int orderAt = compact.indexOf("商品详情");
        // Also excludes the card when "商品详情" is missing, since -1 is always less than a found
        // amountAt.
        if (amountAt < 0 || orderAt < amountAt) return ignored;
        // The offset of 4 skips the four-character label itself; any repeated label inside the
        // block is removed before amounts are searched.
        String block = compact.substring(amountAt + 4, orderAt).replace("退款金额", "");
        // Accepts an optional half- or full-width yuan sign followed by an integer with at most
        // two decimals.
        Matcher matcher = Pattern.compile("[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)").matcher(block);
        Set<String> amounts = new HashSet<>();
        while (matcher.find()) {
            String amount = Engine.normalize(matcher.group(1));
            if (amount != null) amounts.add(amount);
        }
        // Duplicates that normalize to the same value count once, but two different values make
        // the refund amount ambiguous, and the card is excluded.
        if (amounts.size() != 1) return ignored;
        // These are exact whole-line lookups on the card, and each label's value is taken from the
        // line that follows it.
        int timeAt = card.indexOf("到账时间");
        int merchantAt = card.indexOf("商户名称");
        if (timeAt < 0 || timeAt + 1 >= card.size() || merchantAt < 0 || merchantAt + 1 >= card.size()
                || !compact.contains("退款方式")) return ignored;
        String time = card.get(timeAt + 1);
        String merchant = card.get(merchantAt + 1);
        long transactionTime = Engine.parseTime(time, "");
        // A non-positive parse result is treated as an unreadable time.
        if (transactionTime <= 0) return ignored;
        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.type = "收入";
        result.sourceCategory = "收入";
        result.amount = amounts.iterator().next();
        result.rule = "compat:wechat:latest-refund";
        result.reason = "微信最新退款到账通知";
        result.transactionTime = transactionTime;
        result.fields.put("remark", merchant);
        result.fields.put("payTime", time);
        result.fields.put("account", "微信");
        result.fields.put("sourceAmount", result.amount);
        result.fields.put("sourceCategory", result.type);
        result.fields.put("route", "wechat-latest-refund");
        int itemAt = card.indexOf("商品详情");
        String description = itemAt >= 0 && itemAt + 1 < card.size() ? card.get(itemAt + 1) : "";
        result.fields.put("description", description);
        // The signature combines merchant, time, amount and description, so the same refund seen
        // again yields the same key.
        result.signature = Engine.key("com.tencent.mm", merchant + "|" + time + "|" + result.amount + "|"
                + description);
        result.fields.put("billIdentity", "wechat-refund:" + result.signature);
        return result;
    }

    static Engine.Result merchantTransfer(List<String> texts) {
        String title = "";
        for (String text : texts) {
            // Only the first line with the transfer prefix is used, and the merchant name is the
            // rest of that line.
            if (text.startsWith("商家转账-来自")) {
                title = text;
                break;
            }
        }
        if (title.isEmpty()) return null;
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.reason = "商家转账详情尚不完整";
        int merchantAt = texts.indexOf("付款商家");
        int accountAt = texts.indexOf("收款方式");
        int timeAt = texts.indexOf("转账时间");
        int numberAt = texts.indexOf("付款单号");
        // All four labels must exist and must each have a following line for their value;
        // otherwise the excluded result is returned.
        if (merchantAt < 0 || merchantAt + 1 >= texts.size() || accountAt < 0 || accountAt + 1 >= texts.size()
                || timeAt < 0 || timeAt + 1 >= texts.size() || numberAt < 0 || numberAt + 1 >= texts.size()) {
            return result;
        }
        Set<String> amounts = new HashSet<>();
        // Amounts are searched only between the title and the "付款商家" label. If that label comes
        // before the title, the loop does not run, no amount is found and the card is excluded.
        for (int i = texts.indexOf(title) + 1; i < merchantAt; i++) {
            String text = texts.get(i).trim();
            if (WeChatRenewal.boundary(text)) break;
            // Only explicitly signed amounts such as "+¥8.88" or "＋8.88" count; the full-width
            // plus is made half-width before normalizing.
            if (text.matches("[+＋][¥￥]?[0-9]+(?:\\.[0-9]{1,2})?")) {
                String normalized = Engine.normalize(text.replace("＋", "+"));
                if (normalized != null) amounts.add(normalized);
            }
        }
        String paymentNumber = texts.get(numberAt + 1).trim();
        String time = texts.get(timeAt + 1).trim();
        long transactionTime = Engine.parseTime(time, "");
        // The payment number must be at least ten digits, and exactly one distinct amount is
        // required.
        if (amounts.size() != 1 || !paymentNumber.matches("[0-9]{10,}") || transactionTime <= 0) return result;
        String merchant = title.substring("商家转账-来自".length()).trim();
        result.status = "matched";
        result.type = "收入";
        result.sourceCategory = "收入";
        result.amount = amounts.iterator().next();
        result.rule = "compat:wechat:merchant-transfer-income";
        result.reason = "微信商家转账到账";
        result.transactionTime = transactionTime;
        result.fields.put("remark", merchant + " 商家转账");
        result.fields.put("account", texts.get(accountAt + 1));
        result.fields.put("payTime", time);
        result.fields.put("sourceAmount", result.amount);
        result.fields.put("sourceCategory", "收入");
        result.fields.put("route", "wechat-merchant-transfer");
        result.fields.put("billIdentity", "wechat-merchant-transfer:" + paymentNumber);
        // Minute and date are formatted in the default time zone, matching how the transaction
        // time is displayed.
        String minute = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(transactionTime));
        String alias = Engine.key("com.tencent.mm", merchant + "|" + minute + "|" + result.amount);
        // The identity has the same form as the one commission builds, "commission:<date>:" plus a
        // key of merchant, clock time and amount, so the two coincide when those inputs agree.
        result.fields.put("commissionIdentity", "commission:" + new SimpleDateFormat(
                "yyyy-MM-dd", Locale.ROOT).format(new Date(transactionTime)) + ":" + alias);
        // The signature depends only on the payment number, so repeated views of one transfer
        // share it.
        result.signature = Engine.key("com.tencent.mm", paymentNumber);
        return result;
    }

    /**
     * A payment notice starts with "使用" and mentions "支付", as in "使用<account>支付...".
     */
    static boolean paymentNotice(String text) {
        String value = OriginalPipeline.clean(text);
        return value != null && value.startsWith("使用") && value.contains("支付");
    }

    /**
     * now is the reference clock used to date the bare clock time on the card; matchPage passes
     * the current system time.
     */
    static Engine.Result merchantPayment(List<String> texts, int noticeIndex, long now) {
        Engine.Result result = new Engine.Result();
        result.rule = "compat:wechat:merchant-payment";
        result.status = "excluded";
        result.reason = "微信支付消息尚不完整或不是近期交易";
        if (noticeIndex < 0 || noticeIndex >= texts.size()) return result;
        int receiptStart = noticeIndex;
        // Up to three lines above the notice are checked for an earlier stacked payment notice,
        // which moves the card start up; a bare clock line ends the search first.
        for (int i = noticeIndex - 1; i >= Math.max(0, noticeIndex - 3); i--) {
            if (paymentNotice(texts.get(i))) { receiptStart = i; break; }
            if (texts.get(i).matches("[0-2]?[0-9]:[0-5][0-9]")) break;
        }
        String notice = OriginalPipeline.clean(texts.get(noticeIndex));
        // The lazy group stops at the first "支付", so "使用零钱支付" yields the account "零钱".
        Matcher account = Pattern.compile("^使用(.{1,48}?)支付").matcher(notice);
        if (!account.find()) return result;
        String merchant = "";
        String clock = "";
        // Up to four lines above the card start are read upward. The first clock line is the time,
        // and the nearest non-empty line without "账单" or "日报" before it is the merchant; another
        // notice or a boundary line stops the scan.
        for (int i = receiptStart - 1; i >= Math.max(0, receiptStart - 4); i--) {
            String value = OriginalPipeline.clean(texts.get(i)).trim();
            if (value.matches("[0-2]?[0-9]:[0-5][0-9]")) { clock = value; break; }
            if (paymentNotice(value) || incomeNotice(value) || WeChatRenewal.boundary(value)) break;
            if (merchant.isEmpty() && !value.isEmpty() && !value.contains("账单") && !value.contains("日报")) {
                merchant = value;
            }
        }
        if (merchant.isEmpty() || clock.isEmpty()) return result;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime());
        // The card shows only a clock time, so today is assumed. If that is more than two minutes
        // ahead of now, yesterday is used: at now 00:30 a clock of 23:50 becomes yesterday 23:50,
        // forty minutes earlier, which is accepted.
        long paymentTime = Engine.parseTime(date + " " + clock, "yyyy-MM-dd HH:mm");
        if (paymentTime > now + 120000L) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime());
            paymentTime = Engine.parseTime(date + " " + clock, "yyyy-MM-dd HH:mm");
        }
        // Only payments from the last two hours count as recent.
        if (paymentTime <= 0 || now - paymentTime > 2L * 60L * 60L * 1000L
                || paymentTime > now + 120000L) return result;
        StringBuilder detail = new StringBuilder();
        // Text is gathered from the card start to at most three lines past the notice, stopping at
        // the next notice or boundary after the notice.
        for (int i = receiptStart; i < texts.size() && i <= noticeIndex + 3; i++) {
            String value = OriginalPipeline.clean(texts.get(i));
            if (i > noticeIndex && (paymentNotice(value) || incomeNotice(value)
                    || WeChatRenewal.boundary(value))) break;
            detail.append(value);
        }
        String card = detail.toString().replaceAll("\\s", "");
        // The card must contain "账单详情" and is excluded if it mentions a refund or "支付失败".
        if (!card.contains("账单详情") || card.contains("退款") || card.contains("支付失败")) return result;
        Matcher amount = Pattern.compile("支付[¥￥]([0-9]+(?:\\.[0-9]{1,2})?)").matcher(card);
        String value = null;
        // Every "支付¥amount" occurrence must normalize to the same value; a null or a conflicting
        // value excludes the card.
        while (amount.find()) {
            String next = Engine.normalize(amount.group(1));
            if (next == null || (value != null && !value.equals(next))) return result;
            value = next;
        }
        if (value == null) {
            // The amount may be split across nodes; look only at the first lines of this card.
            Matcher split = Pattern.compile("支付[¥￥]([0-9]+(?:\\.[0-9]{1,2})?)")
                    .matcher(WeChatReceipt.compact(texts.subList(noticeIndex,
                            Math.min(texts.size(), noticeIndex + 4))));
            // In this fallback only the first match is taken.
            if (split.find()) value = Engine.normalize(split.group(1));
        }
        if (value == null) return result;
        // A new result is built so that the excluded one is left as it was; only the rule is
        // copied over.
        Engine.Result matched = new Engine.Result();
        matched.status = "matched";
        matched.type = "支出";
        matched.sourceCategory = "支出";
        matched.amount = value;
        matched.rule = result.rule;
        matched.reason = "微信支付账单消息";
        matched.transactionTime = paymentTime;
        matched.fields.put("route", "wechat-merchant-payment");
        matched.fields.put("remark", merchant);
        matched.fields.put("account", account.group(1));
        matched.fields.put("payTime", date + " " + clock);
        matched.fields.put("sourceAmount", value);
        matched.fields.put("sourceCategory", "支出");
        // Date, clock, merchant, amount and account together form the payment signature.
        matched.signature = Engine.key("com.tencent.mm", date + "|" + clock + "|" + merchant + "|"
                + value + "|" + account.group(1));
        matched.fields.put("billIdentity", "wechat-merchant-payment:" + matched.signature);
        return matched;
    }

    // Titles of commission, reward and receipt notices.
    static boolean incomeNotice(String text) {
        String value = OriginalPipeline.clean(text);
        return "你收到一笔分销佣金".equals(value) || "你收到一笔活动奖励".equals(value)
                || "你收到一笔现金奖励".equals(value) || "你有一笔收款入账".equals(value);
    }

    static Engine.Result commission(List<String> texts, int titleIndex) {
        // The card runs from the title line to the end of the page.
        List<String> card = texts.subList(titleIndex, texts.size());
        String compact = WeChatReceipt.compact(card);
        int amountAt = compact.indexOf("收款金额");
        int accountAt = compact.indexOf("收款方式");
        int receiptAccountAt = compact.indexOf("收款账户");
        // The earlier of "收款账户" and "收款方式" ends the amount block; with "收款账户" at 30 and "收款方式" at
        // 50 the block ends at 30.
        if (receiptAccountAt >= 0 && (accountAt < 0 || receiptAccountAt < accountAt)) accountAt = receiptAccountAt;
        Engine.Result result = new Engine.Result();
        result.status = "excluded";
        result.reason = "最新奖励或佣金卡片尚不完整";
        // Requires an amount label before the account label, a mention of "零钱", and either "账单详情"
        // or "转账备注".
        if (amountAt < 0 || accountAt < amountAt || !compact.contains("零钱")
                || !(compact.contains("账单详情") || compact.contains("转账备注"))) return result;

        String block = compact.substring(amountAt + 4, accountAt).replace("收款金额", "");
        Matcher matcher = Pattern.compile("[¥￥]?([0-9]+(?:\\.[0-9]{1,2})?)").matcher(block);
        Set<String> amounts = new HashSet<>();
        while (matcher.find()) {
            String amount = Engine.normalize(matcher.group(1));
            if (amount != null) amounts.add(amount);
        }
        // As with refunds, exactly one distinct normalized amount must remain.
        if (amounts.size() != 1) return result;

        String time = "";
        String merchant = "";
        // Up to five lines above the title are read upward for a clock time, optionally prefixed
        // by 今天, 昨天 or 前天. The nearest non-empty line before that time serves as the merchant
        // unless the card later names one.
        for (int i = titleIndex - 1; i >= Math.max(0, titleIndex - 5); i--) {
            String text = texts.get(i).trim();
            if (WeChatRenewal.boundary(text)) break;
            if (text.matches("(?:(?:昨天|前天|今天)\\s*)?[0-2]?[0-9]:[0-5][0-9]")) {
                time = text;
                break;
            }
            if (merchant.isEmpty() && !text.isEmpty()) merchant = text;
        }
        String title = OriginalPipeline.clean(texts.get(titleIndex));
        boolean cashReward = "你收到一笔现金奖励".equals(title);
        boolean rewardNotice = "你收到一笔活动奖励".equals(title);
        // Notices timed "昨天" or "前天" are history and skipped; only "你有一笔收款入账" is kept
        // regardless of its time.
        if (time.startsWith("昨天") || time.startsWith("前天")) {
            if (!title.equals("你有一笔收款入账")) {
                result.reason = "历史微信到账消息，跳过重复提示";
                return result;
            }
        }
        String account = "零钱";
        String note = "";
        // Adjacent lines are read as label/value pairs, and later pairs override earlier ones.
        // "付款商家" replaces the merchant found above, the account defaults to "零钱" and ignores a
        // value equal to its own label, and either note label sets the description.
        for (int i = 0; i + 1 < card.size(); i++) {
            String label = OriginalPipeline.clean(card.get(i));
            String value = OriginalPipeline.clean(card.get(i + 1));
            if ("付款商家".equals(label) && !value.isEmpty()) merchant = value;
            if (("收款账户".equals(label) || "收款方式".equals(label)) && !label.equals(value)) account = value;
            if ("付款备注".equals(label) || "转账备注".equals(label)) note = value;
        }
        boolean structuredReceipt = "你有一笔收款入账".equals(title);
        // For "你有一笔收款入账" the time comes only from the line two above the title, when that line
        // ends in a clock time; otherwise it stays empty.
        if (structuredReceipt) {
            time = "";
            if (titleIndex >= 2) {
                String previous = texts.get(titleIndex - 2).trim();
                if (previous.matches("(?:.*\\s)?[0-2]?[0-9]:[0-5][0-9]")) time = previous;
            }
        }
        // The title selects both the wording of the reason and the rule name, and commission is
        // the fallback for "你收到一笔分销佣金".
        String reason = structuredReceipt ? "收款入账"
                : cashReward ? "现金奖励" : rewardNotice ? "活动奖励" : "分销佣金";
        Engine.Result matched = new Engine.Result();
        matched.status = "matched";
        matched.type = "收入";
        matched.sourceCategory = "收入";
        matched.amount = amounts.iterator().next();
        matched.rule = structuredReceipt ? "compat:wechat:merchant-receipt"
                : cashReward ? "compat:wechat:cash-reward"
                : rewardNotice ? "compat:wechat:activity-reward" : "compat:wechat:commission";
        matched.reason = "微信" + reason + "到账";
        matched.fields.put("remark", merchant + " " + reason);
        matched.fields.put("account", account);
        matched.fields.put("description", note);
        matched.fields.put("sourceAmount", matched.amount);
        matched.fields.put("sourceCategory", "收入");
        matched.fields.put("route", "wechat-commission");
        // The date here comes from the system clock, not from the card.
        matched.signature = Engine.key("com.tencent.mm", merchant + "|" + time + "|" + matched.amount
                + (structuredReceipt ? "|" + note + "|"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) : ""));
        if (structuredReceipt) {
            // The signature of this receipt includes its note and today's date.
            matched.fields.put("billIdentity", "wechat-merchant-receipt:" + matched.signature);
        }
        // Rewards and commissions without a found time get no billIdentity at all, and the same
        // identity string also serves as commissionIdentity.
        if (!time.isEmpty() && !structuredReceipt) {
            // Identity is today's date plus the payee/time/amount signature.
            String identity = "commission:" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new Date()) + ":" + matched.signature;
            matched.fields.put("billIdentity", identity);
            matched.fields.put("commissionIdentity", identity);
        }
        return matched;
    }
}

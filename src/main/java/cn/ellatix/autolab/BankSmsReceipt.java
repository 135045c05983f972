package cn.ellatix.autolab;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BankSmsReceipt {
    private static final Pattern SENDER = Pattern.compile("(?:\\+?86)?95533|(?:中国)?建设银行(?:95533)?");
    private static final Pattern BRAND = Pattern.compile("(?:[【\\[〖](?:中国)?建设银行[】\\]〗])");
    private static final Pattern TAIL = Pattern.compile("尾号[:：]?(\\d{4})(?!\\d)");
    private static final Pattern WHEN = Pattern.compile(
            "(?:(20\\d{2})年)?(\\d{1,2})月(\\d{1,2})日"
                    + "(\\d{1,2})[时:](\\d{2})(?:分)?(?:(?::(\\d{2}))|(\\d{2})秒)?(?!\\d)");
    private static final Pattern MOVE = Pattern.compile("(收入|支出|批扣|消费|扣款)(?:人民币|RMB|[¥￥])?"
            + "((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.[0-9]{1,2})?)元");
    private static final Pattern UNSUPPORTED = Pattern.compile(
            "验证码|预授权|失败|未成功|待确认|信用卡|贷款|营销|点击链接");
    static final String RULE = "compat:sms:ccb-transaction";

    static Engine.Result match(String sender, String body, long receivedAt) {
        // Messages longer than 700 characters are rejected without further parsing.
        if (body == null || body.length() > 700) return null;
        String text = OriginalPipeline.clean(body).replaceAll("\\s+", "");
        String trusted = sender == null ? "" : OriginalPipeline.clean(sender).replaceAll("\\s+", "");
        // Either the sender or a bracketed bank tag must identify the bank. Any listed keyword
        // rejects the message, even when the brand matches.
        if (!(SENDER.matcher(trusted).matches() || BRAND.matcher(text).find())
                || UNSUPPORTED.matcher(text).find()) return null;
        // The brand tag is removed so the signature depends only on the transaction text.
        String transaction = BRAND.matcher(text).replaceAll("");
        Matcher tail = TAIL.matcher(transaction);
        Matcher time = WHEN.matcher(transaction);
        Matcher move = MOVE.matcher(transaction);
        // Requires the order card tail, then time, then amount.
        if (!tail.find() || !time.find() || !move.find()
                || tail.end() > time.start() || time.end() > move.start()) return null;
        String last4 = tail.group(1);
        String amount = Engine.normalize(move.group(2));
        String type = move.group(1).equals("收入") ? "收入" : "支出";
        // True when the message gives no seconds, so matching falls back to minute precision.
        boolean minuteOnly = time.group(6) == null && time.group(7) == null;
        long when = transactionTime(time, receivedAt);
        // A second amount, tail or time makes the message ambiguous, so it is rejected.
        if (amount == null || when <= 0 || !Engine.isCurrentDayTransaction(when, receivedAt)
                || move.find() || tail.find() || time.find()) return null;
        Engine.Result result = new Engine.Result();
        result.status = "matched";
        result.rule = RULE;
        result.reason = "建设银行短信交易提醒";
        result.type = type;
        result.sourceCategory = type;
        result.amount = amount;
        result.transactionTime = when;
        result.signature = Engine.key(RULE, transaction);
        result.fields.put("route", "bank-sms");
        result.fields.put("remark", "建设银行" + type + "（尾号" + last4 + "）");
        result.fields.put("account", "建设银行储蓄卡（尾号" + last4 + "）");
        result.fields.put("cardTail", last4);
        result.fields.put("billIdentity", "bank-sms:" + result.signature);
        result.fields.put("bankSmsMinute", String.valueOf(minuteOnly));
        return result;
    }

    private static final String BANK = "建设银行";

    private static long transactionTime(Matcher time, long receivedAt) {
        try {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate now = Instant.ofEpochMilli(receivedAt).atZone(zone).toLocalDate();
            // A message without a year takes the year of receipt in the device time zone.
            int year = time.group(1) == null ? now.getYear() : Integer.parseInt(time.group(1));
            String secondsText = time.group(6) != null ? time.group(6) : time.group(7);
            int seconds = secondsText == null ? 0 : Integer.parseInt(secondsText);
            return LocalDateTime.of(
                    year, Integer.parseInt(time.group(2)), Integer.parseInt(time.group(3)),
                    Integer.parseInt(time.group(4)), Integer.parseInt(time.group(5)), seconds)
                .atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeException ex) {
            return 0L;
        }
    }

    static boolean sameBankTime(long bankTime, long notificationTime, boolean minuteGranularity) {
        // With minute precision, a bank time of 12:07 matches a notification at 12:07:45 because
        // both fall into the same 60000 ms bucket.
        return minuteGranularity
                ? Math.floorDiv(bankTime, 60000L) == Math.floorDiv(notificationTime, 60000L)
                : bankTime == notificationTime;
    }
}

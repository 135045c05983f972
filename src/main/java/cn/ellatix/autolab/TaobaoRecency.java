/*
 * Gates matched shopping results by how recent the time shown on their page is. `exactTime`
 * strictly parses absolute timestamps, and `pageTime` adds today and yesterday forms resolved
 * against `now`. `attachTime` prefers the payment time over the order time and records the chosen
 * source in the result fields. `allow` applies a window reaching five minutes back and one minute
 * forward, plus an entry window for the post-checkout review route. It falls back to
 * `ShoppingPayment.success` when the page shows no time.
 */
package cn.ellatix.autolab;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class TaobaoRecency {
    /**
     * Five minutes, 300000 ms.
     */
    static final long RECENT = 5L * 60_000L;

    static long exactTime(String value) {
        if (value == null) return 0;
        String text = value.trim();
        // The regex filters the shape first. Non-lenient parsing then rejects out-of-range fields
        // such as month 13, and the position check rejects a parse that stops before the end of
        // the text.
        if (!text.matches("[0-9]{4}[-/][0-9]{1,2}[-/][0-9]{1,2} [0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?"))
            return 0;
        for (String pattern : new String[] {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm"
        }) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINESE);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            if (parsed != null && position.getIndex() == text.length()) return parsed.getTime();
        }
        return 0;
    }

    static long pageTime(String value, long now) {
        long exact = exactTime(value);
        if (exact > 0) return exact;
        // A relative form takes the calendar date of `now` in the default time zone, one day
        // earlier for yesterday, and re-parses it; "今天 9:05" becomes that date plus " 9:05".
        if (value == null || !value.matches("(?:今天|今日|昨天)\\s*[0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?"))
            return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        if (value.startsWith("昨天")) calendar.add(Calendar.DATE, -1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime());
        return exactTime(day + " " + value.replaceFirst("^(?:今天|今日|昨天)\\s*", ""));
    }

    static long attachTime(Engine.Result result, List<String> lines, long now) {
        String paid = ShoppingPayment.label(lines, "付款时间|支付时间");
        String ordered = ShoppingPayment.label(lines, "下单时间|订单时间|创建时间");
        long paidTime = pageTime(paid, now);
        long orderedTime = pageTime(ordered, now);
        // The first check of a result records when its page was entered; later checks keep it.
        result.fields.putIfAbsent("observedAt", String.valueOf(now));
        // The order time is recorded whenever it parses, even when the payment time is chosen.
        if (orderedTime > 0) {
            result.fields.put("orderTime", ordered);
            result.fields.put("orderTimeMillis", String.valueOf(orderedTime));
        }
        if (paidTime > 0) {
            result.fields.put("payTime", paid);
            result.fields.put("timeSource", "payment");
            result.transactionTime = paidTime;
            return paidTime;
        }
        if (orderedTime > 0) {
            result.fields.put("timeSource", "order");
            result.transactionTime = orderedTime;
            return orderedTime;
        }
        // With no page time, `transactionTime` is left untouched and 0 tells the caller that
        // nothing was found.
        result.fields.put("timeSource", "capture");
        return 0;
    }

    static boolean allow(String pkg, Engine.Result result, List<String> nodes, long now) {
        // Other packages and unmatched results pass without any fields being attached.
        if (!ShoppingPayment.supported(pkg) || !"matched".equals(result.status)) return true;
        long transactionTime = attachTime(result, ShoppingPayment.lines(nodes), now);
        // Drafts pass, but only after `attachTime` has annotated them.
        if (CheckoutCandidate.isDraft(result)) return true;
        if ("taobao-post-checkout-review".equals(result.fields.get("route"))) {
            String observed = result.fields.get("observedAt");
            try {
                long entered = Long.parseLong(observed);
                // The review route is allowed only within five minutes of first observation; a
                // clock that moved backwards, or an observedAt value that cannot be parsed,
                // rejects it.
                if (now - entered < 0 || now - entered >= RECENT) return false;
                return transactionTime == 0
                    || now - transactionTime >= -60_000L && now - transactionTime <= RECENT;
            } catch (Exception error) {
                return false;
            }
        }
        if (transactionTime > 0) {
            // A difference from -60000 to 300000 ms passes, so a time 30 s in the future is
            // accepted and one 400 s old is rejected.
            return now - transactionTime >= -60_000L && now - transactionTime <= RECENT;
        }
        return ShoppingPayment.success(ShoppingPayment.lines(nodes)) >= 0;
    }
}

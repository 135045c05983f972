/*
 * Recognises a confirmed payment, refund or income receipt from a supported app's screen text and
 * turns it into a bill candidate and then a matched Engine.Result. read rejects oversized screens
 * and screens showing pending or failed states, then requires exactly one status line among the
 * first eight lines. It uses that status to choose which amount, trade-id and time labels field
 * looks for. result copies a Candidate into a Result, and attach adds the local* fields that
 * profile later reads back to build a learning key. The remaining static helpers are standalone
 * checks for bill edits, parser failures and manual bills.
 */
package cn.ellatix.autolab;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalLearning {
    private static final String TRADE_ID = "交易单号|支付单号|付款单号|交易流水号|微信支付单号|支付宝交易号";
    private static final String REFUND_ID = "退款单号|退款流水号|微信支付退款单号|支付宝退款单号";
    private static final String INCOME_ID = "收款单号|收款流水号|转账单号|红包单号|交易单号|支付单号|付款单号|交易流水号|微信支付单号|支付宝交易号";
    private static final String PAYMENT = "支付成功|付款成功|付款已完成";
    private static final String REFUND = "退款已到账|退款到账|退款已入账";
    private static final String INCOME = "收款成功|收款已到账|收款到账|收款到账通知|二维码收款到账|转账收款成功|已收款|红包已到账|红包收款成功";
    private static final String PAID_AMOUNT = "实付金额|实际支付|实付款|付款金额|支付金额";
    private static final String REFUND_AMOUNT = "退款金额|实际退款金额|实退金额|退款到账金额";
    private static final String INCOME_AMOUNT = "收款金额|实收金额|实际收款金额|到账金额|实际到账金额|红包金额";
    private static final String PAID_TIME = "支付时间|付款时间|交易时间";
    private static final String REFUND_TIME = "到账时间|退款到账时间|退款入账时间";
    private static final String INCOME_TIME = "收款时间|到账时间|收款到账时间|入账时间|交易时间";
    /**
     * Optional yuan sign, one to ten integer digits, at most two decimals and an optional trailing
     * unit; group 1 is the bare number, so "￥ 12.5" yields "12.5".
     */
    private static final Pattern MONEY = Pattern.compile("[¥￥]?\\s*([0-9]{1,10}(?:\\.[0-9]{1,2})?)元?");
    /**
     * Five minutes in milliseconds (300000), the look-back window used by recentManualBill.
     */
    static final long MANUAL_BILL_WINDOW = 5 * 60 * 1000L;
    /**
     * Rule name stamped on every local result; profile appends the merchant sample only for
     * results carrying this rule.
     */
    static final String RULE = "local:confirmed-receipt";

    // Finds a labelled value (inline after a colon or on the next line); null when the label repeats with different values.
    private static Map.Entry<String, String> field(List<String> lines, String pattern) {
        // The label must fill the whole line; group 1 is the label actually matched, and group 2
        // is the text after an ASCII colon.
        Pattern label = Pattern.compile("^(" + pattern + ")(?:\\s*:\\s*(.*))?$");
        Map.Entry<String, String> result = null;
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = label.matcher(lines.get(i));
            if (!matcher.matches()) continue;
            String value = matcher.group(2);
            int next = i + 1;
            if (value == null || value.isEmpty()) {
                if (next < lines.size()) {
                    value = lines.get(next);
                    next++;
                } else {
                    value = "";
                }
            }
            // A lone currency sign means the number sits on the following line, so it is joined:
            // "￥" then "8.00" becomes "￥8.00", which MONEY accepts.
            if (value.matches("[¥￥]") && next < lines.size()) value += lines.get(next);
            // A repeated label with the same value is tolerated and the first label text is kept;
            // differing values make the field ambiguous.
            if (result != null && !result.getValue().equals(value)) return null;
            if (result == null) result = new AbstractMap.SimpleImmutableEntry<>(matcher.group(1), value);
        }
        return result;
    }

    static Candidate read(String packageName, List<String> entries, long observedAt) {
        // Every rejection returns null; more than 90 entries or lines is not treated as a receipt.
        if (Engine.appFor(packageName).isEmpty() || entries.size() > 90) return null;
        List<String> lines = ShoppingPayment.lines(entries);
        if (lines.size() > 90) return null;
        String state = "";
        for (String line : lines) {
            // Any pending, failed, awaiting-confirmation or closed state anywhere on screen
            // rejects it before status detection.
            if (line.matches("退款处理中|退款未到账|退款失败|支付失败|付款失败|待付款|待支付|确认付款|确认支付|交易关闭|退款中")) {
                return null;
            }
        }
        // The status must appear within the first eight lines, and a second status there is
        // ambiguous. state keeps the exact line text, which later feeds the template key.
        for (int i = 0; i < Math.min(lines.size(), 8); i++) {
            String line = lines.get(i);
            if (!line.matches(PAYMENT + "|" + REFUND + "|" + INCOME)) continue;
            if (!state.isEmpty()) return null;
            state = line;
        }
        if (state.isEmpty()) return null;
        boolean refund = state.matches(REFUND);
        boolean income = state.matches(INCOME);
        // Income screens are also rejected on receive-pending or returned states, or when another
        // status line appears at index 8 or later.
        if (income) {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.matches("待收款|待领取|收款处理中|收款失败|收款未到账|转账待领取|已退回")
                        || i >= 8 && line.matches(PAYMENT + "|" + REFUND + "|" + INCOME)) return null;
            }
        }
        Map.Entry<String, String> money = field(lines, refund ? REFUND_AMOUNT : (income ? INCOME_AMOUNT : PAID_AMOUNT));
        Map.Entry<String, String> trade = field(lines, refund ? REFUND_ID : (income ? INCOME_ID : TRADE_ID));
        Map.Entry<String, String> time = field(lines, refund ? REFUND_TIME : (income ? INCOME_TIME : PAID_TIME));
        // Amount, trade id and time must each be found without conflicts, and the trade id must be
        // 10–64 letters, digits, underscores or hyphens.
        if (money == null || trade == null || time == null || !trade.getValue().matches("[A-Za-z0-9_-]{10,64}")) return null;
        Matcher value = MONEY.matcher(money.getValue());
        if (!value.matches()) return null;
        String amount = Engine.normalize(value.group(1));
        // A zero amount never produces a candidate.
        if (amount == null || "0.00".equals(amount)) return null;
        long at = TaobaoRecency.exactTime(time.getValue());
        // The time may be up to 60 s after observedAt, which allows for clock skew, but it must
        // fall on the same day according to Engine.isCurrentDayTransaction.
        if (at <= 0 || at > observedAt + 60000L || !Engine.isCurrentDayTransaction(at, observedAt)) return null;
        Map.Entry<String, String> merchant = field(lines, income
                ? "付款方名称|付款方|付款人|商户名称"
                : "商户名称|商户全称|商家名称|退款商户");
        Map.Entry<String, String> funding = field(lines, refund ? "退款方式|退款账户|退回账户"
                : (income ? "收款方式|收款账户|到账账户|入账账户" : "付款方式|支付方式|付款账户"));
        // The merchant key stays empty when the name is missing, blank or longer than 80
        // characters.
        String merchantKey = merchant != null && !merchant.getValue().isEmpty() && merchant.getValue().length() <= 80
                ? Engine.key(packageName, merchant.getValue()) : "";
        String type = refund ? "refund" : (income ? "income" : "payment");
        // The template key joins the status text with the labels matched rather than their values,
        // so screens with the same layout share it. The identity key joins type and trade id, so
        // rescans of one trade collide. Refunds and income share one ledger type, and payments get
        // the other.
        return new Candidate(Engine.key(packageName, state + "|" + money.getKey() + "|" + trade.getKey() + "|" + time.getKey()),
                Engine.key(packageName, type + "|" + trade.getValue()),
                refund || income ? "收入" : "支出", amount, time.getValue(), at, merchantKey,
                funding != null ? funding(funding.getValue()) : "", refund);
    }

    /**
     * The signature and billIdentity both hold the trade identity key. The remark holds the app
     * label, which profile reads as the merchant. attach must run here so that profile can find
     * localTemplate and localMerchant.
     */
    static Engine.Result result(String packageName, Candidate candidate) {
        Engine.Result result = new Engine.Result();
        result.rule = RULE;
        result.status = "matched";
        result.type = candidate.type;
        result.amount = candidate.amount;
        result.transactionTime = candidate.at;
        result.sourceCategory = candidate.type;
        result.reason = "已验证的本地识别规则";
        result.signature = candidate.key;
        result.fields.put("route", "local-receipt");
        result.fields.put("payTime", candidate.time);
        result.fields.put("billIdentity", candidate.key);
        result.fields.put("remark", Engine.label(packageName));
        if (candidate.refund) result.fields.put("refund", "true");
        if (!candidate.funding.isEmpty()) result.fields.put("account", candidate.funding);
        candidate.attach(result.fields);
        return result;
    }

    static String profile(String packageName, Engine.Result result) {
        String route = result.fields.getOrDefault("route", "");
        String merchant = result.fields.getOrDefault("remark", "").trim();
        // Unusable results return "": no remark, a remark over 80 characters, an empty rule, or
        // any status other than matched.
        if (merchant.isEmpty() || merchant.length() > 80 || result.rule.isEmpty() || !"matched".equals(result.status)) return "";
        String profile = result.rule + "|" + route + "|" + result.type + "|" + merchant + "|" + result.fields.getOrDefault("localTemplate", "");
        String sample = result.fields.getOrDefault("localMerchant", "");
        // Only RULE results include the merchant sample, so local receipts from different
        // merchants get distinct profiles while other rules group by template.
        return Engine.key(packageName, RULE.equals(result.rule) && !sample.isEmpty() ? profile + "|" + sample : profile);
    }

    static void updateBillEdit(
            JSONObject metadata,
            String previousType,
            String editedType,
            String editedCategory,
            String editedAssetId,
            boolean categoryChanged,
            boolean assetChanged) throws JSONException {
        // The prepared type falls back to previousType. The bill counts as profiled only if the
        // edit kept that type and a non-empty localProfile exists.
        String preparedType = metadata.optString("localProfileType", previousType);
        boolean profiled = editedType.equals(preparedType)
                && !metadata.optString("localProfile").isEmpty();
        metadata.put("editedBillFeedback", true);
        // Without a usable profile, earlier user-choice flags are cleared. With one, flags are
        // only ever set, and only for non-empty actual changes. The category is always
        // overwritten, even with "", while the asset is written only when non-empty.
        if (!profiled) {
            metadata.remove("userChoseCategory");
            metadata.remove("userChoseAsset");
        } else {
            if (categoryChanged && !editedCategory.isEmpty()) metadata.put("userChoseCategory", true);
            if (assetChanged && !editedAssetId.isEmpty()) metadata.put("userChoseAsset", true);
        }
        metadata.put("ledgerCategory", editedCategory);
        if (!editedAssetId.isEmpty()) metadata.put("assetAccountId", editedAssetId);
    }

    static boolean parserFailed(String status) {
        // Only these three statuses count as failures; "matched" and any other value return false.
        return "unmatched".equals(status) || "timeout".equals(status) || "error".equals(status);
    }

    static boolean recentManualBill(long updateTime, long tradeTime, long savedAt) {
        // All bounds are inclusive. For savedAt 1,000,000, updateTime must lie in [700,000,
        // 1,000,000] and tradeTime in [700,000, 1,060,000].
        return updateTime >= savedAt - MANUAL_BILL_WINDOW && updateTime <= savedAt
                && tradeTime >= savedAt - MANUAL_BILL_WINDOW && tradeTime <= savedAt + 60000L;
    }

    static String funding(String value) {
        if (value == null) return "";
        // Whitespace is stripped first, so a card label split by spaces still matches the bank
        // pattern.
        value = value.replaceAll("\\s+", "");
        if (value.length() > 64) return "";
        if (value.matches("(?:微信零钱|零钱|零钱通|微信零钱通|支付宝余额|余额宝|余利宝|小荷包|花呗|微信分付|QQ钱包|华为钱包|多多钱包|京东白条|云闪付|数字人民币)")) return value;
        // Anything other than an exact wallet name must contain the word for bank and end in four
        // digits, optionally followed by an ASCII or full-width closing parenthesis; everything
        // else becomes "".
        return value.matches(".*银行.*[0-9]{4}(?:[)）])?$") ? value : "";
    }

    /**
     * Immutable output of read. merchant holds the Engine.key of the merchant name or "", and
     * refund separates refunds from income, which share one type.
     */
    static final class Candidate {
        final String template;
        final String key;
        final String type;
        final String amount;
        final String time;
        final long at;
        final String merchant;
        final String funding;
        final boolean refund;

        Candidate(String template, String key, String type, String amount, String time,
                  long at, String merchant, String funding, boolean refund) {
            this.template = template;
            this.key = key;
            this.type = type;
            this.amount = amount;
            this.time = time;
            this.at = at;
            this.merchant = merchant;
            this.funding = funding;
            this.refund = refund;
        }

        /**
         * Writes the local* fields consumed by profile. localMerchant is added only for a known
         * merchant; otherwise profile omits the sample.
         */
        void attach(Map<String, String> fields) {
            fields.put("localTemplate", template);
            fields.put("localTradeKey", key);
            fields.put("localCandidateAmount", amount);
            fields.put("localCandidateType", type);
            if (!merchant.isEmpty()) fields.put("localMerchant", merchant);
        }
    }
}

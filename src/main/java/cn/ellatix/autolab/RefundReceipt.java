/*
 * Recognizes refund-detail screens from on-screen text nodes and turns them into an Engine.Result.
 * match gates on the app, reuses a matched MeituanRefund result for the MT app, then flattens the
 * nodes into lines. It anchors at a refund header, or for the WX app at the latest red-packet
 * notice, and reads status, amount, destination, ids and times from the lines after it through the
 * label helpers values and one. The result stays "excluded" with a reason unless the refund is
 * confirmed received with exactly one amount and no conflicting ids. isRefund, isRecent and
 * sameRefund read back the fields match writes.
 */
package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RefundReceipt {
    static final String RULE = "compat:refund-detail";

    private static final String ALI = "com.eg.android.AlipayGphone";
    private static final String WX = "com.tencent.mm";
    private static final String MT = "com.sankuai.meituan";
    /**
     * Group 1 is the bare number with at most two decimals, e.g. "¥ 12.50" gives "12.50"; with
     * matches() the whole value must fit this shape.
     */
    private static final Pattern MONEY = Pattern.compile("[¥￥]?\\s*([0-9]+(?:\\.[0-9]{1,2})?)元?");
    /**
     * Used with String.matches, so a line or value must equal one of these labels exactly, not
     * merely contain it.
     */
    private static final String STATE = "退款已到账|退款到账|已到账|退款已入账|已入账|退款成功|退款完成|退款处理中|退款中|退款已受理|等待退款|退款失败|退款关闭|退款已关闭|退款已取消";
    private static final String RECEIVED = "退款已到账|退款到账|已到账|退款已入账|已入账";
    private static final String REDPACKET_ARRIVAL = "红包退款到账通知";
    private static final String REDPACKET_START = "红包退款发起通知";
    private static final String AMOUNT = "实际退款金额|实退金额|实际退款|实退|到账金额|退款金额|退款总额";
    private static final String DESTINATION = "退款到账账户|退款到账银行|退回账户|退款账户|退款去向|退款方式|退回至|退款至|退至";
    private static final String REFUND_ID = "退款交易单号|退款单号|退款编号|退款流水号";
    private static final String PROVIDER_ID = "微信支付退款单号|微信退款单号|支付宝退款单号|支付渠道退款单号";
    private static final String ARRIVAL_TIME = "退款到账时间|实际到账时间|退款入账时间|到账时间|入账时间";
    private static final String FINISH_TIME = "退款完成时间|退款成功时间|退款时间";
    /**
     * Ids are 10 to 64 characters starting with a letter or digit; shorter tokens are dropped by
     * ids().
     */
    private static final String ID = "[a-zA-Z0-9][a-zA-Z0-9_-]{9,63}";

    /**
     * Any other app makes match return null before any parsing.
     */
    private static boolean supported(String app) {
        return WX.equals(app) || ALI.equals(app) || MT.equals(app)
                || ShoppingPayment.supported(app)
                || "com.xunmeng.pinduoduo".equals(app)
                || "com.ss.android.ugc.aweme".equals(app);
    }

    /**
     * Returns one value per line that starts with a label: text after a colon, text right after
     * the label when inline and it starts with a currency sign or digit, or else the next line.
     * Lines are never consumed, so a value line is still tested as a label on its own turn.
     * Example with inline: ["退款金额", "¥", "12.00"] yields "¥", then "¥12.00" because a lone sign
     * pulls in the following line.
     */
    private static List<String> values(List<String> lines, String label, boolean inline) {
        // The whole suffix group is optional, so a line holding only the label matches with both
        // groups null.
        Pattern p = Pattern.compile("^(?:" + label + ")(?:(?:\\s*:\\s*(.*))"
                + (inline ? "|\\s*(?=[¥￥0-9])(.+)" : "") + ")?$");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += 1) {
            Matcher m = p.matcher(lines.get(i));
            if (!m.matches()) {
                continue;
            }
            String v = m.group(1);
            if (v == null && inline) {
                v = m.group(2);
            }
            // Value may sit on the following line(s); look ahead without consuming them
            int next = i + 1;
            if (v == null || v.isEmpty()) {
                v = next < lines.size() ? lines.get(next) : "";
                if (next < lines.size()) {
                    next += 1;
                }
            }
            // Handles a currency sign rendered as its own node, split from the digits.
            if (inline && v.matches("[¥￥]") && next < lines.size()) {
                v += lines.get(next);
            }
            out.add(v.trim());
        }
        return out;
    }

    /**
     * Yields the single distinct non-empty value, or "" when there is none or values conflict:
     * ["A","A",""] gives "A", ["A","B"] gives "".
     */
    private static String one(List<String> values) {
        Set<String> set = new java.util.LinkedHashSet<>(values);
        set.remove("");
        return set.size() == 1 ? set.iterator().next() : "";
    }

    /**
     * Only the first 12 lines are searched. A generic bill title counts only if a refund status
     * line, or "退款" with an optional separator suffix, follows within the next 6 lines; -1 means
     * no refund page.
     */
    private static int header(List<String> lines) {
        for (int i = 0; i < Math.min(12, lines.size()); i += 1) {
            String line = lines.get(i);
            if (line.matches("(?:退款详情|退款账单详情|退款订单详情|退款进度|售后详情)")) {
                return i;
            }
            if (line.matches("(?:账单详情|交易详情|账单明细)")) {
                for (int j = i + 1; j < Math.min(lines.size(), i + 7); j += 1) {
                    if (lines.get(j).matches("退款(?:[-－—:].+)?|退款已到账|退款到账|已到账|退款已入账|已入账|退款成功|退款完成|退款处理中|退款中|退款已受理|等待退款|退款失败|退款关闭|退款已关闭|退款已取消")) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Prefers the arrival-state label, but only when its value is a known state; then the
     * refund-state label; then the first bare state line before the progress or record section.
     */
    private static String status(List<String> lines) {
        String direct = one(values(lines, "到账状态", false));
        if (direct.matches(STATE)) {
            return direct;
        }
        List<String> values = values(lines, "退款状态", false);
        // Once the refund-state label is present its value decides, even when conflicting values
        // make it "", and the line scan is skipped.
        if (!values.isEmpty()) {
            return one(values);
        }
        for (String line : lines) {
            if (line.equals("退款进度") || line.equals("退款记录")) {
                break;
            }
            if (line.matches(STATE)) {
                return line;
            }
        }
        return "";
    }

    private static Set<String> ids(List<String> values) {
        Set<String> out = new java.util.LinkedHashSet<>();
        for (String value : values) {
            if (value.matches(ID)) {
                out.add(value);
            }
        }
        return out;
    }

    private static boolean wallet(String destination) {
        return destination.matches("(?:微信)?零钱(?:余额)?|零钱通|支付宝余额|余额宝|美团余额");
    }

    /**
     * Trailing arrow glyphs are stripped first. "Original route" wording yields "" because it
     * names no concrete account, and a bare balance label is mapped only for the ALI app.
     */
    private static String knownDestination(String value, String app) {
        String clean = value.replaceFirst("[>›〉》]+$", "").trim();
        if (clean.isEmpty() || clean.matches(".*(?:原路|原支付|原付款|原渠道|支付渠道).*")) {
            return "";
        }
        if ("余额".equals(clean) && ALI.equals(app)) {
            return "支付宝余额";
        }
        return clean.matches(".*(?:零钱|支付宝余额|余额宝|美团余额|银行卡|储蓄卡|信用卡|银行|尾号|花呗|白条).*") ? clean : "";
    }

    private static String refundAmount(List<String> lines) {
        Set<String> amounts = new java.util.LinkedHashSet<>();
        List<String> labelled = values(lines, AMOUNT, true);
        for (String raw : labelled) {
            Matcher m = MONEY.matcher(raw);
            String amount = m.matches() ? Engine.normalize(m.group(1)) : null;
            if (amount == null || new BigDecimal(amount).signum() <= 0) {
                return "";
            }
            amounts.add(amount);
        }
        if (labelled.isEmpty()) {
            for (int i = 1; i < Math.min(lines.size(), 7); i += 1) {
                String line = lines.get(i);
                if (line.equals("退款进度") || line.equals("退款记录")) {
                    break;
                }
                if (!line.startsWith("+")) {
                    continue;
                }
                String value = line.substring(1).trim();
                if (value.isEmpty() && i + 1 < lines.size()) {
                    value = lines.get(i + 1);
                }
                Matcher m = MONEY.matcher(value);
                String amount = m.matches() ? Engine.normalize(m.group(1)) : null;
                if (amount != null && new BigDecimal(amount).signum() > 0) {
                    amounts.add(amount);
                }
            }
        }
        return amounts.size() == 1 ? amounts.iterator().next() : "";
    }

    /**
     * Returns the last notice title seen; a WeChatRenewal.boundary line resets it to -1, so a
     * notice from an earlier section is not used.
     */
    private static int latestRedPacketNotice(List<String> lines) {
        int found = -1;
        for (int i = 0; i < lines.size(); i += 1) {
            String line = lines.get(i);
            if (REDPACKET_ARRIVAL.equals(line) || REDPACKET_START.equals(line)) {
                found = i;
            } else if (WeChatRenewal.boundary(line)) {
                found = -1;
            }
        }
        return found;
    }

    /**
     * Inserts the tail-number word between a bank name and four digits at the end or before a
     * closing parenthesis, e.g. "XX银行 1234" becomes "XX银行尾号1234".
     */
    private static String redPacketDestination(String value) {
        return value.replaceFirst("(银行)\\s*([0-9]{4})(?=[)）]|$)",
                "$1尾号$2");
    }

    /**
     * Returns null for unsupported apps and the MeituanRefund result, possibly null, when no
     * refund anchor is found.
     */
    static Engine.Result match(String app, List<String> nodes, long now) {
        if (!supported(app)) {
            return null;
        }
        Engine.Result meituan = MT.equals(app) ? MeituanRefund.match(nodes) : null;
        // A matched MeituanRefund result is taken as received, and its account doubles as the
        // destination.
        if (meituan != null && "matched".equals(meituan.status)) {
            meituan.fields.put("refundStatus", "received");
            meituan.fields.put("refundDestination", meituan.fields.get("account"));
            return meituan;
        }
        List<String> lines = ShoppingPayment.lines(nodes);
        int noticeIndex = WX.equals(app) ? latestRedPacketNotice(lines) : -1;
        int header = noticeIndex >= 0 ? noticeIndex : header(lines);
        // Refund list pages are rejected since they show several refunds at once.
        if (header < 0 || lines.contains("退款列表") || lines.contains("退款售后列表")) {
            return meituan;
        }
        // Skips a progress title because status and refundAmount stop at that line and would
        // otherwise end their scans at once.
        int start = header + (lines.get(header).equals("退款进度") ? 1 : 0);
        List<String> body = lines.subList(start, lines.size());
        boolean redPacket = noticeIndex >= 0;
        boolean arrival = redPacket && REDPACKET_ARRIVAL.equals(lines.get(noticeIndex));
        // For red-packet notices the state comes from the title alone: the arrival title counts as
        // received, the start title does not.
        String state = redPacket ? (arrival ? "退款已到账" : "退款已受理") : status(body);
        String amount = refundAmount(body);
        List<String> rawDestinationsByLabel = values(body, DESTINATION, false);
        for (String line : body) {
            // The no-colon form "退回至X" is missed by values(); the first-character class stops
            // colon forms from being collected twice.
            Matcher inline = Pattern.compile("^(?:退回至|退款至|退至)\\s*([^:\\s].*)$").matcher(line);
            if (inline.matches()) {
                rawDestinationsByLabel.add(inline.group(1).trim());
            }
        }
        String raw = one(rawDestinationsByLabel);
        String destinationValue = redPacket ? redPacketDestination(raw) : raw;
        String destination = knownDestination(destinationValue, app);
        Set<String> refunds = ids(values(body, REFUND_ID, false));
        Set<String> providers = ids(values(body, PROVIDER_ID, false));
        Set<String> orders = ShoppingPayment.orderNumbers(body);
        String arrivalValue = one(values(body, ARRIVAL_TIME, false));
        long arrivalTime = TaobaoRecency.pageTime(arrivalValue, now);
        boolean wechatAli = WX.equals(app) || ALI.equals(app);
        // A success or completion state counts as received only with a parsed arrival time or, for
        // WX and ALI, a wallet destination.
        boolean completedWalletRefund = state.matches("退款成功|退款完成")
                && (arrivalTime > 0 || (wechatAli && wallet(destination)));
        boolean received = state.matches(RECEIVED) || completedWalletRefund;
        Engine.Result out = new Engine.Result();
        out.rule = RULE;
        // Starts excluded; only the final branch below sets matched.
        out.status = "excluded";
        out.fields.put("refund", "true");
        out.fields.put("route", redPacket ? "wechat-redpacket-refund" : "refund-detail");
        out.fields.put("refundStatus", received ? "received"
                : state.matches("退款失败|退款关闭|退款已关闭|退款已取消") ? "closed" : "unverified");
        if (!state.isEmpty()) {
            out.fields.put("refundStatusText", state);
        }
        if (!raw.isEmpty()) {
            out.fields.put("refundPathText", raw);
        }
        if (!destination.isEmpty()) {
            out.fields.put("refundDestination", destination);
        }
        String merchant = one(values(body, "商家名称|店铺名称|商户名称", false));
        if (!merchant.isEmpty()) {
            out.fields.put("refundMerchant", merchant);
        }
        if (!amount.isEmpty()) {
            out.amount = amount;
            out.fields.put("sourceAmount", amount);
        }
        if (refunds.size() == 1) {
            out.fields.put("refundNumber", refunds.iterator().next());
        }
        if (providers.size() == 1) {
            out.fields.put("providerRefundNumber", providers.iterator().next());
        }
        if (orders.size() == 1) {
            out.fields.put("orderNumber", orders.iterator().next());
        }
        // The arrival time is preferred; the finish time is used only for received WX or ALI
        // wallet refunds.
        if (arrivalTime > 0) {
            out.transactionTime = arrivalTime;
            out.fields.put("payTime", arrivalValue);
            out.fields.put("refundTimeSource", "arrival");
        } else if (received && wechatAli && wallet(destination)) {
            String finished = one(values(body, FINISH_TIME, false));
            long t = TaobaoRecency.pageTime(finished, now);
            if (t > 0) {
                out.transactionTime = t;
                out.fields.put("payTime", finished);
                out.fields.put("refundTimeSource", "wallet-completed");
            }
        }
        if (!received) {
            out.reason = "退款尚未确认到账";
            return out;
        }
        // Red-packet refunds need both an arrival time and a raw refund path to match.
        if (redPacket && (arrivalTime <= 0 || raw.isEmpty())) {
            out.reason = "红包退款到账通知缺少到账时间或退款方式";
            return out;
        }
        // More than one distinct id of any kind means the page covers several refunds, so it is
        // not matched.
        if (amount.isEmpty() || refunds.size() > 1 || providers.size() > 1 || orders.size() > 1) {
            out.reason = "退款金额缺失或存在多笔退款";
            return out;
        }
        out.status = "matched";
        out.type = "收入";
        out.sourceCategory = "收入";
        out.reason = "已识别退款到账";
        out.fields.put("remark", (redPacket ? "微信红包退款" : Engine.label(app) + "退款")
                + (merchant.isEmpty() ? "" : " · " + merchant));
        out.fields.put("sourceCategory", "收入");
        if (!destination.isEmpty()) {
            out.fields.put("account", destination);
        }
        // The provider refund number is preferred over the refund number. Without either, a
        // signature is built from order number, amount and time only when a page time was found;
        // otherwise none is set.
        String id = out.fields.getOrDefault("providerRefundNumber", out.fields.getOrDefault("refundNumber", ""));
        if (!id.isEmpty()) {
            out.signature = Engine.key(app, "refund|" + id + "|" + amount);
        } else if (out.fields.containsKey("payTime")) {
            out.signature = Engine.key(app, "refund|" + out.fields.getOrDefault("orderNumber", "")
                    + "|" + amount + "|" + out.transactionTime);
        }
        // Red-packet entries get an identity from time, amount and the cleaned path with all
        // whitespace removed.
        if (redPacket) {
            String normalizedPath = OriginalPipeline.clean(
                    destination.isEmpty() ? raw : destination).replaceAll("\\s+", "");
            out.fields.put("billIdentity", "wechat-redpacket-refund:"
                    + Engine.key(app, out.transactionTime + "|" + amount + "|" + normalizedPath));
        }
        return out;
    }

    static boolean isRefund(Engine.Result result) {
        return "true".equals(result.fields.get("refund"));
    }

    /**
     * Results without payTime count as recent, since no page time was parsed.
     */
    static boolean isRecent(Engine.Result result, long now) {
        return !result.fields.containsKey("payTime")
                || Engine.isCurrentDayTransaction(result.transactionTime, now);
    }

    /**
     * When both sides have provider numbers they alone decide. Otherwise any non-empty left refund
     * or provider number equal to either right field counts: left refundNumber "R1" and right
     * providerRefundNumber "R1" give true.
     */
    static boolean sameRefund(Map<String, String> left, Map<String, String> right) {
        String leftProvider = left.getOrDefault("providerRefundNumber", "");
        String rightProvider = right.getOrDefault("providerRefundNumber", "");
        if (!leftProvider.isEmpty() && !rightProvider.isEmpty()) {
            return leftProvider.equals(rightProvider);
        }
        String[] keys = {"refundNumber", "providerRefundNumber"};
        for (String key : keys) {
            String value = left.getOrDefault(key, "");
            if (!value.isEmpty()) {
                for (String rightKey : keys) {
                    if (value.equals(right.get(rightKey))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

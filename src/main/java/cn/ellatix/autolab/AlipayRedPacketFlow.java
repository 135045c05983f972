package cn.ellatix.autolab;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks one red packet send across several screens: the chat, the amount form, the payment sheet,
 * authorization, and the return to chat.
 */
final class AlipayRedPacketFlow {
    private String amount = "", chat = "", recentChat = "";
    private long enteredAt, returnedAt, recentChatAt;
    private int baseline = -1, recentCount;
    private boolean inForm, authorized, completed;
    private String detailIdentity = "";

    private void clearAttempt() {
        amount = "";
        chat = "";
        enteredAt = returnedAt = 0;
        baseline = -1;
        inForm = authorized = completed = false;
        detailIdentity = "";
    }

    /**
     * Unlike clearAttempt, this also forgets the last seen chat, so the next form starts with no
     * baseline.
     */
    private void clear() { clearAttempt(); recentChat = ""; recentCount = 0; recentChatAt = 0; }

    private static String clean(String text) {
        String value = OriginalPipeline.clean(text);
        if (value == null) return "";
        String[] parts = value.split(",", -1);
        // Collapses a doubled label such as "付款,付款" into "付款". Any other comma-separated text is
        // kept whole.
        return parts.length == 2 && parts[0].equals(parts[1]) ? parts[0] : value;
    }

    private static String chatName(List<String> n) {
        int anchor = n.indexOf("资金往来记录");
        if (anchor < 0 || !n.contains("返回")) return "";
        // Scans upward from 资金往来记录 and takes the nearest node with a letter or digit that is not
        // 返回.
        for (int i = anchor - 1; i >= 0; --i) {
            String value = clean(n.get(i));
            if (!value.equals("返回") && value.matches(".*[\\p{L}\\p{N}].*")) return value;
        }
        return "";
    }

    private static int packets(List<String> n) {
        int count = 0;
        for (String value : n) if (clean(value).equals("支付宝红包")) ++count;
        return count;
    }

    private static String paymentSheetAmount(List<String> n) {
        if (!n.contains("发普通红包") || !n.contains("付款")) return null;
        Pattern payable = Pattern.compile("支付金额\\s*([0-9]+(?:\\.[0-9]{1,2})?)元");
        Pattern confirmation = Pattern.compile("确认付款[，,]发普通红包[，,]付款金额\\s*([0-9]+(?:\\.[0-9]{1,2})?)元");
        String first = null, second = null;
        for (String value : n) {
            Matcher p = payable.matcher(clean(value));
            if (p.find()) first = Engine.normalize(p.group(1));
            Matcher c = confirmation.matcher(clean(value));
            if (c.find()) second = Engine.normalize(c.group(1));
        }
        // Within each pattern the last match wins. Both amounts must be present and equal,
        // otherwise the result is null.
        return first != null && first.equals(second) ? first : null;
    }

    Engine.Result observe(String packageName, List<String> nodes, long now) {
        // Leaving Alipay discards the attempt and the remembered chat.
        if (!packageName.equals("com.eg.android.AlipayGphone")) { clear(); return null; }
        // An attempt expires 90 s after its amount was entered.
        if (!amount.isEmpty() && now - enteredAt > 90000) clearAttempt();
        for (String value : nodes) {
            String text = clean(value);
            if (text.equals("支付失败") || text.equals("已取消支付") || text.equals("确认转账")) {
                clearAttempt();
                return null;
            }
        }
        String currentChat = chatName(nodes);
        if (!currentChat.isEmpty()) {
            int count = packets(nodes);
            boolean sameChat = currentChat.equals(chat);
            // Returning to a different chat means the tracked send cannot be confirmed, so it is
            // dropped.
            if (!amount.isEmpty() && !sameChat) clearAttempt();
            if (!amount.isEmpty() && authorized && sameChat && baseline >= 0) {
                if (returnedAt == 0) returnedAt = now;
                // A new bubble counts as success only within 3 s of the first return to the chat.
                // Once completed, later views with count > baseline keep reporting success, and
                // the signature stays the same because enteredAt and amount do not change.
                if (count > baseline && (completed || now - returnedAt <= 3000)) {
                    completed = true;
                    recentChat = currentChat;
                    recentCount = count;
                    recentChatAt = now;
                    return success(packageName, "支付宝红包已发送（关联本次验证及新增红包消息）");
                }
                if (!completed && now - returnedAt > 3000) clearAttempt();
            }
            // Saves this chat and its bubble count as the baseline for a form opened within 60 s.
            recentChat = currentChat;
            recentCount = count;
            recentChatAt = now;
            inForm = false;
            return null;
        }
        int anchor = nodes.indexOf("发红包");
        if (anchor >= 0 && nodes.contains("返回")) {
            // Only the first frame of a form visit resets the attempt; repeated frames of the same
            // form keep it.
            if (!inForm) {
                clearAttempt();
                if (!recentChat.isEmpty() && now - recentChatAt <= 60000) {
                    chat = recentChat;
                    baseline = recentCount;
                }
            }
            inForm = true;
            if (anchor + 1 < nodes.size()) {
                String candidate = Engine.normalize(nodes.get(anchor + 1));
                if (candidate != null) {
                    // Retyping the same amount keeps the timer and authorization. A changed amount
                    // restarts both.
                    if (!candidate.equals(amount)) {
                        amount = candidate;
                        enteredAt = now;
                        authorized = completed = false;
                        detailIdentity = "";
                        returnedAt = 0;
                    }
                } else amount = "";
            }
            return null;
        }
        String sheet = paymentSheetAmount(nodes);
        if (sheet != null) {
            if (!sheet.equals(amount)) {
                clearAttempt();
                amount = sheet;
                enteredAt = now;
                if (!recentChat.isEmpty() && now - recentChatAt <= 60000) {
                    chat = recentChat;
                    baseline = recentCount;
                }
            }
            inForm = false;
            return null;
        }
        inForm = false;
        // No amount means nothing is being tracked, so authorization and success screens are
        // ignored.
        if (amount.isEmpty()) return null;
        for (String value : nodes) {
            String text = clean(value);
            if (text.contains("请验证指纹") || text.contains("正在校验指纹")
                    || text.contains("请输入支付密码") || text.contains("请验证面容")
                    || text.equals("确认付款") || text.equals("确认支付")) authorized = true;
        }
        boolean success = nodes.contains("红包发送成功") || nodes.contains("红包已成功发送");
        // The generic success page counts only when some node normalizes to the tracked amount.
        if (!success && nodes.contains("支付成功") && nodes.contains("红包")) {
            for (String value : nodes) if (amount.equals(Engine.normalize(value))) success = true;
        }
        if (!success) return null;
        completed = true;
        return success(packageName, "支付宝红包发送成功");
    }

    private Engine.Result success(String packageName, String message) {
        Engine.Result result = AlipayOutcome.result("sent-redpacket-success", "支出", amount, "好友红包", "支付宝", "");
        result.reason = message;
        // The flow key comes from enteredAt, which ties this result to one attempt.
        result.fields.put("redpacketFlowKey", "alipay-send:" + enteredAt);
        result.fields.put("billIdentity", "alipay-send:" + enteredAt);
        result.fields.put("authorizationObserved", String.valueOf(authorized));
        result.fields.put("redpacketBaseline", String.valueOf(baseline));
        result.signature = Engine.key(packageName, "redpacket-send:" + enteredAt + ":" + amount);
        return result;
    }

    void linkDetail(Engine.Result detail, long now) {
        if (!completed || now - enteredAt > 90000
                || !detail.rule.equals("compat:alipay:sent-redpacket")
                || !detail.amount.equals(amount)) return;
        String identity = detail.fields.get("billIdentity");
        if (identity == null) return;
        // The first matching detail claims the flow. Details with another bill identity are not
        // linked.
        if (detailIdentity.isEmpty()) detailIdentity = identity;
        if (detailIdentity.equals(identity))
            detail.fields.put("redpacketFlowKey", "alipay-send:" + enteredAt);
    }
}

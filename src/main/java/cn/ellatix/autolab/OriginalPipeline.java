/*
 * Decides whether a list of on-screen text nodes from a payment app is a transaction detail page,
 * and turns such a page into a Parsed record. detailPage checks the nodes against per-app keyword
 * groups in PAGE. classify scores the nodes as expense, income or transfer. parseDetail walks the
 * nodes once, using a small mode state machine and the FIELD label table, and calls assignLabel,
 * lastMoney and generic to fill fields. PAGE and FIELD are built once in the static block and only
 * read afterwards. Each Parsed keeps a filled set, so the first value found for a field is kept.
 */
package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OriginalPipeline {
    // Per app: [0] groups that must all appear, [1] groups of which one suffices (none means any), [2] groups that exclude the page
    private static final Map<String, String[][]> PAGE = new HashMap<>();
    /**
     * Must match the whole string: a date with -, / or . separators, or the 年月日 form, optionally
     * followed after whitespace by hours:minutes and optional seconds; a T separator fails.
     */
    public static final Pattern DATE = Pattern.compile("^(?:\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}|\\d{4}年\\d{1,2}月\\d{1,2}日)(?:\\s+\\d{1,2}:\\d{2}(?::\\d{2})?)?$");
    /**
     * Group 1 needs either two decimals or comma grouping, and the lookarounds stop it matching
     * inside a longer digit run: "12.50" and "1,234" match, "1234" does not; a leading sign is
     * never captured.
     */
    private static final Pattern MONEY = Pattern.compile("((?<!\\d)(?:\\d{1,3}(?:,\\d{3})+\\.\\d{2}|\\d+\\.\\d{2}|\\d{1,3}(?:,\\d{3})+)(?!\\d))");
    /**
     * Looser than MONEY: any digit run counts; the sign and trailing 元 fall outside group 1.
     */
    private static final Pattern PREVIOUS_MONEY = Pattern.compile("[-+]?(\\d[\\d,]*(?:\\.\\d+)?)(?:元)?");
    /**
     * Maps a label keyword to a Parsed field name; lookups in field and suffix walk it in HashMap
     * order, not insertion order.
     */
    private static final HashMap<String, String> FIELD = new HashMap<>();

    static {
        PAGE.put("WECHAT", new String[][]{{"支付时间|转账时间|收款时间|到账时间|退款时间", "支付方式|退款方式|收款方式|红包详情|转账说明|交易单号|提现金额"}, {"当前状态", "支付方式", "支付时间", "转账时间", "转账说明", "支付成功", "交易单号", "退款单号", "转账单号", "商户单号", "提现单号"}, new String[0]});
        PAGE.put("ALIPAY", new String[][]{{"支付时间|交易时间|创建时间", "付款方式|支付方式|订单号|对方账户"}, {"支付时间", "到账时间", "创建时间", "交易成功", "支付方式"}, new String[0]});
        PAGE.put("MEITUAN_PAY", new String[][]{{"支付时间|交易时间|下单时间|退款受理时间", "支付方式|付款方式|退款至"}, {"下单时间", "支付方式", "下单平台", "交易单号"}, new String[0]});
        PAGE.put("UNION_PAY", new String[][]{{"交易状态|当前状态", "订单时间|支付时间", "交易类型|付款方式|收款方式"}, {"交易成功", "订单时间", "付款方式"}, new String[0]});
        PAGE.put("JD_PAY", new String[][]{{"下单时间|创建时间", "支付方式|付款方式|退款说明"}, {"创建时间", "支付成功", "订单详情"}, new String[0]});
        PAGE.put("E_CNY", new String[][]{{"交易时间|支付时间", "交易类型|付款方式", "交易状态|当前状态"}, {"数字人民币", "交易成功", "支出", "收入"}, new String[]{"试点红包", "钱包活动"}});
        PAGE.put("PDD_PAY", new String[][]{{"交易状态|当前状态", "支付时间|交易时间|下单时间|支付时间|到账时间", "支付方式|付款方式|交易单号"}, {"当前状态", "支付时间", "支付方式", "交易单号"}, new String[0]});
        PAGE.put("DOU_PAY", new String[][]{{"支付时间|交易时间", "支付方式|付款方式", "交易单号|订单编号"}, {"抖音订单", "支付成功", "商品详情"}, new String[]{"直播间红包", "广告收益", "推广奖励"}});

        FIELD.put("支付时间", "payTime");
        FIELD.put("交易时间", "payTime");
        FIELD.put("付款时间", "payTime");
        FIELD.put("支付方式", "payAccount");
        FIELD.put("付款方式", "payAccount");
        FIELD.put("收款方式", "payAccount");
        for (String key : new String[]{"商品", "商品说明", "服务详情", "交易详情", "缴费说明", "账单详情", "订单描述", "备注"}) {
            FIELD.put(key, "goodsDetail");
        }
    }

    /**
     * Prefers description, appending text after a comma unless description already holds a comma:
     * text "A" with description "B" gives "B,A"; both empty or null gives "".
     */
    public static String nodeText(String text, String description) {
        boolean hasText = text != null && !text.isEmpty();
        boolean hasDescription = description != null && !description.isEmpty();
        if (hasText && hasDescription) return description.contains(",") ? description : description + "," + text;
        return hasText ? text : hasDescription ? description : "";
    }

    public static boolean excluded(List<String> nodes) {
        // List.toString renders "[a, b]", so the first test matches only a list of exactly those
        // two nodes.
        String all = nodes.toString();
        return all.equals("[全部账单, 统计]") || all.contains("点按两次并按住可长按");
    }

    // Converts full-width characters to half-width and strips BOM / non-breaking spaces
    public static String clean(String v) {
        if (v == null) return null;
        StringBuilder out = new StringBuilder();
        for (char c : v.trim().toCharArray()) {
            if (c == '　') out.append(' ');
            else if (c > '＀' && c < '｟') out.append((char) (c - 0xFEE0));
            else out.append(c);
        }
        return out.toString().replace("\uFEFF", "").replace('\u00a0', ' ').trim();
    }

    /**
     * Returns null for null input.
     */
    public static String cleanMoney(String v) {
        // 点 becomes a dot first; then only digits, signs, dots and commas survive, so "¥1,234.50元"
        // becomes "1,234.50" and "12点50" becomes "12.50".
        return v == null ? null : v.replace("点", ".").replaceAll("[^0-9+\\-.,]", "").replace(" ", "").replace("元", "").trim();
    }

    /**
     * A group is "|"-separated alternatives; true as soon as any non-null node contains any
     * alternative as a substring.
     */
    private static boolean contains(List<String> nodes, String group) {
        for (String v : nodes) {
            if (v == null) continue;
            for (String keyword : group.split("\\|")) {
                if (v.contains(keyword)) return true;
            }
        }
        return false;
    }

    public static boolean detailPage(String app, List<String> nodes) {
        String[][] page = PAGE.get(app);
        // Apps without their own entry use the WECHAT rules.
        if (page == null) page = PAGE.get("WECHAT");
        // Order matters: any exclusion group rejects first, then every required group must hit,
        // then one optional group must hit unless there are none.
        for (String group : page[2]) if (contains(nodes, group)) return false;
        for (String group : page[0]) if (!contains(nodes, group)) return false;
        if (page[1].length == 0) return true;
        for (String group : page[1]) if (contains(nodes, group)) return true;
        return false;
    }

    /**
     * Adds the weight once per keyword found as a substring, so overlapping keywords stack: "支付成功"
     * hits both "支付成功" and "支付", giving 16.
     */
    private static int score(String value, int weight, String[] keywords) {
        int total = 0;
        for (String keyword : keywords) if (value.contains(keyword)) total += weight;
        return total;
    }

    /**
     * Returns "" for an empty list; otherwise the highest score wins.
     */
    public static String classify(List<String> nodes) {
        if (nodes.isEmpty()) return "";
        int expense = 0;
        int income = 0;
        int transfer = 0;
        for (String raw : nodes) {
            if (raw == null) continue;
            String value = raw.trim();
            expense += score(value, 8, new String[]{"支出", "消费", "付款", "扣款", "支付成功", "支付", "已支付"});
            income += score(value, 8, new String[]{"收入", "收款", "到账", "已入账", "转入成功", "退款成功", "退款", "退款至", "退款方式", "退款说明", "转账到零钱", "支付返现", "已存入"});
            transfer += score(value, 20, new String[]{"还款", "转出", "转入", "转账成功", "向你转账", "你向他转账"});
            // A signed amount with 元 adds 12, and "支出"/"收入" followed by a number adds 100,
            // outweighing any keyword count.
            if (Pattern.compile("[-−]\\s*\\d+(?:\\.\\d+)?\\s*元").matcher(value).find()) expense += 12;
            if (Pattern.compile("[+]\\s*\\d+(?:\\.\\d+)?\\s*元").matcher(value).find()) income += 12;
            if (Pattern.compile("支出\\s*\\d+(?:\\.\\d+)?\\s*元?").matcher(value).find()) expense += 100;
            if (Pattern.compile("收入\\s*\\d+(?:\\.\\d+)?\\s*元?").matcher(value).find()) income += 100;
            // A bare number such as "-25.00" counts by its sign; a ¥ is allowed only after the
            // sign.
            if (value.matches("^[-+]?¥?\\d+(?:\\.\\d+)?$")) {
                if (value.startsWith("-")) expense += 10;
                else if (value.startsWith("+")) income += 10;
            }
            // Added on top of the 20 already scored for the 转入 keyword.
            if (value.contains("转入") && value.matches(".*\\d+.*")) transfer += 10;
        }
        // Transfer wins ties, so all-zero scores give "转账"; expense must strictly beat income,
        // e.g. expense 16, income 16 gives "收入".
        if (transfer >= Math.max(expense, income)) return "转账";
        return income < expense ? "支出" : "收入";
    }

    private static String field(String label) {
        // Returns the Parsed field of the first FIELD key contained in the label, or null.
        for (Map.Entry<String, String> e : FIELD.entrySet()) if (label.contains(e.getKey())) return e.getValue();
        return null;
    }

    private static String suffix(String label) {
        for (String key : FIELD.keySet()) {
            int index = label.indexOf(key);
            // Text after the key with leading colons, commas and whitespace removed: "支付方式：零钱"
            // gives "零钱".
            if (index >= 0) return label.substring(index + key.length()).replaceFirst("^[：:,，\\s]+", "").trim();
        }
        return "";
    }

    // True when the label node already carries its value after the label text
    private static boolean inline(String label) {
        String key = label.replaceAll("[：:,，\\s]+$", "");
        String field = field(key);
        String suffix = suffix(key);
        // A payTime suffix counts only if it fully matches DATE; other fields need just a
        // non-empty suffix.
        return !suffix.isEmpty() && (!"payTime".equals(field) || DATE.matcher(suffix.trim()).matches());
    }


    /**
     * A label not in FIELD hands the next node to the generic rules. Otherwise the inline suffix
     * wins over the next node, the first value per field is kept, and a payTime that is not a full
     * DATE is dropped.
     */
    private static void assignLabel(Parsed result, String label, String next, Map<String, List<Pattern>> rules) {
        String key = label.replaceAll("[：:,，\\s]+$", "");
        String field = field(key);
        if (field == null) {
            generic(result, next, rules);
            return;
        }
        String value = suffix(key);
        if (value.isEmpty()) value = next;
        if (result.filled.contains(field)) return;
        if (field.equals("payTime") && (value == null || !DATE.matcher(value.trim()).matches())) return;
        result.set(field, value);
    }

    /**
     * Takes the last MONEY match in the current node and, failing that, the last PREVIOUS_MONEY
     * match in the node before it. Commas are removed here, and set then applies cleanMoney: "支付成功
     * -1,234.50" yields "1234.50" with the sign lost.
     */
    private static void lastMoney(Parsed result, String current, String previous, String field) {
        String value = null;
        Matcher m = MONEY.matcher(clean(current));
        while (m.find()) value = m.group(1);
        if (value == null && clean(previous) != null) {
            m = PREVIOUS_MONEY.matcher(clean(previous));
            while (m.find()) value = m.group(1);
        }
        if (value != null && !result.filled.contains(field)) result.set(field, value.replace(",", ""));
    }

    /**
     * Tries each rule name not yet filled and stops at the first pattern that finds anything. It
     * uses group 1 if the pattern has groups, else the whole match. The name is marked filled even
     * when the field already held a value. "time" fills payTime; names other than the four below
     * are only recorded in filled.
     */
    private static void generic(Parsed result, String node, Map<String, List<Pattern>> rules) {
        if (node == null) return;
        for (Map.Entry<String, List<Pattern>> entry : rules.entrySet()) {
            String name = entry.getKey();
            if (result.filled.contains(name)) continue;
            for (Pattern p : entry.getValue()) {
                Matcher m = p.matcher(node);
                if (!m.find()) continue;
                String value = clean(m.group(m.groupCount() > 0 ? 1 : 0));
                if (value == null) continue;
                result.filled.add(name);
                if (name.equals("amount") && result.amount == null) result.amount = value;
                else if (name.equals("goodsDetail") && result.goodsDetail == null) result.goodsDetail = value;
                else if (name.equals("time") && result.payTime == null) result.payTime = value;
                else if (name.equals("payAccount") && result.payAccount == null) result.payAccount = value;
                return;
            }
        }
    }

    public static Parsed parseDetail(List<String> nodes, Map<String, List<Pattern>> rules) {
        Parsed result = new Parsed();
        result.category = classify(nodes);
        StringBuilder raw = new StringBuilder();
        // A null node appends as "null"; raw also feeds the last-resort amount search.
        for (String n : nodes) raw.append(n).append(" | ");
        result.raw = raw.toString();
        String label = "";
        // 0: scanning, 1: discount amount follows, 2: value of label follows, 3: collecting goods detail lines
        int mode = 0;
        for (int i = 0; i < nodes.size(); i++) {
            String value = clean(nodes.get(i));
            // The previous node is taken uncleaned; lastMoney cleans it.
            String previous = i == 0 ? null : nodes.get(i - 1);
            if (value == null) continue;
            if (mode == 1) {
                lastMoney(result, value, previous, "discountAmount");
                mode = 0;
                continue;
            }
            if (mode == 2) {
                assignLabel(result, label, value, rules);
                mode = 0;
                continue;
            }
            if (mode == 3) {
                // A digits-only node or a terminator keyword ends collection. Kept lines must
                // contain a CJK character and must not be an amount with two decimals, an item
                // count such as "共3件", or one of the listed fixed labels; kept lines are joined
                // with spaces.
                if (value.matches("\\d+") || value.matches(".*(订单编号|订单号|交易成功|支付方式|支付时间|其他账单服务|服务|完成|更多).*")) {
                    mode = 0;
                } else if (!value.trim().isEmpty() && !value.matches("[+-]?\\d+(?:,\\d{3})*\\.\\d{2}") && !value.equalsIgnoreCase("dancing") && !value.equalsIgnoreCase("查看原订单") && !value.matches("共\\d+件") && !value.startsWith("订单编号") && value.matches(".*[\\u4e00-\\u9fa5].*")) {
                    result.goodsDetail = result.goodsDetail == null ? value : result.goodsDetail + " " + value;
                    result.filled.add("goodsDetail");
                }
                continue;
            }
            // Status lines are checked first, so a node holding both a status word and a discount
            // word is read as the amount.
            if (value.matches(".*(交易成功|支付成功|已付款|退款成功).*")) {
                lastMoney(result, value, previous, "amount");
            } else if (value.matches(".*(红包|立减|立减金|优惠信息|满减|优惠|折扣)")) {
                mode = 1;
            } else if (value.trim().toLowerCase().contains("服务详情") || value.trim().toLowerCase().contains("商品详情") || value.trim().toLowerCase().contains("商品信息") || value.trim().toLowerCase().contains("订单详情")) {
                mode = 3;
            } else if (value.matches(".*(支付时间|支付方式|付款方式|收款方式|提现金额|商品|缴费说明|交易详情|订单描述|备注).*")) {
                label = value;
                // When the value sits inside the label node itself, assignLabel gets that same
                // node as next, and its suffix supplies the value.
                if (inline(label)) assignLabel(result, label, value, rules);
                else mode = 2;
            } else {
                generic(result, value, rules);
                // A line qualifies if it holds a decimal number or "支出"/"收入" followed by digits.
                // All but digits, signs, dots and commas are stripped, keeping the sign: "支出
                // -12.50元" gives "-12.50".
                if (result.amount == null && (value.matches(".*[+-]?\\d{1,3}(,\\d{3})*(\\.\\d+).*") || value.matches(".*支出\\s*\\d+.*") || value.matches(".*收入\\s*\\d+.*"))) {
                    result.amount = value.replaceAll("[^0-9+\\-.,]", "").replace(",", "");
                }
            }
        }
        if (result.amount == null) {
            // Last resort: the first decimal number anywhere in raw, including its sign.
            Matcher m = Pattern.compile("([+-]?\\d{1,3}(?:,\\d{3})*(?:\\.\\d+))").matcher(result.raw);
            if (m.find()) result.amount = m.group(1).replace(",", "");
        }
        return result;
    }

    /**
     * Returns null for empty or unparsable input; "1,234点5元" becomes 1234.5.
     */
    public static BigDecimal regexMoney(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return new BigDecimal(value.replace(",", "").replace("点", ".").replace(" ", "").replace("元", "").trim());
        } catch (Exception e) {
            return null;
        }
    }


    public static String group(Matcher m, int index) {
        try {
            // A negative index gives null, and any exception from the matcher, such as no match
            // yet or an index past groupCount, also gives null.
            return index >= 0 ? m.group(index) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String trimmedGroup(Matcher m, int index) {
        String value = group(m, index);
        // Gives "" instead of null, with commas removed.
        return value == null ? "" : value.replace(",", "").trim();
    }

    /**
     * The filled set blocks later nodes from overwriting a field that is already set; set passes
     * both money fields through cleanMoney.
     */
    public static class Parsed {
        public String category, payTime, payAccount, amount, discountAmount, goodsDetail, raw;
        final Set<String> filled = new HashSet<>();
        void set(String field, String value) {
            if (field.equals("amount")) amount = cleanMoney(value);
            else if (field.equals("discountAmount")) discountAmount = cleanMoney(value);
            else if (field.equals("goodsDetail")) goodsDetail = value;
            else if (field.equals("payTime")) payTime = value;
            else if (field.equals("payAccount")) payAccount = value;
            // Recorded even for a field name that matches none of the branches above.
            filled.add(field);
        }
    }
}

/*
 * Recognizes a finished shopping payment screen from the Taobao or JD app's text nodes and turns
 * it into an expense result. match cleans the raw nodes into lines. It rejects blocked screens and
 * screens with no success heading in the first six lines. It then gathers candidate amounts from
 * payment fields, the heading and, for JD, the 京东支付 line. Only a screen with exactly one amount
 * and at most one order number reaches result, which fills in account, order, bill identity, pay
 * time and signature. All patterns are shared constants, and every helper is static and keeps no
 * state.
 */
package cn.ellatix.autolab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ShoppingPayment {
  /**
   * Accepts whole numbers or one or two decimals, such as 12, 12.5 or 12.50.
   */
  private static final String NUMBER = "[0-9]+(?:\\.[0-9]{1,2})?";
  /**
   * Group 1 holds the heading's amount, as in 支付成功¥12.50 giving 12.50. A bare heading leaves it
   * null, so amounts reads the following line instead.
   */
  static final Pattern SUCCESS = Pattern.compile("^(?:支付成功|付款成功)(?:\\s*[¥￥]\\s*(" + NUMBER + ")元?)?$");
  /**
   * Group 1 keeps any currency sign and 元. It is null when the label stands alone, and then the
   * value is read from the next line.
   */
  static final Pattern ACTUAL = Pattern.compile("^(?:实付款|实付金额|实际支付|付款金额|支付金额)\\s*[:：]?\\s*([¥￥]?\\s*" + NUMBER + "元?)?$");
  /**
   * Group 1 is the paid amount and the optional group 2 is the total discount.
   */
  static final Pattern JD_PAID = Pattern.compile("^京东支付\\s*[¥￥]\\s*(" + NUMBER + ")(?:\\s*[,，]\\s*共优惠\\s*[¥￥]\\s*(" + NUMBER + "))?$");
  /**
   * The digit run must stay within 10 to 40 digits, and the lookahead rejects a longer run rather
   * than cutting it short.
   */
  private static final Pattern ORDER_ID = Pattern.compile("(?:订单编号|订单号)\\s*[:：]?\\s*([0-9]{10,40})(?![0-9])");
  private static final Pattern FUNDING_LABEL = Pattern.compile(
    "^(?:支付方式|付款方式|扣款方式|付款账户|支付账户|扣款账户|优先付款方式)\\s*[:：,]?\\s*(.*)$");
  /**
   * Matches wallet names, or two to twelve Han characters ending in a bank or card word with an
   * optional four-digit tail, such as 尾号1234 in brackets.
   */
  private static final Pattern FUNDING_VALUE = Pattern.compile(
    "(?:支付宝(?:支付|余额)?|余额宝|花呗(?:分期)?|微信零钱(?:通)?|微信支付|零钱(?:通)?|[\\p{IsHan}]{2,12}(?:银行|储蓄卡|信用卡|借记卡)(?:[储蓄信用借记卡]*[（(]?(?:尾号|[*]{2,})?\\s*[0-9]{4}[)）]?)?)");

  static boolean supported(String pkg) {
    return "com.taobao.taobao".equals(pkg) || "com.jingdong.app.mall".equals(pkg);
  }

  /**
   * Splits each node on line breaks and cleans each piece. Null nodes and empty pieces are
   * dropped.
   */
  static List<String> lines(List<String> rawNodes) {
    List<String> lines = new ArrayList<String>();
    for (String raw : rawNodes) {
      if (raw == null) continue;
      for (String part : raw.split("[\\r\\n]+")) {
        String cleaned = OriginalPipeline.clean(part);
        if (cleaned == null || cleaned.isEmpty()) continue;
        // Collapses text repeated around a middle comma. For example, 支付成功,支付成功 has length 9 with
        // a comma at index 4, so it becomes 支付成功.
        int mid = cleaned.length() / 2;
        if (cleaned.length() % 2 == 1 && cleaned.charAt(mid) == ','
            && cleaned.substring(0, mid).equals(cleaned.substring(mid + 1)))
          cleaned = cleaned.substring(0, mid);
        lines.add(cleaned);
      }
    }
    return lines;
  }

  /**
   * Returns null when index is past the end or the text does not match. A lone currency sign is
   * joined with the next line. When optionalSymbol is false, a sign or a 元 suffix is required, so
   * a bare 12.50 is refused.
   */
  static String readAmount(List<String> lines, int index, boolean optionalSymbol) {
    if (index >= lines.size()) return null;
    String amount = lines.get(index);
    if ((amount.equals("¥") || amount.equals("￥")) && index + 1 < lines.size())
      amount += lines.get(index + 1);
    String pattern = optionalSymbol
      ? "[¥￥]?\\s*" + NUMBER + "元?"
      : "(?:[¥￥]\\s*" + NUMBER + "元?|" + NUMBER + "元)";
    return amount.matches(pattern) ? Engine.normalize(amount) : null;
  }

  /**
   * Keep cart, checkout, deferred, confirm-only and failed payment states out
   * of the success parser.
   */
  static boolean blocked(List<String> lines) {
    for (String line : lines) {
      // Page titles must match the whole line, while the phrases below count anywhere inside a
      // line.
      if (line.matches("(?:购物车|确认订单|收银台|支付详情)")) return true;
      if (line.matches(".*(?:搜索订单|合并付款|全部订单.*选中|确认支付|确认付款|"
        + "立即支付|立即付款|提交订单|待付款|待支付|等待付款|货到付款|"
        + "支付失败|付款失败|取消支付|支付取消|交易关闭|退款成功).*"))
        return true;
    }
    return false;
  }

  /**
   * Returns the heading's index, or -1 when none of the first six lines is a success heading.
   */
  static int success(List<String> lines) {
    for (int i = 0; i < Math.min(6, lines.size()); i++) {
      if (SUCCESS.matcher(lines.get(i)).matches()) return i;
    }
    return -1;
  }

  /**
   * Collect amounts from explicit payment fields and, when allowed, from the
   * success heading or the line right after it.
   */
  static Set<String> amounts(List<String> lines, boolean allowHeader) {
    Set<String> values = new HashSet<String>();
    for (int i = 0; i < lines.size(); i++) {
      Matcher matcher = ACTUAL.matcher(lines.get(i));
      if (!matcher.matches()) continue;
      String value = matcher.group(1) == null
        ? readAmount(lines, i + 1, true)
        : Engine.normalize(matcher.group(1));
      if (value != null) values.add(value);
    }
    // The success line is searched a second time here, which match also does.
    int success = success(lines);
    if (allowHeader && success >= 0) {
      Matcher header = SUCCESS.matcher(lines.get(success));
      if (header.matches() && header.group(1) != null) {
        values.add(Engine.normalize(header.group(1)));
      } else if (success + 1 < lines.size()) {
        String value = readAmount(lines, success + 1, false);
        if (value != null) values.add(value);
      }
    }
    // Drops a null entry in case normalize produced one.
    values.remove(null);
    return values;
  }

  static Set<String> orderNumbers(List<String> lines) {
    // Joining with newlines lets the \s* bridge a label on one line and its digits on the next.
    Matcher matcher = ORDER_ID.matcher(String.join("\n", lines));
    Set<String> values = new HashSet<String>();
    while (matcher.find()) values.add(matcher.group(1));
    return values;
  }

  static String order(List<String> lines) {
    Set<String> values = orderNumbers(lines);
    return values.size() == 1 ? values.iterator().next() : "";
  }

  /**
   * names is put straight into the regex as an alternation. The first matching line wins, an empty
   * value falls back to the next line, and no match returns "".
   */
  static String label(List<String> lines, String names) {
    Pattern pattern = Pattern.compile("^(?:" + names + ")\\s*[:：]?\\s*(.*)$");
    for (int i = 0; i < lines.size(); i++) {
      Matcher matcher = pattern.matcher(lines.get(i));
      if (matcher.matches()) {
        return matcher.group(1).isEmpty() && i + 1 < lines.size()
          ? lines.get(i + 1) : matcher.group(1);
      }
    }
    return "";
  }

  private static String fundingValue(String value) {
    // Removes whitespace and leading or trailing 已选中 marks, and turns 支付宝(花呗) into 花呗. Anything
    // that is not a full funding value becomes "".
    String clean = value.replaceAll("\\s+", "")
      .replaceFirst("^[（(]?已选中[)）:：,，]?", "")
      .replaceFirst("[（(,，]?已选中[)）]?$", "");
    if (clean.matches("支付宝(?:支付)?[（(,，:：](?:余额宝|花呗(?:分期)?|支付宝余额)[)）]?"))
      clean = clean.replaceFirst("^支付宝(?:支付)?[（(,，:：]", "")
        .replaceFirst("[)）]$", "");
    return FUNDING_VALUE.matcher(clean).matches() ? clean : "";
  }

  /**
   * Prefer an exclusive selected checkout choice, then an explicit payment
   * label, then any checkout choice. Multiple candidates stay unknown instead
   * of guessing which funding source actually settled the order.
   */
  static String taobaoAccount(List<String> lines, boolean checkout) {
    Set<String> labelled = new HashSet<String>();
    Set<String> choices = new HashSet<String>();
    Set<String> selected = new HashSet<String>();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      Matcher matcher = FUNDING_LABEL.matcher(line);
      if (matcher.matches()) {
        String value = matcher.group(1);
        if (value.isEmpty() && i + 1 < lines.size()) value = lines.get(i + 1);
        String account = fundingValue(value);
        if (!account.isEmpty()) labelled.add(account);
      }
      // In checkout mode every line is tried as a bare choice, and lines marked 已选中 are also
      // recorded as selected.
      if (checkout) {
        String account = fundingValue(line);
        if (!account.isEmpty()) {
          choices.add(account);
          if (line.contains("已选中")) selected.add(account);
        }
      }
    }
    // The first non-empty set is used, so a single selected choice overrides labels.
    Set<String> values = !selected.isEmpty() ? selected
      : !labelled.isEmpty() ? labelled : choices;
    return values.size() == 1 ? values.iterator().next() : "";
  }

  static Engine.Result result(String pkg, List<String> lines, String amount) {
    Engine.Result result = new Engine.Result();
    result.status = "matched";
    result.type = "支出";
    result.sourceCategory = "支出";
    result.amount = amount;
    boolean taobao = "com.taobao.taobao".equals(pkg);
    // Taobao uses ShoppingReceipt's marker, while JD looks for its own flash service names.
    boolean flash = lines.stream().anyMatch(taobao
      ? ShoppingReceipt::flashMarker
      : line -> line.contains("京东秒送") || line.contains("京东外卖"));
    String merchant = taobao ? (flash ? "淘宝闪购" : "淘宝") : (flash ? "京东秒送" : "京东");
    result.rule = taobao
      ? (flash ? "compat:taobao:flash-payment" : "compat:taobao:shopping-payment")
      : "compat:jd:shopping-payment";
    result.reason = merchant + "付款成功";
    result.fields.put("route", "shopping-payment-success");
    result.fields.put("remark", merchant);
    // Checkout mode is off, so only labelled funding counts. If that is unknown, the raw text
    // after 支付方式 or 付款方式 is used.
    String account = taobao ? taobaoAccount(lines, false) : "";
    result.fields.put("account", account.isEmpty()
      ? label(lines, "支付方式|付款方式") : account);
    result.fields.put("sourceAmount", amount);
    result.fields.put("sourceCategory", result.type);
    String order = order(lines);
    if (!order.isEmpty()) {
      result.fields.put("orderNumber", order);
      // For example: jd-shopping-order:1234567890|支出|12.50.
      result.fields.put("billIdentity", (taobao
        ? (flash ? "taobao-order:" : "taobao-shopping-order:")
        : "jd-shopping-order:") + order + "|支出|" + amount);
    }
    String payTime = label(lines, "支付时间|付款时间");
    // The pay time is recorded only when parseTime returns a positive value.
    long time = Engine.parseTime(payTime, "");
    if (time > 0) {
      result.transactionTime = time;
      result.fields.put("payTime", payTime);
    }
    // payTime goes into the key only when no order number exists, so the same order and amount
    // always produce the same signature.
    result.signature = Engine.key(pkg, "payment-success|" + order
      + "|" + amount + "|" + (order.isEmpty() ? payTime : ""));
    return result;
  }

  static Engine.Result match(String pkg, List<String> rawNodes) {
    if (!supported(pkg)) return null;
    List<String> lines = lines(rawNodes);
    if (blocked(lines) || success(lines) < 0) return null;
    Set<String> amounts = amounts(lines, true);
    String discount = "";
    if ("com.jingdong.app.mall".equals(pkg)) {
      int success = success(lines);
      // Scans up to five lines after the heading and stops at the action buttons.
      for (int i = success + 1; i < Math.min(lines.size(), success + 6); i++) {
        if (lines.get(i).equals("查看订单") || lines.get(i).equals("下单抽抽乐")
          || lines.get(i).equals("活动规则")) break;
        Matcher matcher = JD_PAID.matcher(lines.get(i));
        if (matcher.matches()) {
          String paid = Engine.normalize(matcher.group(1));
          if (paid != null) amounts.add(paid);
          if (matcher.group(2) != null) discount = matcher.group(2);
        }
      }
    }
    // Several amounts or several order numbers make the screen ambiguous, so nothing is returned.
    if (amounts.size() != 1 || orderNumbers(lines).size() > 1) return null;
    Engine.Result result = result(pkg, lines, amounts.iterator().next());
    // The discount is stored as captured and is not normalized.
    if (!discount.isEmpty()) result.fields.put("discountAmount", discount);
    return result;
  }
}

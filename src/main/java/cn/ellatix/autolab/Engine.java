/*
 * Turns the visible text of a supported payment app page into a transaction Result. match maps the
 * package to an app code and stops early for unknown apps, oversized pages and excluded pages. It
 * then tries page-specific matchers in a fixed order, then the detail-page parser, then the regex
 * Rule list for that app, and the first stage that returns a result ends the search. The Engine's
 * own paths end in finalizeResult, which sets the status, the rounded amount and an MD5 signature.
 * All regex rules share one 350 ms budget through TimedText, and timeouts, stack overflows and
 * runtime exceptions become status values instead of being thrown. Static helpers parse times,
 * normalise amount strings and build SHA-256 keys.
 */
package cn.ellatix.autolab;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Engine {
  /**
   * PACKAGES, APPS and LABELS are parallel arrays: index i of each describes the same app, so an
   * entry must be added, removed or moved in all three together.
   */
  public static final String[] PACKAGES = {
      "com.tencent.mm", "com.eg.android.AlipayGphone", "com.unionpay",
      "com.jingdong.app.mall", "com.sankuai.meituan", "cn.gov.pbc.dcep",
      "com.xunmeng.pinduoduo", "com.ss.android.ugc.aweme", "com.taobao.taobao"};
  public static final String[] APPS = {
      "WECHAT", "ALIPAY", "UNION_PAY", "JD_PAY", "MEITUAN_PAY", "E_CNY",
      "PDD_PAY", "DOU_PAY", "TAOBAO_PAY"};
  public static final String[] LABELS = {
      "微信", "支付宝", "云闪付", "京东", "美团", "数字人民币", "拼多多", "抖音", "淘宝"};

  /**
   * Each of the optional group index fields uses -1 to mean that value is not captured by the
   * regex.
   */
  public static class Rule {
    public String id;
    public String app;
    public String name;
    public String category;
    public String regex;
    public int moneyGroup;
    public int priority;
    public int ordinal;
    public Pattern pattern;

    public Rule(String id, String app, String name, String category,
                String regex, int moneyGroup, int priority, int ordinal) {
      this.id = id;
      this.app = app;
      this.name = name;
      this.category = category;
      this.regex = regex;
      this.moneyGroup = moneyGroup;
      this.priority = priority;
      this.ordinal = ordinal;
      // Compiling here makes a bad regex fail at construction. groupCount on a matcher over an
      // empty string gives the number of capturing groups, so moneyGroup must lie between -1 and
      // that count: with two groups, 3 is rejected.
      pattern = Pattern.compile(regex);
      int count = pattern.matcher("").groupCount();
      if (moneyGroup < -1 || moneyGroup > count) {
        throw new IllegalArgumentException(id + " group " + moneyGroup);
      }
    }

    // 正则文本与所属应用都相同才视作同一条规则。
    @Override
    public boolean equals(Object other) {
      return other instanceof Rule
          && regex.equals(((Rule) other).regex)
          && app.equals(((Rule) other).app);
    }

    @Override
    public int hashCode() {
      return Objects.hash(regex, app);
    }

    /**
     * The fields below default to empty or -1, meaning absent. They are set after construction and
     * play no part in equals or hashCode.
     */
    public String prefix = "";
    public String dateFormat = "";
    public int remarkGroup = -1;
    public int dateGroup = -1;
    public int originalPriceIndex = -1;
    public int discountPriceIndex = -1;
    public int discountPriceIndex2 = -1;
    public int handFeeIndex = -1;
    public int assetsAccountIndex = -1;
    public int toAssetsAccountIndex = -1;
    public int descIndex = -1;
    /**
     * ignoreAutoBack is copied into the Result. external chooses the route label additional-regex
     * over builtin-regex.
     */
    public boolean ignoreAutoBack = false;
    public boolean external = false;
  }

  /**
   * The defaults describe an unmatched page, so an early return from match reports unmatched
   * unless a stage overwrites it. transactionTime starts as the creation time and is only replaced
   * by a parsed time.
   */
  public static class Result {
    public String status = "unmatched";
    public String type = "";
    public String amount = "";
    public String rule = "";
    public String reason = "未匹配到页面规则";
    public String sourceCategory = "";
    public String signature = "";
    public long transactionTime = System.currentTimeMillis();
    public boolean ignoreAutoBack = false;
    /**
     * Insertion-ordered, so fields come out in the order match filled them.
     */
    public final Map<String, String> fields = new LinkedHashMap<>();
  }

  // 每次读取字符时检查期限，超时即中断正则匹配。
  static class TimedText implements CharSequence {
    final String text;
    final long deadline;

    TimedText(String text, long deadline) {
      this.text = text;
      this.deadline = deadline;
    }

    @Override
    public char charAt(int index) {
      check();
      return text.charAt(index);
    }

    void check() {
      // deadline is on the System.nanoTime clock, not wall-clock time.
      if (System.nanoTime() > deadline) {
        throw new TimeoutException();
      }
    }

    @Override
    public int length() {
      check();
      return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      check();
      // The slice keeps the parent's deadline, so work on substrings counts against the same
      // budget.
      return new TimedText(text.substring(start, end), deadline);
    }

    @Override
    public String toString() {
      check();
      return text;
    }
  }

  /**
   * Unchecked, so it can escape from inside Matcher calls, which declare no checked exceptions.
   */
  static class TimeoutException extends RuntimeException {}

  /**
   * Only rules whose app equals the page's app code are tried.
   */
  public final List<Rule> rules;
  public final int invalid;
  /**
   * Handed unchanged to the detail-page parser.
   */
  public final Map<String, List<Pattern>> generic;
  /**
   * Merged with the built-in rules. When an extra rule has the same regex and app as a built-in
   * one, the built-in copy is kept.
   */
  public final List<Rule> extra;

  public Engine(List<Rule> rules, int invalid) {
    // Convenience form with an empty generic map and no extra rules.
    this(rules, invalid, new HashMap<String, List<Pattern>>(), new ArrayList<Rule>());
  }

  public Engine(List<Rule> rules, int invalid,
                Map<String, List<Pattern>> generic, List<Rule> extra) {
    this.rules = rules;
    this.invalid = invalid;
    this.generic = generic;
    this.extra = extra;
  }

  /**
   * Returns the app code for a known package, or an empty string, which match treats as an
   * unsupported app.
   */
  public static String appFor(String packageName) {
    for (int i = 0; i < PACKAGES.length; i++) {
      if (PACKAGES[i].equals(packageName)) {
        return APPS[i];
      }
    }
    return "";
  }

  /**
   * Falls back to the package name, so an unknown package still has a display label.
   */
  public static String label(String packageName) {
    for (int i = 0; i < PACKAGES.length; i++) {
      if (PACKAGES[i].equals(packageName)) {
        return LABELS[i];
      }
    }
    return packageName;
  }

  // 判断交易时间是否在当天 00:00 到当前时间之间，容忍最多一分钟的时钟偏差。
  static boolean isCurrentDayTransaction(long transactionTime, long now) {
    // The day start comes from Calendar.getInstance and so uses the default time zone. The same
    // timestamp can fall on different days on devices set to different zones.
    Calendar dayStart = Calendar.getInstance();
    dayStart.setTimeInMillis(now);
    dayStart.set(Calendar.HOUR_OF_DAY, 0);
    dayStart.set(Calendar.MINUTE, 0);
    dayStart.set(Calendar.SECOND, 0);
    dayStart.set(Calendar.MILLISECOND, 0);
    return transactionTime >= dayStart.getTimeInMillis()
        && transactionTime <= now + 60000L;
  }

  public static boolean candidate(String text) {
    // (?s) lets . cross line breaks, and matches() must cover the whole string, hence the .* on
    // both sides. Text that contains any single keyword qualifies.
    return text.matches("(?s).*(支付|付款|交易|收款|红包|收入|支出|到账|提现|转账|账单|退款|还款).*");
  }

  public Result match(String packageName, String nativeText) {
    // Text shaped like List.toString output loses its brackets and is split on comma-space with
    // limit -1, so trailing empty items survive: [a, b, ] gives a, b and an empty string. Regex
    // rules still see the untouched nativeText.
    String text = nativeText.startsWith("[") && nativeText.endsWith("]")
        ? nativeText.substring(1, nativeText.length() - 1) : nativeText;
    return match(packageName, Arrays.asList(text.split(", ", -1)), nativeText);
  }

  public Result match(String packageName, List<String> values) {
    // values.toString() rebuilds the bracketed, comma-separated form, so regex rules see the same
    // layout from either public entry point.
    return match(packageName, values, values.toString());
  }

  private Result match(String packageName, List<String> values, String text) {
    Result result = new Result();
    String app = appFor(packageName);
    if (app.isEmpty()) {
      result.reason = "非支持应用";
      return result;
    }
    // Checked on the joined text before any matcher runs. Over 64000 characters, the status stays
    // unmatched.
    if (text.length() > 64000) {
      result.reason = "页面超出兼容处理上限";
      return result;
    }
    if (OriginalPipeline.excluded(values)) {
      result.reason = "原程序页面排除规则命中";
      result.status = "excluded";
      return result;
    }
    // Stages run in a fixed order, and the first non-null result returns at once. A page caught by
    // an earlier stage never reaches the later ones or the regex rules.
    try {
      Result refund = RefundReceipt.match(packageName, values, System.currentTimeMillis());
      if (refund != null) {
        return refund;
      }
      Result shoppingSuccess = ShoppingPayment.match(packageName, values);
      if (shoppingSuccess != null) {
        return shoppingSuccess;
      }
      Result shoppingDetail = ShoppingReceipt.match(packageName, values);
      if (shoppingDetail != null) {
        return shoppingDetail;
      }
      // For this app the chain ends here, whichever of the two results comes back.
      if (app.equals("TAOBAO_PAY")) {
        Result flash = TaobaoFlash.match(values);
        return flash == null ? TaobaoShopping.match(values) : flash;
      }
      if (app.equals("ALIPAY")) {
        Result ali = AlipayOutcome.match(values);
        if (ali != null) {
          return ali;
        }
      }
      if (app.equals("MEITUAN_PAY")) {
        Result withdrawal = MeituanWithdrawal.match(values);
        if (withdrawal != null) {
          return withdrawal;
        }
        Result reward = MeituanReward.match(values);
        if (reward != null) {
          return reward;
        }
      }
      Result success = PaymentSuccess.match(app, values);
      if (success != null) {
        return success;
      }
      if (app.equals("WECHAT")) {
        Result receipt = WeChatTimeline.matchPage(values);
        if (receipt != null) {
          return receipt;
        }
      }
      if (app.equals("WECHAT")) {
        WeChatOutcome.Outcome outcome = WeChatOutcome.match(values);
        if (outcome != null) {
          result.rule = "compat:wechat:" + outcome.id;
          result.fields.put("route", "wechat-outcome-compatibility");
          result.fields.put("remark", "");
          result.fields.put("account", "微信");
          // A waiting outcome is marked excluded and gets no amount or signature.
          if (outcome.waiting) {
            result.status = "excluded";
            result.reason = outcome.reason;
          } else {
            finalizeResult(result, outcome.type, outcome.amount, outcome.reason);
            // Called only after finalizeResult has filled in the result.
            WeChatOutcome.identify(result, values);
          }
          return result;
        }
      }
      if (OriginalPipeline.detailPage(app, values)) {
        OriginalPipeline.Parsed parsed = OriginalPipeline.parseDetail(values, generic);
        result.rule = "original:detail-state-machine";
        result.fields.put("route", "detail-state-machine");
        result.fields.put("payTime", safe(parsed.payTime));
        result.fields.put("remark", safe(parsed.goodsDetail));
        result.fields.put("account", safe(parsed.payAccount));
        result.fields.put("discountAmount", safe(parsed.discountAmount));
        // A pay time that no pattern parses keeps the creation time.
        long payTime = parseTime(parsed.payTime, "");
        if (payTime > 0) {
          result.transactionTime = payTime;
        }
        BigDecimal parsedMoney = null;
        try {
          if (parsed.amount != null) {
            // The sign is dropped; the direction comes from parsed.category instead.
            parsedMoney = new BigDecimal(parsed.amount).abs();
          }
        } catch (Exception ignored) {
          // 金额无法解析时保持为空。
        }
        if (parsed.discountAmount != null) {
          try {
            BigDecimal base;
            // The original price is amount plus discount for an expense and the discount alone
            // otherwise. An expense of 8.50 with a 1.50 discount records 10.00.
            if (parsed.category.equals("支出")) {
              base = parsedMoney == null ? BigDecimal.ZERO : parsedMoney;
            } else {
              base = BigDecimal.ZERO;
            }
            BigDecimal originalMoney = base.add(new BigDecimal(parsed.discountAmount).abs());
            result.fields.put("originalMoney", originalMoney.toPlainString());
          } catch (Exception ignored) {
            // 优惠金额无法解析时不记录原价。
          }
        }
        // Runs after transactionTime is set, because the signature hashes that time.
        finalizeResult(result, parsed.category, parsedMoney, "原程序账单详情状态机");
        return result;
      }
      // The HashSet merges rules that are equal by regex and app. Built-in rules go in first, and
      // add never replaces an existing element, so a duplicate extra rule is dropped.
      Set<Rule> unique = new HashSet<>();
      for (Rule rule : rules) {
        if (app.equals(rule.app)) {
          unique.add(rule);
        }
      }
      List<Rule> dynamic = new ArrayList<>();
      for (Rule remoteRule : extra) {
        if (app.equals(remoteRule.app)) {
          dynamic.add(remoteRule);
        }
      }
      Collections.sort(dynamic, new Comparator<Rule>() {
        @Override
        public int compare(Rule first, Rule second) {
          return Integer.compare(first.priority, second.priority);
        }
      });
      unique.addAll(dynamic);
      List<Rule> ordered = new ArrayList<>(unique);
      // Lower priority values are tried first; on equal priority, the lower ordinal.
      Collections.sort(ordered, new Comparator<Rule>() {
        @Override
        public int compare(Rule left, Rule right) {
          int order = Integer.compare(left.priority, right.priority);
          return order != 0 ? order : Integer.compare(left.ordinal, right.ordinal);
        }
      });
      // One 350 ms budget covers all rules together, not each rule. Once it runs out, the next
      // character access throws TimeoutException.
      long deadline = System.nanoTime() + 350_000_000L;
      for (Rule rule : ordered) {
        Matcher m = rule.pattern.matcher(new TimedText(text, deadline));
        // find() searches anywhere in the text, and the first rule in sorted order that finds a
        // match decides the result.
        if (m.find()) {
          result.rule = rule.id;
          result.ignoreAutoBack = rule.ignoreAutoBack;
          result.fields.put("route", rule.external
              ? "additional-regex" : "builtin-regex");
          result.fields.put("remark",
              OriginalPipeline.trimmedGroup(m, rule.remarkGroup));
          result.fields.put("remarkPrefix", rule.prefix);
          result.fields.put("description",
              OriginalPipeline.trimmedGroup(m, rule.descIndex));
          // Without an account group, the account falls back to a fixed label for two app codes
          // and to empty for the rest.
          result.fields.put("account", rule.assetsAccountIndex == -1
              ? (app.equals("WECHAT")
                  ? "微信" : (app.equals("ALIPAY") ? "支付宝" : ""))
              : OriginalPipeline.trimmedGroup(m, rule.assetsAccountIndex));
          result.fields.put("toAccount",
              OriginalPipeline.trimmedGroup(m, rule.toAssetsAccountIndex));
          String rawDate = OriginalPipeline.trimmedGroup(m, rule.dateGroup);
          result.fields.put("payTime", rawDate);
          // The rule's own date format is tried before the built-in ones.
          long transactionTime = parseTime(rawDate, rule.dateFormat);
          if (transactionTime > 0) {
            result.transactionTime = transactionTime;
          }
          BigDecimal amountValue = OriginalPipeline.regexMoney(
              OriginalPipeline.group(m, rule.moneyGroup));
          BigDecimal originalValue = OriginalPipeline.regexMoney(
              OriginalPipeline.group(m, rule.originalPriceIndex));
          BigDecimal discountValue = OriginalPipeline.regexMoney(
              OriginalPipeline.group(m, rule.discountPriceIndex));
          BigDecimal discountValue2 = OriginalPipeline.regexMoney(
              OriginalPipeline.group(m, rule.discountPriceIndex2));
          BigDecimal feeValue = OriginalPipeline.regexMoney(
              OriginalPipeline.group(m, rule.handFeeIndex));
          // With a discount but no captured original price, the original is rebuilt. For 支出 it is
          // amount plus discount, for 转账 fee plus discount, and otherwise the discount alone. An
          // expense of 10.00 with a 2.00 discount gives 12.00.
          if (rule.originalPriceIndex == -1 && discountValue != null) {
            BigDecimal base = rule.category.equals("支出")
                ? (amountValue == null ? BigDecimal.ZERO : amountValue)
                : (rule.category.equals("转账")
                    ? (feeValue == null ? BigDecimal.ZERO : feeValue)
                    : BigDecimal.ZERO);
            originalValue = base.add(discountValue);
          }
          // Without a money group, the amount is derived. For an expense with original 12.00,
          // discount 2.00 and second discount 1.00 it is 9.00, and income adds both discounts.
          // Other categories keep the extracted amount, with any second discount added when that
          // amount is non-null.
          if (rule.moneyGroup == -1 && originalValue != null
              && discountValue != null) {
            if (rule.category.equals("支出")) {
              amountValue = originalValue.subtract(discountValue);
            } else if (rule.category.equals("收入")) {
              amountValue = originalValue.add(discountValue);
            }
            if (discountValue2 != null && amountValue != null) {
              amountValue = rule.category.equals("支出")
                  ? amountValue.subtract(discountValue2)
                  : amountValue.add(discountValue2);
            }
          }
          if (originalValue != null) {
            result.fields.put("originalMoney", originalValue.toPlainString());
          }
          if (discountValue != null) {
            result.fields.put("discountAmount", discountValue.toPlainString());
          }
          if (discountValue2 != null) {
            result.fields.put("discountAmount2", discountValue2.toPlainString());
          }
          if (feeValue != null) {
            result.fields.put("transferFee", feeValue.toPlainString());
          }
          // As on the detail path, transactionTime is already final here, so the signature uses
          // the parsed time.
          finalizeResult(result, rule.category, amountValue, rule.name);
          return result;
        }
      }
    } catch (TimeoutException exception) {
      result.status = "timeout";
      result.reason = "匹配耗时超过限制，已停止";
    } catch (StackOverflowError exception) {
      // Deeply recursive regex matching can overflow the stack. This Error is turned into an error
      // status instead of propagating.
      result.status = "error";
      result.reason = "页面匹配过于复杂，已停止";
    } catch (RuntimeException exception) {
      result.status = "error";
      result.reason = "规则解析失败：" + exception.getClass().getSimpleName();
    }
    // Reached on timeout or error, or when no stage and no rule matched; in the last case the
    // default unmatched status remains.
    return result;
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  // 支出与收入直接判为匹配，其余类别留待人工审核。
  private static void finalizeResult(Result result, String category, BigDecimal amount, String detail) {
    result.sourceCategory = category;
    result.fields.put("sourceCategory", category);
    result.reason = detail;
    // With no amount, the status, type and signature stay as they were; only the reason changes.
    if (amount == null) {
      result.reason += "：金额未提取成功";
      return;
    }
    // abs comes first, then RoundingMode.UP rounds away from zero, so -12.341 becomes 12.35.
    result.amount = amount.abs().setScale(2, RoundingMode.UP).toPlainString();
    result.fields.put("sourceAmount", amount.toPlainString());
    if (category.equals("支出") || category.equals("收入")) {
      result.type = category;
      result.status = "matched";
    } else {
      result.status = "special";
      result.fields.put("transferAmount", amount.toPlainString());
      result.reason += "：原程序判为转账，留待人工审核";
    }
    // For 转账 the signature uses the raw transferFee field, or 0.00 when none was captured. Other
    // categories use the signed amount rounded up to two places, so -3.2 gives -3.20.
    String signatureAmount = "0.00";
    if (category.equals("转账")) {
      String rawFee = result.fields.get("transferFee");
      if (rawFee != null) {
        signatureAmount = rawFee;
      }
    } else {
      signatureAmount = amount.setScale(2, RoundingMode.UP).toPlainString();
    }
    // Amount, remark and time are joined without separators, so results with the same three values
    // share a signature. A null remark contributes the text null.
    result.signature = md5(signatureAmount + result.fields.get("remark")
        + result.transactionTime);
  }

  /**
   * Returns epoch milliseconds in the default time zone, or 0 when the value is blank or no format
   * fits; callers treat 0 as not parsed.
   */
  public static long parseTime(String value, String dynamicFormat) {
    if (value == null || value.trim().isEmpty()) {
      return 0;
    }
    List<String> formats = new ArrayList<>();
    if (dynamicFormat != null && !dynamicFormat.isEmpty()) {
      formats.add(dynamicFormat);
    }
    // Longer patterns come before their shorter prefixes because SimpleDateFormat.parse(String)
    // may stop before the end of the text. Trying yyyy-MM-dd first would accept a full timestamp
    // and drop its time of day.
    formats.addAll(Arrays.asList(
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日 HH:mm", "yyyy年MM月dd日",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"));
    for (String format : formats) {
      try {
        // A new parser for each attempt, since SimpleDateFormat keeps mutable state between
        // parses.
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.CHINESE);
        Date date = parser.parse(value.trim());
        if (date != null) {
          return date.getTime();
        }
      } catch (Exception ignored) {
        // 当前格式不匹配时尝试下一个。
      }
    }
    return 0;
  }

  /**
   * Produces the MD5 digest as 32 lowercase hex characters; if hashing throws, the input itself is
   * returned.
   */
  private static String md5(String value) {
    try {
      byte[] data = MessageDigest.getInstance("MD5")
          .digest(value.getBytes("UTF-8"));
      StringBuilder builder = new StringBuilder();
      for (byte current : data) {
        // & 0xff turns the signed byte into 0 to 255 so %02x prints exactly two digits: byte -1
        // gives ff.
        builder.append(String.format("%02x", current & 0xff));
      }
      return builder.toString();
    } catch (Exception exception) {
      return value;
    }
  }

  public static String normalize(String value) {
    if (value == null) {
      return null;
    }
    // Strips commas, currency signs and 元. The result must then have at most 12 integer digits and
    // 2 decimals, so -1,234.5元 becomes 1234.50.
    String text = value.trim()
        .replace(",", "").replace("，", "")
        .replace("￥", "").replace("¥", "").replace("元", "").trim();
    if (!text.matches("[+-]?\\d{1,12}(?:\\.\\d{1,2})?")) {
      return null;
    }
    try {
      BigDecimal decimal = new BigDecimal(text).abs();
      // A zero amount counts as no amount and yields null.
      if (decimal.signum() == 0) {
        return null;
      }
      // setScale(2) needs no rounding mode because the pattern allows at most two decimals.
      return decimal.setScale(2).toPlainString();
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Hashes the package, a newline and the text with SHA-256, giving 64 lowercase hex characters;
   * the newline keeps the two parts from running together. A hashing failure is rethrown as
   * IllegalStateException.
   */
  public static String key(String packageName, String text) {
    try {
      byte[] data = MessageDigest.getInstance("SHA-256")
          .digest((packageName + "\n" + text).getBytes("UTF-8"));
      StringBuilder output = new StringBuilder();
      for (byte current : data) {
        output.append(String.format("%02x", current & 0xff));
      }
      return output.toString();
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }
}

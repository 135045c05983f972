package cn.ellatix.autolab;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class BillCategory {
    static String resolve(String packageName, String type, Map<String,String> fields) {
        if (type.isEmpty()) return "";
        // Refund routes take priority, so a 美团 refund is filed under 退款 rather than 餐饮.
        if (type.equals("收入") && ("true".equals(fields.get("refund")) || "meituan-refund".equals(fields.get("route")))) return "退款";
        if (type.equals("收入") && "meituan-taster-reward".equals(fields.get("route"))) return "工资";
        if (type.equals("收入") && "meituan-withdrawal".equals(fields.get("route"))) return "提现";
        String text = "";
        for (String key : new String[]{"remark", "description"}) {
            String value = fields.get(key);
            if (value != null) text += value;
        }
        // Keywords are checked before the package name, and 美团 words win over shopping words when
        // both appear.
        for (String word : new String[]{"美团", "闪购", "秒送"}) if (text.contains(word)) return "餐饮";
        if (packageName.equals("com.sankuai.meituan")) return "餐饮";
        for (String word : new String[]{"淘宝", "拼多多", "京东", "抖音"}) if (text.contains(word)) return "购物";
        if (packageName.equals("com.taobao.taobao") || packageName.equals("com.xunmeng.pinduoduo")
                || packageName.equals("com.jingdong.app.mall") || packageName.equals("com.ss.android.ugc.aweme")) return "购物";
        // Anything unmatched defaults to 餐饮 for spending and 工资 for income. Other types get "".
        return type.equals("支出") ? "餐饮" : type.equals("收入") ? "工资" : "";
    }

    // Uses a stored ledgerCategory if present; otherwise derives one from the stored fields.
    static String record(String packageName, String type, String details) {
        Map<String,String> fields = new HashMap<>();
        // If details fail to parse, resolve still runs with whatever fields were read, so the
        // category may depend only on packageName and type.
        try {
            JSONObject o = new JSONObject(details);
            if (o.has("ledgerCategory")) return o.getString("ledgerCategory");
            for (String key : new String[]{"remark", "description", "route", "refund"})
                fields.put(key, o.optString(key));
        } catch (Exception ignored) {}
        return resolve(packageName, type, fields);
    }
}

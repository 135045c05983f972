/*
 * Stores separate expense and income category lists as newline-joined text in private shared
 * preferences, and reads them back through the same parser used for user input. Loading falls back
 * to built-in defaults when a stored list is absent or parses to nothing. Saving rejects input
 * that would leave either list empty.
 */
package cn.ellatix.autolab;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Persists user-owned, direction-specific classification vocabularies. */
public final class CommonCategories {
    private static final String PREF = "recognition_categories";

    public static List<String> parse(String text) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (text != null) {
            // Splits on runs of line breaks, ASCII or full-width commas, and semicolons; for
            // example "a, b；a" yields [a, b], because the set drops repeats and keeps first-seen
            // order.
            for (String part : text.split("[\\r\\n,，;；]+")) {
                String value = part.trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return new ArrayList<>(values);
    }

    public static List<String> defaults(boolean income) {
        return new ArrayList<>(income
                ? Arrays.asList("工资", "兼职", "红包", "退款", "理财", "其他")
                : Arrays.asList("餐饮", "购物", "娱乐"));
    }

    public static List<String> load(Context context, boolean income) {
        List<String> values = parse(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(income ? "income" : "expense", ""));
        // Both paths return a new mutable list.
        return values.isEmpty() ? defaults(income) : values;
    }

    public static void save(Context context, String expense, String income) {
        List<String> out = parse(expense);
        List<String> in = parse(income);
        // Validated before any write, so a rejected save leaves both stored lists unchanged.
        if (out.isEmpty() || in.isEmpty()) {
            throw new IllegalArgumentException("请为收入和支出各保留至少一个分类");
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("expense", join(out)).putString("income", join(in)).apply();
    }

    public static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(value);
        }
        return out.toString();
    }

}

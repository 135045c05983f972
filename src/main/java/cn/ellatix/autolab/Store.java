package cn.ellatix.autolab;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrinex.account.AutoLedger;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recognition module's own store of captures ("scans") and of the templates learned from
 * them. A scan's row id is the one capture id used everywhere (scan_id, capture_id, overlayId,
 * the "edit" extra). Every member blocks and may be called from any thread.
 */
public final class Store {
    /**
     * A locally learned template is trusted after three confirmed captures, as long as no capture
     * of it was ever corrected or rejected.
     */
    static final int TRUSTED_SAMPLES = 3;
    /**
     * The order AutoLedger's persist reads a stable trade key in; the first non-empty one counts.
     */
    private static final String[] TRADE_KEYS = {
            "localTradeKey", "billIdentity", "shoppingOrderIdentity",
            "providerRefundNumber", "refundNumber"};
    private static final String COLUMNS =
            "id,pkg,type,amount,status,original_type,original_amount,rule,ts,transaction_time,parsed_json";
    private static Store instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private Store(Context app) {
        context = app;
        helper = new SQLiteOpenHelper(app, "ellatix_scans.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // trade_key mirrors the stable key inside parsed_json so booked duplicates can be
                // found by query; learned marks a scan already counted as a template sample.
                db.execSQL("CREATE TABLE scans (id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT NOT NULL, type TEXT NOT NULL, amount TEXT NOT NULL, status TEXT NOT NULL, original_type TEXT NOT NULL, original_amount TEXT NOT NULL, rule TEXT NOT NULL, ts INTEGER NOT NULL, transaction_time INTEGER NOT NULL, parsed_json TEXT NOT NULL, trade_key TEXT NOT NULL DEFAULT '', learned INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE INDEX scans_match ON scans(type, amount, ts)");
                db.execSQL("CREATE TABLE templates (app TEXT NOT NULL, template TEXT NOT NULL, samples INTEGER NOT NULL, conflict INTEGER NOT NULL, PRIMARY KEY(app, template))");
                db.execSQL("CREATE TABLE published_templates (app TEXT NOT NULL, template TEXT NOT NULL, samples INTEGER NOT NULL, conflict INTEGER NOT NULL, PRIMARY KEY(app, template))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The one store for this process. A new application context (as in a fresh test run) gets a
     * fresh instance over its own database.
     */
    public static synchronized Store get(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new Store(app);
        return instance;
    }

    /**
     * Recognition's own settings ("enabled"). Kept apart from "garrinex" and
     * "recognition_categories", which backups restore.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ellatix_recognition", Context.MODE_PRIVATE);
    }

    /**
     * Stores a new capture and returns its id, the capture id used everywhere. The row's type and
     * amount start as the result's own, also kept as original_type and original_amount.
     *
     * @param pkg      the package the capture was read from
     * @param result   the recognised result; its members and fields go into parsed_json
     * @param status   "pending" while a confirm card awaits the user, else the capture's state
     * @param metadata extra keys for parsed_json (captureReview, captureQuality, category,
     *                 account, localProfile, localProfileType, ...); may be null
     */
    public long insertCapture(String pkg, Engine.Result result, String status, JSONObject metadata) {
        try {
            JSONObject parsed = new JSONObject()
                    .put("status", result.status).put("type", result.type)
                    .put("amount", result.amount).put("rule", result.rule)
                    .put("reason", result.reason).put("sourceCategory", result.sourceCategory)
                    .put("signature", result.signature)
                    .put("transactionTime", result.transactionTime)
                    .put("ignoreAutoBack", result.ignoreAutoBack);
            for (Map.Entry<String, String> field : result.fields.entrySet()) {
                parsed.put(field.getKey(), field.getValue());
            }
            if (metadata != null) {
                for (java.util.Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    parsed.put(key, metadata.get(key));
                }
            }
            ContentValues values = new ContentValues();
            values.put("pkg", pkg);
            values.put("type", result.type);
            values.put("amount", result.amount);
            values.put("status", status);
            values.put("original_type", result.type);
            values.put("original_amount", result.amount);
            values.put("rule", result.rule);
            values.put("ts", System.currentTimeMillis());
            values.put("transaction_time", result.transactionTime);
            values.put("parsed_json", parsed.toString());
            values.put("trade_key", tradeKey(parsed));
            return helper.getWritableDatabase().insertOrThrow("scans", null, values);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Captures stored at or after {@code since}, newest first (at most 50), in {@link #record}'s
     * form, for ScanService's de-duplication.
     */
    public List<JSONObject> recentCaptures(long since) {
        return query("SELECT " + COLUMNS + " FROM scans WHERE ts>=? ORDER BY id DESC LIMIT 50",
                String.valueOf(since));
    }

    /**
     * Records whether the user picked the category or the asset on the confirm card, before
     * AutoLedger saves the capture (it reads userChoseCategory and userChoseAsset).
     */
    public synchronized void saveUserChoices(long id, boolean choseCategory, boolean choseAsset) {
        JSONObject row = record(id);
        if (row == null) return;
        try {
            JSONObject parsed = parsed(row);
            parsed.put("userChoseCategory", choseCategory).put("userChoseAsset", choseAsset);
            update(id, null, parsed);
        } catch (JSONException e) {
            Log.w("Store", "Unable to store user choices", e);
        }
    }

    /**
     * Whether a template LocalLearning read from {@code pkg} may be booked through
     * LocalLearning.result: it is published (without conflict), or learned here with at least
     * {@link #TRUSTED_SAMPLES} confirmations and no conflict.
     */
    public boolean isTrustedTemplate(String pkg, String template) {
        String app = Engine.appFor(pkg);
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor published = db.rawQuery(
                "SELECT 1 FROM published_templates WHERE app=? AND template=? AND conflict=0",
                new String[]{app, template})) {
            if (published.moveToFirst()) return true;
        }
        try (Cursor learned = db.rawQuery(
                "SELECT 1 FROM templates WHERE app=? AND template=? AND conflict=0 AND samples>=?",
                new String[]{app, template, String.valueOf(TRUSTED_SAMPLES)})) {
            return learned.moveToFirst();
        }
    }

    /** The stored capture, or null when there is none. */
    public JSONObject record(long id) {
        List<JSONObject> rows = query("SELECT " + COLUMNS + " FROM scans WHERE id=?",
                String.valueOf(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * True when the capture is in the ledger, or another capture of the same app with the same
     * stable trade key is.
     */
    public boolean capturedAlreadyBooked(Context context, long id) {
        if (AutoLedger.contains(context, id)) return true;
        String key = "";
        String pkg = "";
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT pkg,trade_key FROM scans WHERE id=?", new String[]{String.valueOf(id)})) {
            if (cursor.moveToFirst()) {
                pkg = cursor.getString(0);
                key = cursor.getString(1);
            }
        }
        if (key.isEmpty()) return false;
        List<Long> others = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id FROM scans WHERE pkg=? AND trade_key=? AND id<>?",
                new String[]{pkg, key, String.valueOf(id)})) {
            while (cursor.moveToNext()) others.add(cursor.getLong(0));
        }
        for (long other : others) {
            if (AutoLedger.contains(context, other)) return true;
        }
        return false;
    }

    /**
     * Unbooked captures of this type and amount whose capture and trade times
     * LocalLearning.recentManualBill admits for a manual bill saved at {@code savedAt}.
     */
    public List<JSONObject> recentForManualBill(String type, String amount, long savedAt) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject row : query("SELECT " + COLUMNS
                        + " FROM scans WHERE type=? AND amount=? AND ts>=? AND ts<=? ORDER BY id",
                type, amountText(amount), String.valueOf(savedAt - LocalLearning.MANUAL_BILL_WINDOW),
                String.valueOf(savedAt))) {
            if (LocalLearning.recentManualBill(row.optLong("ts"), row.optLong("transaction_time"), savedAt)
                    && !AutoLedger.contains(context, row.optLong("id"))) {
                matches.add(row);
            }
        }
        return matches;
    }

    /** A manual bill of the same type and amount was linked to this capture. */
    public synchronized void manualBillFeedback(long id, String type, String amount,
            String category, String assetId) {
        booked(id, type, amount, category, assetId, "manualBillFeedback");
    }

    /** The capture was booked through AutoLedger with these values. */
    public synchronized void ledgerFeedback(long id, String type, String amount,
            String category, String assetId) {
        booked(id, type, amount, category, assetId, null);
    }

    /** The bill linked to this capture was edited. */
    public synchronized void editedBillFeedback(long scanId, String type, String amount,
            String category, String assetId, boolean categoryChanged, boolean accountChanged) {
        JSONObject row = record(scanId);
        if (row == null) return;
        try {
            JSONObject parsed = parsed(row);
            LocalLearning.updateBillEdit(parsed, row.optString("type"), type, category, assetId,
                    categoryChanged, accountChanged);
            settle(row, parsed, type, amount);
        } catch (JSONException e) {
            Log.w("Store", "Unable to record bill edit", e);
        }
    }

    /**
     * The user rejected the capture; its status becomes {@code kind}. A "false_positive" marks its
     * template as conflicting, while other kinds (a dismissed card) say nothing about the reading.
     */
    public synchronized void feedback(long id, String kind, String type, String amount) {
        JSONObject row = record(id);
        if (row == null) return;
        try {
            JSONObject parsed = parsed(row);
            ContentValues values = new ContentValues();
            values.put("status", kind);
            values.put("type", type);
            values.put("amount", amountText(amount));
            update(id, values, parsed);
            if ("false_positive".equals(kind)) count(row, parsed, false);
        } catch (JSONException e) {
            Log.w("Store", "Unable to record feedback", e);
        }
    }

    /**
     * The given captures first, then captures of this type and amount stored near
     * {@code savedAt} or traded near {@code billTime}, each once, with scanId and the row's
     * columns.
     */
    public JSONArray billEvidence(List<Long> scanIds, String type, String amount, long savedAt,
            long billTime) {
        JSONArray evidence = new JSONArray();
        Set<Long> seen = new HashSet<>();
        List<JSONObject> rows = new ArrayList<>();
        for (Long id : scanIds) {
            JSONObject row = record(id);
            if (row != null) rows.add(row);
        }
        long window = LocalLearning.MANUAL_BILL_WINDOW;
        for (JSONObject row : query("SELECT " + COLUMNS + " FROM scans WHERE type=? AND amount=?"
                        + " AND ((ts>=? AND ts<=?) OR (transaction_time>=? AND transaction_time<=?))"
                        + " ORDER BY id DESC LIMIT 20",
                type, amountText(amount), String.valueOf(savedAt - window),
                String.valueOf(savedAt + window), String.valueOf(billTime - window),
                String.valueOf(billTime + window))) {
            rows.add(row);
        }
        try {
            for (JSONObject row : rows) {
                if (!seen.add(row.getLong("id"))) continue;
                JSONObject item = new JSONObject(row.toString());
                item.remove("id");
                item.remove("parsed_json");
                evidence.put(item.put("scanId", row.getLong("id")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return evidence;
    }

    /**
     * Writes {"templates":[{"app","template","samples","conflict"}...]} for every template
     * learned here and returns how many there are.
     */
    public int exportLearning(OutputStream out) throws IOException {
        JSONArray templates = new JSONArray();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT app,template,samples,conflict FROM templates ORDER BY app,template", null)) {
            while (cursor.moveToNext()) {
                templates.put(new JSONObject().put("app", cursor.getString(0))
                        .put("template", cursor.getString(1)).put("samples", cursor.getInt(2))
                        .put("conflict", cursor.getInt(3) != 0));
            }
            out.write(new JSONObject().put("templates", templates).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return templates.length();
    }

    public boolean hasPublishedTemplates() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM published_templates LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Replaces the published templates with the relay's bundle (the upload's shape). The whole
     * bundle is read first, so a bad one throws and leaves the installed set as it was.
     */
    public void installPublishedTemplates(String json) throws JSONException {
        JSONArray templates = new JSONObject(json).getJSONArray("templates");
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < templates.length(); i++) {
            JSONObject template = templates.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("app", nonEmpty(template.getString("app")));
            values.put("template", nonEmpty(template.getString("template")));
            values.put("samples", template.getInt("samples"));
            values.put("conflict", template.getBoolean("conflict") ? 1 : 0);
            rows.add(values);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("published_templates", null, null);
            for (ContentValues values : rows) {
                db.insertWithOnConflict("published_templates", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String nonEmpty(String value) throws JSONException {
        if (value.isEmpty()) throw new JSONException("empty template field");
        return value;
    }

    // Shared by the two booking paths: store what was booked, then count it for the template.
    private void booked(long id, String type, String amount, String category, String assetId,
            String flag) {
        JSONObject row = record(id);
        if (row == null) return;
        try {
            JSONObject parsed = parsed(row);
            if (flag != null) parsed.put(flag, true);
            parsed.put("ledgerCategory", category);
            if (assetId != null && !assetId.isEmpty()) parsed.put("assetAccountId", assetId);
            settle(row, parsed, type, amount);
        } catch (JSONException e) {
            Log.w("Store", "Unable to record booking", e);
        }
    }

    // The status says whether the user kept what was read (accepted) or changed it (corrected).
    private void settle(JSONObject row, JSONObject parsed, String type, String amount)
            throws JSONException {
        boolean kept = type.equals(row.optString("original_type"))
                && sameAmount(amount, row.optString("original_amount"));
        ContentValues values = new ContentValues();
        values.put("status", kept ? "accepted" : "corrected");
        values.put("type", type);
        values.put("amount", amountText(amount));
        update(row.getLong("id"), values, parsed);
        // The template is judged by its own reading, which may differ from the stored result.
        String candidateType = parsed.optString("localCandidateType", row.optString("original_type"));
        String candidateAmount = parsed.optString("localCandidateAmount", row.optString("original_amount"));
        count(row, parsed, type.equals(candidateType) && sameAmount(amount, candidateAmount));
    }

    // A confirmation adds one sample per capture; a disagreement marks the template conflicting.
    private void count(JSONObject row, JSONObject parsed, boolean agrees) throws JSONException {
        String template = parsed.optString("localTemplate");
        if (template.isEmpty()) return;
        long id = row.getLong("id");
        SQLiteDatabase db = helper.getWritableDatabase();
        String app = Engine.appFor(row.optString("pkg"));
        db.execSQL("INSERT OR IGNORE INTO templates(app,template,samples,conflict) VALUES (?,?,0,0)",
                new Object[]{app, template});
        if (!agrees) {
            db.execSQL("UPDATE templates SET conflict=1 WHERE app=? AND template=?",
                    new Object[]{app, template});
            return;
        }
        boolean counted;
        try (Cursor cursor = db.rawQuery("SELECT learned FROM scans WHERE id=?",
                new String[]{String.valueOf(id)})) {
            counted = cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
        if (counted) return;
        db.execSQL("UPDATE scans SET learned=1 WHERE id=?", new Object[]{id});
        db.execSQL("UPDATE templates SET samples=samples+1 WHERE app=? AND template=?",
                new Object[]{app, template});
    }

    private void update(long id, ContentValues values, JSONObject parsed) {
        ContentValues all = values != null ? values : new ContentValues();
        all.put("parsed_json", parsed.toString());
        all.put("trade_key", tradeKey(parsed));
        helper.getWritableDatabase().update("scans", all, "id=?", new String[]{String.valueOf(id)});
    }

    private static String tradeKey(JSONObject parsed) {
        for (String key : TRADE_KEYS) {
            String value = parsed.optString(key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static JSONObject parsed(JSONObject row) throws JSONException {
        return new JSONObject(row.optString("parsed_json", "{}"));
    }

    private static boolean sameAmount(String first, String second) {
        try {
            return new BigDecimal(first).compareTo(new BigDecimal(second)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Stored amounts are Engine.normalize's two-decimal form, so "12.5" finds "12.50".
    private static String amountText(String amount) {
        String normal = Engine.normalize(amount);
        return normal != null ? normal : amount;
    }

    private List<JSONObject> query(String sql, String... args) {
        List<JSONObject> rows = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(name, cursor.getLong(i));
                    else row.put(name, cursor.getString(i));
                }
                rows.add(row);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}

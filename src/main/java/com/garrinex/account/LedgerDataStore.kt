/*
 * Backs up and restores the ledger table and two preference groups, "garrinex" and
 * "recognition_categories". ledgerSnapshot reads every stored row in a fixed order,
 * backupPreferences writes each preference as a typed JSON entry, and validatePreferences turns
 * such JSON back into typed values. mergeLedger validates the settings first, then merges rows
 * inside one Room transaction, then optionally writes the settings and refreshes the widgets. The
 * database comes from App.db and is shared by every function here.
 */
package com.garrinex.account

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.garrinex.account.data.AccountRecord
import com.garrinex.account.data.AppDatabase
import com.garrinex.account.transfer.LedgerArchive
import com.garrinex.account.widget.AccountWidgetProvider
import java.math.BigDecimal
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

fun ledgerSnapshot(context: Context): List<LedgerArchive.Row> =
    ledgerSnapshot((context.applicationContext as App).db)

/**
 * Column indexes 0 to 5 follow the SELECT order and the Row constructor order, so the two must
 * change together; sorting by time and then id makes the row order repeatable.
 */
fun ledgerSnapshot(db: AppDatabase): List<LedgerArchive.Row> {
    val database = db.openHelper.readableDatabase
    val rows = mutableListOf<LedgerArchive.Row>()
    database.query(
        "SELECT id,type,amount,category,remark,time FROM account_record ORDER BY time,id"
    ).use { cursor ->
        while (cursor.moveToNext()) {
            rows += LedgerArchive.Row(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getDouble(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getLong(5)
            )
        }
    }
    return rows
}

fun backupPreferences(context: Context): JSONObject =
    JSONObject().apply {
        // Each group becomes an object keyed by preference name holding {type, value}; a value of
        // any other type is skipped, because return@forEach leaves only that entry.
        listOf("garrinex", "recognition_categories").forEach { name ->
            val values = JSONObject()
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                val typeName = when (value) {
                    is Boolean -> "boolean"
                    is Int -> "int"
                    is Long -> "long"
                    is Float -> "float"
                    is String -> "string"
                    is Set<*> -> "stringSet"
                    else -> null
                } ?: return@forEach
                // Sets are written as JSON arrays, which validatePreferences reads back with
                // getJSONArray.
                val stored = if (value is Set<*>) JSONArray(value.toList()) else value
                values.put(key, JSONObject().put("type", typeName).put("value", stored))
            }
            // Stored asset balances are replaced by the portfolio's current state
            if (name == "garrinex" && values.has("asset_balances_v1")) {
                // The balances are replaced only when the key is already stored, so a device
                // without balances gets none added to its backup.
                values.put(
                    "asset_balances_v1",
                    JSONObject().put("type", "string").put(
                        "value",
                        AssetPortfolio.currentJson(context)
                    )
                )
            }
            put(name, values)
        }
    }

/**
 * Throws on the first bad group, key or value, so the caller gets either every value or none of
 * them.
 */
fun validatePreferences(root: JSONObject): List<PreferenceValue> {
    val values = mutableListOf<PreferenceValue>()
    val names = root.keys()
    while (names.hasNext()) {
        val name = names.next()
        require(name in listOf("garrinex", "recognition_categories")) { "备份包含不支持的设置组" }
        val group = root.getJSONObject(name)
        val keys = group.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            require(key.isNotEmpty() && key.length <= 200) { "设置名称无效" }
            val entry = group.getJSONObject(key)
            // For int and long, BigDecimal's exact conversions throw on fractions or overflow, so
            // 3.5 or 2147483648 as an int fails instead of being truncated.
            val value: Any = when (entry.getString("type")) {
                "boolean" -> {
                    // getBoolean alone would accept the string "true", so the raw type is checked
                    // first.
                    require(entry.get("value") is Boolean)
                    entry.getBoolean("value")
                }
                "int" -> BigDecimal(entry.get("value").toString()).intValueExact()
                "long" -> BigDecimal(entry.get("value").toString()).longValueExact()
                "float" -> {
                    val number = entry.getDouble("value").toFloat()
                    // A large double such as 1e300 becomes Infinity when narrowed to Float and
                    // fails here.
                    require(abs(number) <= Float.MAX_VALUE)
                    number
                }
                "string" -> entry.getString("value").also {
                    require(it.length <= 100_000)
                }
                "stringSet" -> entry.getJSONArray("value").let { array ->
                    require(array.length() <= 10_000)
                    (0 until array.length()).map { index -> array.getString(index) }.toSet()
                }
                else -> error("不支持的设置类型")
            }
            // These keys must hold booleans whatever type tag they carry.
            if (name == "garrinex") {
                when (key) {
                    "privacy_on", "eye_hidden" -> require(value is Boolean)
                }
            }
            if (name == "garrinex" && key == "mask_text") {
                require(value is String && value.length <= 20) { "隐私显示文字无效" }
            }
            if (name == "recognition_categories") {
                // Only the keys expense and income are allowed, and both must be strings.
                require(key in listOf("expense", "income") && value is String) { "常用分类设置无效" }
            }
            values += PreferenceValue(name, key, value)
        }
    }
    return values
}

/**
 * Values of other types are ignored without error; set elements are cast to String.
 */
private fun SharedPreferences.Editor.putTyped(key: String, value: Any?) {
    when (value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is Set<*> -> putStringSet(key, value.map { it as String }.toSet())
    }
}

suspend fun mergeLedger(
    context: Context,
    backup: LedgerArchive.Backup,
    restoreSettings: Boolean
): ImportOutcome {
    // Validation runs before any database work, so invalid settings stop the import before any row
    // is inserted.
    val validatedPreferences = validatePreferences(backup.preferences)
    val app = context.applicationContext as App
    val database = app.db
    val plan = mergeLedgerRows(database, backup.rows)
    var settingsSaved = true
    if (restoreSettings) {
        // Each group gets its own commit, so a failed commit clears settingsSaved but the other
        // groups are still written.
        validatedPreferences.groupBy { it.name }.forEach { (name, values) ->
            val editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            values.forEach { editor.putTyped(it.key, it.value) }
            if (!editor.commit()) {
                settingsSaved = false
            }
        }
        // Portfolio effects are reset only when every commit succeeded and the backup carried
        // stored balances.
        if (settingsSaved &&
            validatedPreferences.any {
                it.name == "garrinex" && it.key == "asset_balances_v1"
            }
        ) {
            AssetPortfolio.resetEffects(app)
        }
    }
    // Failures while refreshing widgets are discarded so that they cannot fail the import.
    runCatching { AccountWidgetProvider.updateAll(app) }
    return ImportOutcome(plan.additions.size, plan.skipped, settingsSaved)
}

suspend fun mergeLedgerRows(
    db: AppDatabase,
    incoming: List<LedgerArchive.Row>,
): LedgerArchive.MergePlan = db.withTransaction {
    // The snapshot and the inserts share one transaction, so the plan is compared against the same
    // state that the inserts change.
    val plan = LedgerArchive.plan(ledgerSnapshot(db), incoming)
    plan.additions.forEach {
        db.dao().insertRecord(
            AccountRecord(
                type = it.type,
                amount = it.amount,
                category = it.category,
                remark = it.remark,
                time = it.time
            )
        )
    }
    plan
}

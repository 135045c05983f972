/*
 * Keeps user-defined asset accounts as a JSON array in shared preferences and layers per-record
 * balance changes, kept in an SQLite table keyed by record id, on top of them. Loading adds each
 * account's summed record effects to its stored balance. Saving subtracts those sums again, so the
 * stored figure stays a baseline without effects. Inserting or replacing an effect first checks
 * that the resulting balance stays between zero and the cent limit. The object also picks default
 * or suggested accounts from payment text and splits totals into assets and liabilities.
 */
package com.garrinex.account

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import java.math.BigDecimal
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AssetPortfolio {
    const val FUNDS = "资金账户"
    const val CREDIT = "信用卡账户"
    const val STORED = "充值账户"
    const val INVESTMENT = "投资理财账户"
    const val DEBTS = "债务"

    val groups = listOf(FUNDS, CREDIT, STORED, INVESTMENT, DEBTS)

    /**
     * Each group maps to its allowed kinds; both reading and saving reject an entry whose kind is
     * not listed under its group.
     */
    val kinds = mapOf(
        FUNDS to listOf("现金", "微信", "微信零钱通", "支付宝", "余额宝", "余利宝", "小荷包", "银行卡", "公积金", "QQ钱包", "京东金融", "医保", "数字人民币", "云闪付", "华为钱包", "多多钱包", "Paypal", "其它"),
        CREDIT to listOf("信用卡", "花呗", "借呗", "京东白条", "美团月付", "抖音月付", "微信分付", "其它信用卡"),
        STORED to listOf("话费", "水电", "饭卡", "交通卡", "公交卡", "会员卡", "加油卡", "石化钱包", "Apple", "其它充值卡"),
        INVESTMENT to listOf("股票", "基金", "黄金", "外汇", "期货", "债券", "固定收益", "加密货币", "存款", "其它理财"),
        DEBTS to listOf("借出", "借入")
    )

    private const val KEY = "asset_balances_v1"
    /**
     * Upper bound in cents for balances and parsed amounts; stored snapshots may go down to its
     * negative, but save and effect writes require 0..MAX_CENTS.
     */
    private const val MAX_CENTS = 1_000_000_000_000L
    private fun prefs(context: Context) =
        context.getSharedPreferences("garrinex", Context.MODE_PRIVATE)

    /**
     * Reads at most the first 100 entries, drops invalid ones and keeps the first row for each
     * duplicate id; any JSON error, such as a missing field in one entry, yields an empty list for
     * the whole array.
     */
    private fun snapshots(context: Context): List<AssetBalance> = runCatching {
        val array = JSONArray(prefs(context).getString(KEY, "[]"))
        val rows = (0 until minOf(array.length(), 100)).mapNotNull { index ->
            val entry = array.getJSONObject(index)
            val group = entry.getString("group"); val kind = entry.getString("kind")
            val name = entry.getString("name"); val cents = entry.getLong("cents")
            if (group !in groups || kind !in kinds.getValue(group) || name.isBlank() ||
                name.length > 40 || cents !in -MAX_CENTS..MAX_CENTS) return@mapNotNull null
            AssetBalance(entry.getString("id"), group, kind, name, cents)
        }
        rows.distinctBy { it.id }
    }.getOrDefault(emptyList())

    /**
     * One row per record id holding the signed cent change that record applies to one account;
     * every reader calls this first so the table exists.
     */
    fun ensureEffects(sql: SupportSQLiteDatabase) {
        sql.execSQL("CREATE TABLE IF NOT EXISTS asset_record_effect (record_id INTEGER PRIMARY KEY, asset_id TEXT NOT NULL, cents INTEGER NOT NULL)")
    }

    /**
     * Sums the effects per account, e.g. rows of +500 and -200 for id "a" give a → 300.
     */
    private fun effects(sql: SupportSQLiteDatabase): Map<String, Long> {
        ensureEffects(sql); val result = mutableMapOf<String, Long>()
        sql.query("SELECT asset_id,SUM(cents) FROM asset_record_effect GROUP BY asset_id").use {
            while (it.moveToNext()) result[it.getString(0)] = it.getLong(1)
        }
        return result
    }

    /**
     * Accounts without effect rows keep their snapshot value; effect rows for ids absent from the
     * snapshot are ignored.
     */
    private fun current(context: Context, sql: SupportSQLiteDatabase): List<AssetBalance> {
        val deltas = effects(sql)
        return snapshots(context).map { it.copy(cents = it.cents + (deltas[it.id] ?: 0L)) }
    }

    @JvmStatic
    fun load(context: Context): List<AssetBalance> {
        val sql = (context.applicationContext as App).db.openHelper.readableDatabase
        return current(context, sql)
    }

    @JvmStatic
    fun cardAccounts(context: Context, accounts: List<AssetBalance>): List<AssetBalance> = accounts

    /**
     * Null when the record has no effect row.
     */
    fun linkedAccountId(sql: SupportSQLiteDatabase, recordId: Long): String? {
        ensureEffects(sql)
        return sql.query("SELECT asset_id FROM asset_record_effect WHERE record_id=?",
            arrayOf(recordId)).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    fun linkedAccountId(context: Context, recordId: Long): String? =
        linkedAccountId((context.applicationContext as App).db.openHelper.readableDatabase, recordId)

    @Throws(JSONException::class)
    fun save(context: Context, accounts: List<AssetBalance>): Boolean {
        require(accounts.size <= 100) { "账户数量已达上限" }
        val sql = (context.applicationContext as App).db.openHelper.readableDatabase
        val deltas = effects(sql)
        val array = JSONArray()
        accounts.forEach {
            require(it.group in groups && it.kind in kinds.getValue(it.group) &&
                it.name.isNotBlank() && it.name.length <= 40 &&
                it.cents in 0L..MAX_CENTS)
            // Stored balances exclude record effects, which are added back when loading
            array.put(JSONObject().put("id", it.id).put("group", it.group)
                .put("kind", it.kind).put("name", it.name)
                .put("cents", it.cents - (deltas[it.id] ?: 0L)))
        }
        // commit writes synchronously and reports success.
        return prefs(context).edit().putString(KEY, array.toString()).commit()
    }

    /**
     * Prefers the first funds-group WeChat account named with 零钱 but not 零钱通; otherwise takes the
     * only funds-group WeChat account, or null if there are none or several.
     */
    fun defaultPaymentId(accounts: List<AssetBalance>): String? = accounts.firstOrNull {
        it.group == FUNDS && it.kind == "微信" && it.name.contains("零钱") && !it.name.contains("零钱通")
    }?.id ?: accounts.filter { it.group == FUNDS && it.kind == "微信" }.singleOrNull()?.id

    /**
     * Returns an id only when exactly one account matches the hint.
     */
    fun suggestedId(hint: String?, accounts: List<AssetBalance>): String? {
        val normalized = (hint.orEmpty()).replace(Regex("\\s"), "")
        if (normalized.isEmpty()) return null
        // Four digits after a marker such as 尾号, two or more asterisks or an opening bracket, e.g.
        // "储蓄卡**1234" gives "1234".
        val last4 = Regex("(?:尾号|尾数|末四位|\\*{2,}|[（(])(\\d{4})(?:[）)])?").find(normalized)?.groupValues?.get(1)
        // Strips a leading 中国 so both forms of a bank name compare equal.
        fun bankName(value: String) =
            Regex("[\\p{IsHan}]{2,8}银行").find(value)?.value?.removePrefix("中国")
        val hintBank = bankName(normalized)
        val matches = accounts.filter { account ->
            val name = account.name.replace(Regex("\\s"), ""); val bank = bankName(name)
            // The first branch that applies decides; card checks come before the wallet keywords.
            when {
                account.kind == "信用卡" && (normalized.contains("储蓄卡") || normalized.contains("借记卡")) -> false
                account.kind in setOf("银行卡", "信用卡") && hintBank != null && bank != null &&
                    bank != hintBank -> false
                // A tail-number match counts only if no other card account with a compatible bank
                // also contains those digits.
                account.kind in setOf("银行卡", "信用卡") && last4 != null && name.contains(last4) ->
                    accounts.count { other ->
                        val otherBank = bankName(other.name)
                        other.kind in setOf("银行卡", "信用卡") && other.name.contains(last4) &&
                            (hintBank == null || otherBank == null || otherBank == hintBank)
                    } == 1
                // A bank-only match needs a single card account at that bank, and when the hint
                // carries a tail number the name must contain no four-digit run.
                account.kind in setOf("银行卡", "信用卡") && hintBank != null && bank == hintBank ->
                    accounts.count { other ->
                        other.kind in setOf("银行卡", "信用卡") &&
                            bankName(other.name) == hintBank
                    } == 1 && (last4 == null || !name.contains(Regex("\\d{4}")))
                // Checked before 零钱 because 零钱通 contains it.
                normalized.contains("零钱通") -> account.kind == "微信零钱通" ||
                    (account.kind == "微信" && name.contains("零钱通"))
                normalized.contains("零钱") -> account.kind == "微信" && !name.contains("零钱通")
                normalized.contains("支付宝余额") -> account.kind == "支付宝"
                normalized.contains("余额宝") -> account.kind == "余额宝"
                normalized.contains("花呗") -> account.kind == "花呗"
                normalized.contains("京东白条") -> account.kind == "京东白条"
                else -> false
            }
        }
        return matches.singleOrNull()?.id
    }

    /**
     * Insert-only: returns false for an unknown account, a non-positive amount or an out-of-range
     * result. If the record already has an effect, returns whether it points at this account and
     * changes nothing.
     */
    fun recordEffect(context: Context, sql: SupportSQLiteDatabase, recordId: Long,
                     accountId: String, type: String, cents: Long): Boolean {
        ensureEffects(sql)
        val account = current(context, sql).singleOrNull { it.id == accountId } ?: return false
        if (cents <= 0) return false
        val existing = sql.query("SELECT asset_id FROM asset_record_effect WHERE record_id=?",
            arrayOf(recordId)).use { if (it.moveToFirst()) it.getString(0) == accountId else null }
        if (existing != null) return existing
        // An expense raises a liability and lowers an asset, and income does the reverse. E.g. 500
        // spent on a credit card gives +500, on cash -500.
        val delta = if ((type == "支出") == isLiability(account)) cents else -cents
        if (account.cents + delta !in 0L..MAX_CENTS) return false
        sql.execSQL("INSERT OR IGNORE INTO asset_record_effect(record_id,asset_id,cents) VALUES (?,?,?)",
            arrayOf(recordId, accountId, delta))
        return true
    }

    /**
     * Type 0 takes the expense sign. Errors are IllegalArgumentException with user-facing
     * messages. Does nothing when the record has no old effect and no account is given.
     */
    fun updateEffect(context: Context, sql: SupportSQLiteDatabase, recordId: Long,
                     type: Int, amount: Double, assetId: String?) {
        ensureEffects(sql)
        val old = sql.query("SELECT asset_id,cents FROM asset_record_effect WHERE record_id=?",
            arrayOf(recordId)).use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null }
        if (assetId == null && old == null) return
        // An existing effect cannot be cleared here by passing null; that throws.
        require(!assetId.isNullOrEmpty()) { "请选择支付方式" }
        val accounts = current(context, sql)
        val account = accounts.singleOrNull { it.id == assetId }
            ?: throw IllegalArgumentException("资产账户已删除，请重新选择")
        // BigDecimal.valueOf uses the Double's shortest string, so 12.34 becomes 1234 cents.
        val cents = parseCents(BigDecimal.valueOf(amount).toPlainString())
            ?: throw IllegalArgumentException("金额精度不能超过两位小数")
        val delta = if ((type == 0) == isLiability(account)) cents else -cents
        // On the same account the old delta is taken out first. E.g. a balance of 1000 that
        // includes -300, with a new delta of -500: 1000 + 300 - 500 = 800.
        val baseline = if (old?.first == assetId) old.second else 0L
        require(account.cents - baseline + delta in 0L..MAX_CENTS) { "资产账户余额不足" }
        // When moving to another account, the old account must stay in range once its delta is
        // removed; a deleted old account is skipped.
        if (old != null && old.first != assetId) accounts.singleOrNull { it.id == old.first }?.let {
            require(it.cents - old.second in 0L..MAX_CENTS) { "原账户余额无法恢复，请检查资产账户" }
        }
        // Replaces the row for this record id, so a record links to at most one account.
        sql.execSQL("INSERT OR REPLACE INTO asset_record_effect(record_id,asset_id,cents) VALUES (?,?,?)",
            arrayOf(recordId, assetId, delta))
    }

    /**
     * Balances revert on the next load because effects are only summed at read time.
     */
    fun deleteEffect(sql: SupportSQLiteDatabase, recordId: Long) {
        ensureEffects(sql)
        sql.execSQL("DELETE FROM asset_record_effect WHERE record_id=?", arrayOf(recordId))
    }

    /**
     * Unlike save, writes balances with effects included.
     */
    @Throws(JSONException::class)
    fun currentJson(context: Context): String {
        val array = JSONArray()
        load(context).forEach {
            array.put(JSONObject().put("id", it.id).put("group", it.group)
                .put("kind", it.kind).put("name", it.name).put("cents", it.cents))
        }
        return array.toString()
    }

    /**
     * All balances fall back to their stored snapshots.
     */
    fun resetEffects(context: Context) {
        val sql = (context.applicationContext as App).db.openHelper.writableDatabase
        ensureEffects(sql); sql.execSQL("DELETE FROM asset_record_effect")
    }

    /**
     * Uses a random UUID id; the fields are only validated on save.
     */
    fun create(group: String, kind: String, name: String, cents: Long) =
        AssetBalance(UUID.randomUUID().toString(), group, kind, name, cents)

    /**
     * Accepts non-negative values with at most two decimals, e.g. "12.5" gives 1250. Parse errors,
     * overflow or values above MAX_CENTS give null.
     */
    fun parseCents(input: String): Long? = runCatching {
        val decimal = BigDecimal(input.trim())
        // Returns from parseCents itself because runCatching is inline.
        if (decimal.signum() < 0 || decimal.scale() > 2) return null
            decimal.movePointRight(2).longValueExact()
        }.getOrNull()?.takeIf { it <= MAX_CENTS }
    fun isLiability(account: AssetBalance) = account.group == CREDIT ||
        (account.group == DEBTS && account.kind == "借入")
    /**
     * Assets are summed first and liabilities second.
     */
    fun totals(accounts: List<AssetBalance>) = AssetTotals(
        accounts.filterNot(::isLiability).sumOf(AssetBalance::cents),
        accounts.filter(::isLiability).sumOf(AssetBalance::cents)
    )
}

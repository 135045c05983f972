/*
 * Builds the recognition-scan context shown with a saved bill. It asks the Store for evidence that
 * matches the scan ids, a type label and a two-decimal amount. If the type or amount was edited,
 * it also adds scans that match the earlier values, skipping duplicates. On success the result
 * carries available=true, and on any other failure it carries available=false with an empty scans
 * array.
 */
package com.garrinex.account

import android.util.Log

import cn.ellatix.autolab.Store

import com.garrinex.account.data.AccountRecord

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

suspend fun billEvidenceContext(
    scanId: Long?,
    previous: AccountRecord?,
    record: AccountRecord,
    app: App,
    savedAt: Long
): JSONObject {
    return try {
        // A given scanId wins. Otherwise the scans linked to the previous record's id are used,
        // and with neither the list is empty.
        val scanIds = scanId?.let { listOf(it) }
            ?: previous?.let { AutoLedger.linkedScanIds(app, it.id.toLong()) }
            ?: emptyList()
        // Type 1 gets the first label and every other value gets the second.
        val type = if (record.type == 1) "收入" else "支出"
        // Rounds HALF_UP to two places, so an amount of 12.345 becomes "12.35" before it is passed
        // as a plain string.
        val amount = BigDecimal.valueOf(record.amount).setScale(2, RoundingMode.HALF_UP)
        val store = Store.get(app)
        val scans = store.billEvidence(
            scanIds,
            type,
            amount.toPlainString(),
            savedAt,
            record.time
        )

        // When the type or amount was edited, also include scans matching the earlier values.
        if (previous != null &&
            (previous.type != record.type || previous.amount != record.amount)
        ) {
            val previousType = if (previous.type == 1) "收入" else "支出"
            val previousAmount = BigDecimal.valueOf(previous.amount)
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString()
            val previousScans =
                store.billEvidence(emptyList(), previousType, previousAmount, savedAt, record.time)
            // Collects the scanIds already in the result so that scans found again by the
            // earlier-values lookup are not appended twice.
            val seen = mutableSetOf<Long>().apply {
                for (index in 0 until scans.length()) {
                    add(scans.getJSONObject(index).getLong("scanId"))
                }
            }
            for (index in 0 until previousScans.length()) {
                val candidate = previousScans.getJSONObject(index)
                if (seen.add(candidate.getLong("scanId"))) scans.put(candidate)
            }
        }

        JSONObject().put("available", true).put("scans", scans)
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic catch below.
        throw error
    } catch (error: Exception) {
        Log.w("AutoLedger", "Unable to read recognition context for bill history", error)
        JSONObject().put("available", false).put("scans", JSONArray())
    }
}

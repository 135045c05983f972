/*
 * Writes a snapshot of the ledger to a content URI in the chosen format and returns how many
 * records were exported.
 */
package com.garrinex.account

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.garrinex.account.transfer.LedgerArchive
import org.json.JSONObject

// 数据导出的实际输出：JSON 始终导出全部记录，CSV/XLSX 按时间窗筛选，边界为 [起, 讫)。
suspend fun exportLedger(
    context: Context,
    targetFormat: ExportFormat,
    bounds: Pair<Long, Long>?,
    uri: Uri,
    prefs: SharedPreferences
): Int {
    val all = ledgerSnapshot(context)
    // When the format is JSON or no bounds are given, `selected` is simply `all`.
    val selected = if (targetFormat == ExportFormat.JSON || bounds == null) all else all.filter { it.time >= bounds.first && it.time < bounds.second }
    val data = when (targetFormat) {
        // The JSON archive also carries the backed-up preferences and three privacy settings,
        // which default to false, false and "隐藏".
        ExportFormat.JSON -> LedgerArchive.json(all, backupPreferences(context), JSONObject().apply { put("privacyOn", prefs.getBoolean("privacy_on", false)); put("eyeHidden", prefs.getBoolean("eye_hidden", false)); put("maskText", prefs.getString("mask_text", "隐藏") ?: "隐藏") }, BuildConfig.VERSION_NAME)
        ExportFormat.CSV -> LedgerArchive.csv(selected)
        ExportFormat.XLSX -> LedgerArchive.xlsx(selected)
    }
    // A null stream raises an error, so nothing is written.
    val stream = context.contentResolver.openOutputStream(uri, "w") ?: error("无法创建导出文件")
    stream.use { it.write(data) }
    // For JSON this equals the full snapshot size.
    return selected.size
}

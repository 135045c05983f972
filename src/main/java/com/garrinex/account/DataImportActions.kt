/*
 * Two suspend functions drive a two-step import. loadImportFile reads a chosen document, parses
 * and validates it, and publishes the file name, backup and merge plan into Compose state.
 * mergeImport then applies a selected backup and writes a summary message. Both run blocking work
 * on Dispatchers.IO, then update state on the caller's context. Any exception becomes a message,
 * and busy is cleared in finally either way.
 */
package com.garrinex.account

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.garrinex.account.transfer.LedgerArchive
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Merges the selected backup into the ledger on the IO dispatcher and reports the outcome.
suspend fun mergeImport(
    context: Context,
    selected: LedgerArchive.Backup,
    restoreSettings: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val outcome = withContext(Dispatchers.IO) {
            mergeLedger(context, selected, restoreSettings.value)
        }
        finished.value = true
        // The settings note is appended only when settingsSaved is false; otherwise nothing is
        // added after the counts.
        message.value = "导入完成：新增 ${outcome.added} 笔，跳过重复 ${outcome.skipped} 笔。" +
            if (outcome.settingsSaved) "" else "账目已保存，但部分设置未能恢复。"
    } catch (exception: Exception) {
        message.value = "导入未完成：${exception.localizedMessage ?: "请重试"}"
    } finally {
        busy.value = false
    }
}

// Reads the chosen file, validates it and plans the merge against the current ledger.
suspend fun loadImportFile(
    context: Context,
    uri: Uri,
    filename: MutableState<String>,
    backup: MutableState<LedgerArchive.Backup?>,
    plan: MutableState<LedgerArchive.MergePlan?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val selection = withContext(Dispatchers.IO) {
            // The name comes from the first cursor row; a null cursor or an empty result falls
            // back to a generic label.
            val name = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "所选文件"
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is checked before each write and caps the total at 33,554,432
                    // bytes. For example, 33,550,000 buffered plus 8,192 read fails. The thrown
                    // message then becomes the shown error.
                    require(output.size() + count <= 32 * 1_048_576) { "文件超过 32 MB" }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            } ?: error("无法读取文件")
            val parsed = LedgerArchive.read(bytes)
            validatePreferences(parsed.preferences)
            // The plan compares the parsed rows with the current ledger inside the IO block. That
            // way the three state fields are set only after reading, validation and planning all
            // succeed.
            Triple(name, parsed, LedgerArchive.plan(ledgerSnapshot(context), parsed.rows))
        }
        filename.value = selection.first
        backup.value = selection.second
        plan.value = selection.third
    } catch (exception: Exception) {
        message.value = "读取失败：${exception.localizedMessage ?: "文件格式无效"}"
    } finally {
        busy.value = false
    }
}

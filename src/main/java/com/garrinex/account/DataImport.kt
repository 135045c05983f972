/*
 * Shows a full-screen dialog where the user picks a ledger file, previews what it holds, and
 * merges it into the current ledger. Choosing a file resets all dialog state and starts
 * loadImportFile in a coroutine. That call is handed the state holders for the backup, plan,
 * source name, error and busy flag. The preview reads only the backup and plan. The confirm button
 * passes the parsed backup to mergeImport with the settings, done, error and busy holders. The
 * restoring flag locks closing and every control while either call runs.
 */
package com.garrinex.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garrinex.account.transfer.LedgerArchive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun DataImportDialog(onDismiss: () -> Unit) {
    // Read here during composition because LocalContext is only readable inside a composable, then
    // passed into the coroutine helpers.
    val context = LocalContext.current
    // This scope belongs to the dialog's composition, so load and merge coroutines started from it
    // are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Held as state objects so loadImportFile and mergeImport can set them.
    val backupState = remember { mutableStateOf<LedgerArchive.Backup?>(null) }
    // Stays null until the loader fills it, and the preview then shows zero for both counts.
    val planState = remember { mutableStateOf<LedgerArchive.MergePlan?>(null) }
    // Only read in this function, so the name reaches the screen only through loadImportFile
    // writing into this holder.
    val sourceNameState = remember { mutableStateOf("") }
    // True while a load or merge runs. It disables closing, back dismissal, the file picker, the
    // checkbox and the confirm button.
    val restoringState = remember { mutableStateOf(false) }
    val restoreSettingsState = remember { mutableStateOf(false) }
    // Once true, the confirm button and checkbox stay locked until a new file is chosen.
    val doneState = remember { mutableStateOf(false) }
    // A blank value means no message. When done is true the same text is drawn in a different
    // colour, so the merge can report success through this field.
    val errorState = remember { mutableStateOf("") }
    // These delegates read and write the same holders that the helpers receive, so changes from
    // either side trigger recomposition.
    var backup by backupState
    var plan by planState
    val sourceName by sourceNameState
    var restoring by restoringState
    var restoreSettings by restoreSettingsState
    var done by doneState
    var error by errorState
    val red = Color(0xFFD0454A)
    val muted = Color(0xFF9A9A9A)

    // The picker returns a null uri when the user cancels, so the early return keeps the current
    // preview and state untouched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Busy is set first so the controls lock at once. The resets clear the previous file's
        // preview, message, finished state and settings choice before the new file is parsed.
        restoring = true
        backup = null
        plan = null
        done = false
        error = ""
        restoreSettings = false
        scope.launch {
            // Parse the chosen file and compute what a merge would add
            loadImportFile(context, uri, sourceNameState, backupState, planState, errorState, restoringState)
        }
    }

    // A back press or other dismiss request is ignored while work runs. Outside taps never
    // dismiss, and turning off the platform width lets the surface fill the screen.
    Dialog(
        onDismissRequest = { if (!restoring) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)
    ) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF17171A), contentColor = Color(0xFFEFEFEF)) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(18.dp)) {
                Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("数据导入", Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss, enabled = !restoring) { Text("关闭", color = muted) }
                }
                // The weight gives this scrolling column all the leftover height, which keeps the
                // confirm button pinned below it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("支持极账 JSON 完整备份、CSV 明细及 Excel（.xlsx）表格。旧版 JSON 备份也可导入。", color = muted, fontSize = 13.sp)
                    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF232327))) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("合并到当前账本", color = Color.White, fontWeight = FontWeight.SemiBold)
                            Text("保留现有账目，完整相同的记录按笔数去重；不同记录使用新 ID 写入。导入前可先导出一份完整备份。", color = muted, fontSize = 12.sp)
                        }
                    }
                    // The generic text/plain and octet-stream types are listed so files the system
                    // labels loosely can still be picked; the loader works out the actual format.
                    OutlinedButton(
                        onClick = { launcher.launch(arrayOf("application/json", "text/csv", "text/plain", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream")) },
                        Modifier.fillMaxWidth(),
                        enabled = !restoring
                    ) { Text(if (backup == null) "选择导入文件" else "重新选择文件", color = red) }
                    if (restoring) {
                        LinearProgressIndicator(Modifier.fillMaxWidth(), color = red)
                        Text("正在处理，请稍候…", color = muted, fontSize = 12.sp)
                    }
                    // The whole preview block appears only after a file has been parsed into a
                    // backup.
                    backup?.let { data ->
                        Text(sourceName, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("${data.format} · 共 ${data.rows.size} 笔", color = muted)
                        // If no plan is set yet, both counts fall back to 0 rather than failing on
                        // null.
                        Text("预计新增 ${plan?.additions?.size ?: 0} 笔，跳过重复 ${plan?.skipped ?: 0} 笔", color = red, fontWeight = FontWeight.SemiBold)
                        // Only type 1 counts as income and type 0 as expense; rows with any other
                        // type are in the row count but in neither total. For example, 10.0 of
                        // type 1 plus 3.5 and 2.0 of type 0 show income 10.00 and expense 5.50.
                        val income = data.rows.filter { it.type == 1 }.sumOf { it.amount }
                        val expense = data.rows.filter { it.type == 0 }.sumOf { it.amount }
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is.
                        Text("文件收入 ¥%.2f  ·  支出 ¥%.2f".format(Locale.US, income, expense), color = muted, fontSize = 12.sp)
                        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF232327))) {
                            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text("账目预览", color = Color.White, fontWeight = FontWeight.SemiBold)
                                // Row times are treated as epoch milliseconds and shown in the
                                // device's default time zone. The formatter is rebuilt on each
                                // recomposition.
                                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                                data.rows.take(5).forEach { row ->
                                    val time = formatter.format(Date(row.time))
                                    // Any type other than 1 is labelled as expense here, unlike
                                    // the totals above, which skip such rows.
                                    val kind = if (row.type == 1) "收入" else "支出"
                                    val note = row.remark.ifBlank { "未填写备注" }
                                    Text("$time  $kind ¥${row.amount}\n${row.category} · $note", color = Color(0xFFEFEFEF), fontSize = 12.sp)
                                }
                                if (data.rows.size > 5) Text("此处预览前 5 笔，确认后处理文件中的全部记录。", color = muted, fontSize = 11.sp)
                            }
                        }
                        // The checkbox appears only when the backup carries preferences. Otherwise
                        // restoreSettings stays false from the reset done when the file was
                        // picked.
                        if (data.preferences.length() > 0) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = restoreSettings,
                                    onCheckedChange = { if (!restoring && !done) restoreSettings = it },
                                    enabled = !restoring && !done,
                                    colors = CheckboxDefaults.colors(checkedColor = red)
                                )
                                Column {
                                    Text("同时恢复备份设置", color = Color.White, fontSize = 14.sp)
                                    Text("包括隐私显示和识别卡片常用分类", color = muted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    // Shown whenever the message is not blank, whether it reports an error from
                    // loading or merging or a success from the merge.
                    if (error.isNotBlank()) Text(error, color = if (done) Color(0xFF65C58B) else red, fontSize = 13.sp)
                }

                // The click does nothing when no backup is parsed. The old message is cleared and
                // busy set before the merge starts. The button is enabled only with a parsed
                // backup, no work running, and no finished merge.
                Button(
                    onClick = {
                        val data = backup ?: return@Button
                        restoring = true
                        error = ""
                        scope.launch {
                            // Merge the parsed backup into the current ledger. Setting done disables
                            // the confirm button, so the same parsed file cannot be merged twice;
                            // choosing a new file resets it.
                            mergeImport(context, data, restoreSettingsState, doneState, errorState, restoringState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(54.dp),
                    enabled = backup != null && !restoring && !done,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = red)
                ) { Text(if (done) "导入已完成" else "确认合并导入", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

package com.garrinex.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.ellatix.autolab.CommonCategories
import cn.ellatix.autolab.MainActivity
import cn.ellatix.autolab.MainActivity.RecognitionState
import cn.ellatix.autolab.ResultCard
import cn.ellatix.autolab.RuleUploadJob
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 自动识别设置：识别状态与开关、常用分类及卡片预览、每日规则提交。 */
@Composable
fun RecognitionSettings(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(activity.recognitionState) }
    // The activity publishes the state at once and then every second while resumed.
    DisposableEffect(activity) {
        activity.setRecognitionStateListener { state = it }
        RecognitionListenerDisposable(activity)
    }
    var expense by remember { mutableStateOf(CommonCategories.join(CommonCategories.load(activity, false))) }
    var income by remember { mutableStateOf(CommonCategories.join(CommonCategories.load(activity, true))) }
    var categoryError by remember { mutableStateOf("") }
    var uploadOn by remember { mutableStateOf(RuleUploadJob.configured(activity)) }
    var uploadStatus by remember { mutableStateOf(RuleUploadJob.status(activity)) }
    var lastCheck by remember { mutableStateOf(RuleUploadJob.lastCheck(activity)) }
    var askUpload by remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    val enabling = remember { mutableStateOf(false) }
    val manualStatus = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Re-read after enabling or disabling, since both rewrite the stored status.
    fun refreshUpload() {
        uploadOn = RuleUploadJob.configured(activity)
        uploadStatus = RuleUploadJob.status(activity)
        lastCheck = RuleUploadJob.lastCheck(activity)
    }

    Surface(Modifier.fillMaxSize(), color = colorBg, contentColor = colorText) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("自动识别", fontSize = 21.sp, fontWeight = FontWeight.Bold)

            Section("识别状态") {
                Text(
                    when (state) {
                        RecognitionState.PAUSED -> "已暂停"
                        RecognitionState.PERMISSION_REQUIRED -> "需要开启无障碍权限"
                        RecognitionState.CONNECTING -> "正在连接识别服务"
                        RecognitionState.RUNNING -> "识别运行中"
                    },
                    color = if (state == RecognitionState.RUNNING) colorIncome else colorMuted
                )
                Button(
                    onClick = { activity.toggleRecognition() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colorAccent)
                ) {
                    // CONNECTING only reopens the system settings; see toggleRecognition.
                    Text(
                        when (state) {
                            RecognitionState.RUNNING -> "关闭自动识别"
                            RecognitionState.CONNECTING -> "前往无障碍设置"
                            else -> "开启自动识别"
                        },
                        color = Color.White
                    )
                }
            }

            Section("常用分类") {
                Text("每行或以逗号分隔一个分类，确认卡片按此顺序显示。", color = colorMuted, fontSize = 12.sp)
                OutlinedTextField(expense, { expense = it }, Modifier.fillMaxWidth(), label = { Text("支出分类") })
                CardPreview(false, expense)
                OutlinedTextField(income, { income = it }, Modifier.fillMaxWidth(), label = { Text("收入分类") })
                CardPreview(true, income)
                if (categoryError.isNotBlank()) Text(categoryError, color = colorAccent, fontSize = 13.sp)
                OutlinedButton(
                    onClick = {
                        categoryError = try {
                            CommonCategories.save(activity, expense, income)
                            ""
                        } catch (e: IllegalArgumentException) {
                            e.message.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("保存分类", color = colorAccent) }
            }

            Section("每日提交规则") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("每日自动提交新增规则", fontSize = 14.sp)
                        Text(uploadStatus, color = colorMuted, fontSize = 12.sp)
                        Text(
                            if (lastCheck == 0L) "尚未检查"
                            else "上次检查 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(lastCheck)),
                            color = colorMuted, fontSize = 12.sp
                        )
                    }
                    Switch(
                        checked = uploadOn,
                        onCheckedChange = { on ->
                            if (on) {
                                uploadError.value = null
                                askUpload = true
                            } else {
                                RuleUploadJob.disable(activity)
                                refreshUpload()
                            }
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = colorAccent)
                    )
                }
                OutlinedButton(
                    onClick = {
                        submitting.value = true
                        scope.launch { submitManualRules(activity, manualStatus, submitting) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting.value
                ) { Text(if (submitting.value) "正在提交…" else "立即提交", color = colorAccent) }
                if (manualStatus.value.isNotBlank()) Text(manualStatus.value, color = colorMuted, fontSize = 13.sp)
            }
        }
    }

    if (askUpload) {
        // true once the daily job is scheduled; the dialog stays open with its error otherwise.
        val onClose: (Boolean) -> Unit = { enabled ->
            askUpload = false
            if (enabled) refreshUpload()
        }
        AlertDialog(
            onDismissRequest = { if (!enabling.value) onClose(false) },
            title = { Text("开启每日提交") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("每天一次把本机学到的页面模板提交到云端，只含应用、模板结构、样本数和冲突标记，不含金额、商户或消息内容。")
                    uploadError.value?.let { Text(it, color = colorAccent) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        enabling.value = true
                        uploadError.value = null
                        scope.launch { runDailyRuleUpload(onClose, activity, uploadError, enabling) }
                    },
                    enabled = !enabling.value
                ) { Text("同意并开启", color = colorAccent) }
            },
            dismissButton = {
                TextButton(onClick = { onClose(false) }, enabled = !enabling.value) { Text("取消", color = colorMuted) }
            },
            containerColor = colorCard
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = colorCard, contentColor = colorText)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** The confirm card as it will look with the categories being typed; rebuilt when the text changes. */
@Composable
private fun CardPreview(income: Boolean, text: String) {
    key(text) {
        AndroidView(
            factory = { ResultCard.preview(it, income, CommonCategories.parse(text)) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

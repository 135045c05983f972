package com.garrinex.account

import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.ellatix.autolab.CommonCategories
import cn.ellatix.autolab.Engine
import cn.ellatix.autolab.MainActivity
import cn.ellatix.autolab.ScanService
import cn.ellatix.autolab.Store
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RecognitionSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // ScanService.live is static and outlives this test's application.
    @After fun disconnect() { ScanService.live = null }

    private fun tick() {
        // The activity republishes the state once a second while resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun stateFollowsEnabledPreference() {
        val prefs = Store.prefs(rule.activity)
        // App turns recognition on for a fresh install; no accessibility grant exists here.
        rule.onNodeWithText("需要开启无障碍权限").assertExists()
        prefs.edit().putBoolean("enabled", false).commit()
        tick()
        rule.onNodeWithText("已暂停").assertExists()
        prefs.edit().putBoolean("enabled", true).commit()
        tick()
        rule.onNodeWithText("需要开启无障碍权限").assertExists()
    }

    @Test
    fun turningOnGoesThroughConsentToSettingsAndOffStops() {
        val activity = rule.activity
        Store.prefs(activity).edit().putBoolean("enabled", false).commit()
        tick()
        click("开启自动识别")
        val consent = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(consent)
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertTrue(Store.prefs(activity).getBoolean("enabled", false))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", settings.action)
        assertEquals(
            "${activity.packageName}/${SelectToSpeakService::class.java.name}",
            settings.getStringExtra(Intent.EXTRA_COMPONENT_NAME)
        )

        // With the service connected the page offers to turn it off, which clears the flag.
        ScanService.live = Robolectric.setupService(SelectToSpeakService::class.java)
        tick()
        click("关闭自动识别")
        assertFalse(Store.prefs(activity).getBoolean("enabled", true))
        rule.onNodeWithText("已暂停").assertExists()
    }

    @Test
    fun savedCategoriesReachTheManualCardAndAnEmptyListIsRefused() {
        val activity = rule.activity
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("通勤\n餐饮")
        click("保存分类")
        // The quick-input card for an outlay offers the saved list.
        val quick = Robolectric.buildActivity(QuickInputActivity::class.java,
            Intent(activity, QuickInputActivity::class.java).putExtra("action_type", 0)).setup().get()
        val offered = ArrayList<View>()
        quick.window.decorView.findViewsWithText(offered, "通勤", View.FIND_VIEWS_WITH_TEXT)
        assertFalse(offered.isEmpty())

        fields[0].performTextReplacement("")
        click("保存分类")
        rule.onNodeWithText("请为收入和支出各保留至少一个分类").assertExists()
        assertEquals(listOf("通勤", "餐饮"), CommonCategories.load(activity, false))
    }

    @Test
    fun dailySubmissionSchedulesAndCancelsTheJob() {
        val scheduler = rule.activity.getSystemService(JobScheduler::class.java)!!
        // App schedules the daily submission by default on a fresh install.
        assertNotNull(scheduler.getPendingJob(JOB_ID))
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.waitForIdle()
        assertNull(scheduler.getPendingJob(JOB_ID))
        rule.onNodeWithText("未开启").assertExists()

        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("同意并开启").performClick()
        rule.waitUntil(20_000) { scheduler.getPendingJob(JOB_ID) != null }
        // The status is written after the job is scheduled, on the IO thread here.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("等待每日检查").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun submitNowShowsTheRelaysAnswer() {
        RelayStandIn.start()
        // One learned template: a capture read as it and booked as read.
        val store = Store.get(rule.activity)
        val read = Engine.Result().apply { type = "支出"; amount = "12.00" }
        val id = store.insertCapture("com.tencent.mm", read, "pending", JSONObject().put("localTemplate", "pay-success"))
        store.ledgerFeedback(id, "支出", "12.00", "餐饮", "")
        click("立即提交")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("已提交新增规则到云端").fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        const val JOB_ID = 4872786
    }
}

package cn.ellatix.autolab

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Before fun relay() = RelayStandIn.start()

    /** A capture of [template] booked as read, which counts one confirmation. */
    private fun confirm(template: String) {
        val result = Engine.Result().apply {
            status = "matched"; type = "支出"; amount = "12.50"; rule = LocalLearning.RULE
            fields["localTemplate"] = template
        }
        val store = Store.get(app)
        store.ledgerFeedback(store.insertCapture(WECHAT, result, "pending", null), "支出", "12.50", "餐饮", "")
    }

    private fun runUploadJob(): String {
        val job = Robolectric.setupService(RuleUploadJob::class.java)
        job.onStartJob(null)
        RelayStandIn.await("the upload job") { shadowOf(Looper.getMainLooper()).idle(); shadowOf(job).isJobFinished }
        return RuleUploadJob.status(app)
    }

    @Test fun uploadJobSendsNewTemplatesOnceThenNothing() {
        // A fresh install enrols in the daily submission.
        assertTrue(RuleUploadJob.configured(app))
        repeat(Store.TRUSTED_SAMPLES) { confirm("upload-template") }
        val seen = RelayStandIn.log().size
        assertEquals("已提交新增规则到云端", runUploadJob())
        assertEquals("规则无变化，无需重复提交", runUploadJob())
        assertEquals(listOf("POST /rules 200 templates=1"), RelayStandIn.log().drop(seen))
    }

    @Test fun ruleSyncInstallsThePublishedBundleThenAsksWithItsTag() {
        val wechat = Engine.appFor(WECHAT)
        // Other devices' reports: one template confirmed enough, one in conflict.
        RelayStandIn.upload("""{"schema":1,"templates":[
            {"app":"$wechat","template":"synced","samples":${Store.TRUSTED_SAMPLES},"conflict":false},
            {"app":"$wechat","template":"disputed","samples":9,"conflict":true}]}""")
        val sync = app.getSharedPreferences("rule_sync", Context.MODE_PRIVATE)
        Robolectric.buildActivity(com.garrinex.account.MainActivity::class.java).setup()
        RelayStandIn.await("the rule sync") { sync.contains("etag") }
        val store = Store.get(app)
        assertTrue(store.isTrustedTemplate(WECHAT, "synced"))
        assertFalse(store.isTrustedTemplate(WECHAT, "disputed"))

        // A day later the check sends the tag, gets 304 and keeps what it installed.
        sync.edit().putLong("checked_at", 0L).commit()
        val seen = RelayStandIn.log().size
        val asked = "GET /published-rules 304 if-none-match=" + sync.getString("etag", null)
        RelayStandIn.await("the second check") { RuleSync.check(app); asked in RelayStandIn.log().drop(seen) }
        assertTrue(store.isTrustedTemplate(WECHAT, "synced"))
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
    }
}

package com.garrinex.account

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RelayUpdateTest.ArchiveByContent::class])
class RelayUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val downloads get() = File(app.cacheDir, "apk-updates")

    /**
     * Robolectric reads no real APK, and downloads land under a random name: a file with the
     * served APK's bytes is read as the package registered for that APK.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class ArchiveByContent : ShadowApplicationPackageManager() {
        override fun getShadowPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
            val file = File(path)
            val served = RelayStandIn.apk
            return if (file.isFile && file.readBytes().contentEquals(served.readBytes()))
                super.getShadowPackageArchiveInfo(served.path, flags)
            else super.getShadowPackageArchiveInfo(path, flags)
        }
    }

    @Before fun relay() {
        RelayStandIn.start()
        // The installed app and the offered APK share one signer, as a real update does.
        val signer = arrayOf(Signature(ByteArray(32) { 7 }))
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signatures = signer
        packages.setPackageArchiveInfo(RelayStandIn.apk.path, PackageInfo().apply {
            packageName = app.packageName
            versionCode = BuildConfig.VERSION_CODE + 1
            signatures = signer
        })
        packages.setCanRequestPackageInstalls(true)
    }

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun updateJobNotifiesAndItsScreenInstallsTheVerifiedRelease() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val job = Robolectric.setupService(AppUpdateJob::class.java)
        job.onStartJob(null)
        RelayStandIn.await("the update job") { shadowOf(Looper.getMainLooper()).idle(); shadowOf(job).isJobFinished }
        val prefs = AppUpdateJob.prefs(app)
        assertEquals(BuildConfig.VERSION_CODE + 1, prefs.getInt(AppUpdateJob.AVAILABLE_CODE, 0))
        assertEquals(RelayStandIn.VERSION_NAME, prefs.getString(AppUpdateJob.AVAILABLE_VERSION, null))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(notification.contentIntent).savedIntent

        // The notification opens the updates screen, whose check finds the release and whose
        // download, once verified, goes to the system installer.
        ActivityScenario.launch<MainActivity>(open).use { scenario ->
            rule.onNodeWithText("检查更新").performClick()
            waitFor("新版本 ${RelayStandIn.VERSION_NAME}")
            rule.onNodeWithText("下载并安装").performClick()
            waitFor("安装")
            // The download resumes on an IO thread here, so the button can read 安装 just before
            // the installer is asked: wait for the installer's intent itself.
            var install: Intent? = null
            rule.waitUntil(30_000) { scenario.onActivity { install = shadowOf(it).nextStartedActivity }; install != null }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("application/vnd.android.package-archive", install!!.type)
        }
        assertArrayEquals(RelayStandIn.apk.readBytes(), downloads.listFiles()!!.single().readBytes())
    }

    @Test fun tamperedDownloadIsRefusedAndRemoved() {
        val release = runBlocking { findAppUpdate(app) }!!
        RelayStandIn.tampered {
            val refused = assertThrows(IOException::class.java) { runBlocking { downloadAppRelease(release, app) } }
            assertEquals("安装包校验失败，请重新下载", refused.message)
        }
        assertEquals(0, downloads.listFiles()!!.size)
    }
}

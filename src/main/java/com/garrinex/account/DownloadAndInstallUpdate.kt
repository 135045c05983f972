/*
 * Downloads a release off the main thread, stores the file in downloaded, then requests
 * installation; failures become a user-facing message in error, and downloading is cleared in
 * every case.
 */
package com.garrinex.account

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAndInstallUpdate(
    available: AppRelease,
    context: Context,
    downloaded: MutableState<File?>,
    installPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    error: MutableState<String?>,
    downloading: MutableState<Boolean>
) {
    try {
        val file = withContext(Dispatchers.IO) { downloadAppRelease(available, context) }
        downloaded.value = file
        // A null download result makes this throw, so the generic failure message is shown.
        requestInstall(context, installPermission, error, file!!)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an error message.
        throw e
    } catch (e: IOException) {
        error.value = e.message ?: "下载失败，请重试"
    } catch (e: Exception) {
        error.value = "下载或校验失败，请重试"
    } finally {
        downloading.value = false
    }
}

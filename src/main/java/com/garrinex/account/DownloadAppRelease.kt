/*
 * Downloads the given app release using the application context, returning the downloaded file.
 */
package com.garrinex.account

import android.content.Context

import java.io.File

internal suspend fun downloadAppRelease(available: AppRelease, context: Context): File {
    return available.download(context.applicationContext)
}

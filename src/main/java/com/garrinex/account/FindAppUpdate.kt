/*
 * Checks for an app update with the application context, returning the found release or null.
 */
package com.garrinex.account

import android.content.Context

internal suspend fun findAppUpdate(context: Context): AppRelease? {
    return AppUpdateJob.check(context.applicationContext)
}

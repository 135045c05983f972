/*
 * Submits RuleUploadJob work now with the application context and returns its String result.
 */
package com.garrinex.account

import cn.ellatix.autolab.MainActivity
import cn.ellatix.autolab.RuleUploadJob

suspend fun submitRecognitionNow(activity: MainActivity): String =
    RuleUploadJob.submitNow(activity.applicationContext)

/*
 * Suspending wrapper that enables RuleUploadJob for the given activity.
 */
package com.garrinex.account

import cn.ellatix.autolab.MainActivity
import cn.ellatix.autolab.RuleUploadJob

internal suspend fun enableRuleUploadJob(activity: MainActivity) {
    RuleUploadJob.enable(activity)
}

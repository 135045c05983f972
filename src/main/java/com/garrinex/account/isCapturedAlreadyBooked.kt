/*
 * Hands the booked check for a captured id directly to the Store.
 */
package com.garrinex.account

import cn.ellatix.autolab.Store

suspend fun isCapturedAlreadyBooked(store: Store, app: App, id: Long): Boolean {
    return store.capturedAlreadyBooked(app, id)
}

/*
 * Fetches the store's record for an id by delegating directly to Store.record.
 */
package com.garrinex.account

import cn.ellatix.autolab.Store

internal suspend fun loadRecord(store: Store, id: Long) = store.record(id)

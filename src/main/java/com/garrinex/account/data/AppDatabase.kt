package com.garrinex.account.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Any schema change to AccountRecord needs this version raised, or Room cannot open the existing
 * database.
 */
@Database(
    entities = [
        AccountRecord::class
    ],
    version = 2
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AccountDao
}

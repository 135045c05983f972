/*
 * Room database with the single account_record table, whose schema version comes from the build
 * configuration.
 */
package com.garrinex.account.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.garrinex.account.BuildConfig

@Database(
    entities = [
        AccountRecord::class
    ],
    version = BuildConfig.ACCOUNT_DATABASE_VERSION
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AccountDao
}

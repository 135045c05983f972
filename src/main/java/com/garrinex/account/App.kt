/*
 * Sets up the application process: a lazily built Room database, then startup work that removes an
 * old notification channel, schedules jobs, installs diagnostics and migrates the upload schedule.
 * A fresh install also turns on the enabled preference and default rule uploads first. Memory-trim
 * callbacks other than UI-hidden are noted as diagnostics.
 */
package com.garrinex.account

import android.app.Application
import android.app.NotificationManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.ellatix.autolab.RuleUploadJob
import cn.ellatix.autolab.ServiceDiagnostics
import cn.ellatix.autolab.Store
import com.garrinex.account.data.AppDatabase

class App : Application() {
    /**
     * Built on first access, so onCreate never opens the database itself.
     */
    val db by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "account_db")
            .addMigrations(MIGRATION_1_2)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        // Any failure deleting the channel is ignored.
        runCatching {
            getSystemService(NotificationManager::class.java)?.deleteNotificationChannel("recognition")
        }
        AppUpdateJob.schedule(this)
        ServiceDiagnostics.install(this)
        RuleUploadJob.clearLegacyUpload(this)

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Equal install and update times mark a first install.
        if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime) {
            val preferences = Store.prefs(this)
            if (!preferences.contains("enabled")) preferences.edit().putBoolean("enabled", true).apply()
            RuleUploadJob.enableByDefault(this)
        }
        RuleUploadJob.migrateSchedule(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level != TRIM_MEMORY_UI_HIDDEN) {
            ServiceDiagnostics.note(this, "memory_pressure", "系统内存回调 level=$level")
        }
    }

    companion object {
        // Schema version 1 to 2 needs no changes.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) = Unit
        }
    }
}

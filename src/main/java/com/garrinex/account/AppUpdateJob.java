/*
 * Runs periodic update checks through JobScheduler and turns the stored result into a single
 * update notification. schedule() creates the channel and registers a persisted periodic job
 * unless one is already pending. onStartJob runs check() on a worker thread, which stores the
 * outcome in the "app_update" preferences and then calls notifyAvailable(). notifyAvailable()
 * reads those preferences back and records the notified version code, so each code is posted at
 * most once. It cancels the notification once the stored code is no longer newer than the
 * installed build.
 */
package com.garrinex.account;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Checks at supported intervals and publishes one notification per discovered release. */
public final class AppUpdateJob extends JobService {
    static final String AVAILABLE_VERSION = "available_version";
    static final String AVAILABLE_CODE = "available_code";
    static final String OPEN_UPDATES = "com.garrinex.account.OPEN_UPDATES";
    static final String CHANNEL = "app_updates";
    /**
     * 6 hours, i.e. 21,600,000 ms.
     */
    static final long CHECK_INTERVAL = 6L * 60 * 60 * 1000;
    private static final int JOB_ID = 4872789;
    private static final int NOTIFICATION_ID = 4872790;
    /**
     * Holds the last version code actually posted, so repeated checks finding the same release
     * stay silent.
     */
    private static final String NOTIFIED_CODE = "notified_code";

    /**
     * Posts completion back to the main thread, where onStopJob also reads and clears worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_update", MODE_PRIVATE);
    }

    /** Creates the update channel and schedules periodic checks when a relay is configured. */
    static void schedule(Context context) {
        // An empty relay URL turns off both channel creation and scheduling.
        if (BuildConfig.RULE_RELAY_URL.isEmpty()) return;
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        if (notifications != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "应用更新",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            notifications.createNotificationChannel(channel);
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is kept as it is, so calling schedule() again does not reset the
        // period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        try {
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, AppUpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(CHECK_INTERVAL)
                    .build());
        } catch (RuntimeException error) {
            Log.w("AppUpdateJob", "Unable to schedule app update checks", error);
        }
    }

    /**
     * Results are saved only when the thread was not interrupted, so a run stopped by onStopJob
     * does not overwrite stored state; an exception skips saving entirely.
     */
    static AppRelease check(Context context) throws Exception {
        AppRelease release = AppRelease.check(context);
        if (!Thread.currentThread().isInterrupted()) saveResult(context, release);
        return release;
    }

    /**
     * A null release stores code 0 and a null name, which notifyAvailable treats as no update and
     * cancels any shown notification.
     */
    private static synchronized void saveResult(Context context, AppRelease release) {
        prefs(context).edit()
                .putLong("checked_at", System.currentTimeMillis())
                .putInt(AVAILABLE_CODE, release == null ? 0 : release.versionCode)
                .putString(AVAILABLE_VERSION, release == null ? null : release.versionName)
                .apply();
        notifyAvailable(context);
    }

    static synchronized void notifyAvailable(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        SharedPreferences prefs = prefs(context);
        int code = prefs.getInt(AVAILABLE_CODE, 0);
        String version = prefs.getString(AVAILABLE_VERSION, null);
        // For example, a stored 183 with installed 182 continues; after upgrading to 183 the same
        // stored value cancels the notification.
        if (code <= BuildConfig.VERSION_CODE || version == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // When notifications are off, NOTIFIED_CODE is not written, so a later call can still post
        // this release.
        if (code == prefs.getInt(NOTIFIED_CODE, 0) || !manager.areNotificationsEnabled()) return;
        // From API 33, posting also needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;

        Intent open = new Intent(context, MainActivity.class)
                .setAction(OPEN_UPDATES)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("极账有新版本")
                .setContentText("极账 " + version + " 可更新，点此查看")
                .setContentIntent(content)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setNumber(1)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL);
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
            // The code is recorded only after notify() succeeds, so a revoked permission leaves it
            // eligible for a later attempt.
            prefs.edit().putInt(NOTIFIED_CODE, code).apply();
        } catch (SecurityException denied) {
            Log.w("AppUpdateJob", "Update notification permission was revoked", denied);
        }
    }

    /**
     * Returning true keeps the job running until jobFinished is called from the posted completion.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        worker = new Thread(() -> {
            try {
                check(getApplicationContext());
            } catch (Exception error) {
                Log.w("AppUpdateJob", "Unable to check for a new app release", error);
            }
            // The thread is captured so a stale completion cannot finish a newer run after
            // onStopJob cleared or replaced worker.
            Thread completed = Thread.currentThread();
            main.post(() -> {
                if (worker != completed) return;
                worker = null;
                // false asks for no retry of this run; the periodic schedule itself continues.
                jobFinished(parameters, false);
            });
        }, "ellatix-app-update");
        worker.start();
        return true;
    }

    /**
     * Clearing worker makes the interrupted thread's later completion post a no-op, and returning
     * false asks the system not to reschedule this run.
     */
    @Override public boolean onStopJob(JobParameters parameters) {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        return false;
    }
}

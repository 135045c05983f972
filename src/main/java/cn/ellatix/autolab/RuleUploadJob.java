/*
 * Sends de-duplicated, stripped-down rule templates from Store to the relay, either through a
 * daily persisted JobScheduler job or on demand. Enrolment is a random token in private
 * preferences: enable writes it and schedules the job, while disable removes it and cancels the
 * job. A running upload checks the token and its own interrupt state before each batch, so
 * re-enrolment, disabling or a job stop halts it. upload keeps four structural fields of each
 * exported template, posts them in batches of 150 and commits SHA-256 fingerprints of accepted
 * templates after every batch, so later runs send only new ones.
 */
package cn.ellatix.autolab;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Periodically forwards de-duplicated local rule proposals to the rule relay. */
public final class RuleUploadJob extends JobService {
    /**
     * Single identifier used to schedule, look up and cancel the periodic job.
     */
    private static final int JOB_ID = 4872786;
    /**
     * Presence of this random token is what configured checks; a running worker stops once the
     * stored token differs from the one it started with.
     */
    private static final String ENROLMENT = "relayEnrolment";
    /**
     * Records the on or off choice; once present, enableByDefault never schedules again.
     */
    private static final String AUTOMATIC_CHOICE = "weeklyChoice";
    /**
     * Hashes of whole earlier batch payloads; read here but never written.
     */
    private static final String RECEIPTS = "uploaded";
    /**
     * Fingerprints of individual shareable templates the relay has accepted.
     */
    private static final String TEMPLATE_RECEIPTS = "uploadedTemplates";
    private static final String LAST_CHECK = "lastCheck";
    private static final String STATUS = "status";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Null when the address fails relayUri, which makes available return false.
     */
    private static final URI TARGET = relayUri(
            "https://collector.example/rules");
    /**
     * Set and cleared on the main thread by the job callbacks and the posted completion.
     */
    private Thread worker;
    private final Handler main = new Handler(Looper.getMainLooper());

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("rule_upload", MODE_PRIVATE);
    }

    public static boolean available() { return TARGET != null; }

    public static boolean configured(Context context) {
        return available() && settings(context).contains(ENROLMENT);
    }

    public static String status(Context context) {
        // The default status text depends on whether an enrolment exists.
        return settings(context).getString(STATUS,
                configured(context) ? "等待首次检查" : "未开启");
    }

    public static long lastCheck(Context context) {
        return settings(context).getLong(LAST_CHECK, 0L);
    }

    /**
     * Accepts only an https URI with a host, no user info, query or fragment, and the exact path
     * /rules; anything else, malformed input included, gives null.
     */
    static URI relayUri(String raw) {
        try {
            URI uri = URI.create(raw);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                    && uri.getRawFragment() == null && "/rules".equals(uri.getRawPath())
                    ? uri : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * The new token is committed before scheduling. If scheduling fails, the previous token is
     * restored, or removed when there was none, and the failure is rethrown. A new token also
     * makes any worker running under the old one stop.
     */
    public static void enable(Context context) throws IOException {
        if (!available()) throw new IOException("规则接收服务尚未配置");
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) throw new IOException("系统任务服务不可用");
        SharedPreferences settings = settings(context);
        String previousEnrolment = settings.getString(ENROLMENT, null);
        String enrolment = UUID.randomUUID().toString();
        if (!settings.edit().putString(ENROLMENT, enrolment).remove("credential").commit()) {
            throw new IOException("设置保存失败");
        }
        try {
            schedule(context, scheduler);
        } catch (IOException | RuntimeException failure) {
            if (previousEnrolment == null) settings.edit().remove(ENROLMENT).apply();
            else settings.edit().putString(ENROLMENT, previousEnrolment).apply();
            throw failure;
        }
        // Runs only after scheduling succeeds; clearing LAST_CHECK marks that no run has happened
        // yet under this enrolment.
        settings.edit().putBoolean(AUTOMATIC_CHOICE, true)
                .putString(STATUS, "等待每日检查").remove(LAST_CHECK).apply();
    }

    /**
     * Daily, persisted, any network, with exponential backoff starting at one hour; any result
     * other than success becomes an IOException.
     */
    private static void schedule(Context context, JobScheduler scheduler) throws IOException {
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, RuleUploadJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(DAY)
                .setBackoffCriteria(60L * 60 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IOException("未能创建每日任务");
        }
    }

    /**
     * Leaves an existing daily periodic job alone; any other pending job, or none, is replaced
     * with the daily one.
     */
    public static void migrateSchedule(Context context) {
        if (!configured(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            JobInfo scheduled = scheduler.getPendingJob(JOB_ID);
            if (scheduled != null && scheduled.isPeriodic()
                    && scheduled.getIntervalMillis() == DAY) return;
            schedule(context, scheduler);
            SharedPreferences settings = settings(context);
            // Rewrites the stored weekly waiting status to the daily one, leaving other statuses
            // as they are.
            if ("等待每周检查".equals(settings.getString(STATUS, ""))) {
                settings.edit().putString(STATUS, "等待每日检查").apply();
            }
        } catch (IOException | RuntimeException e) {
            Log.w("RuleUploadJob", "Unable to migrate automatic submission to daily", e);
        }
    }

    public static void enableByDefault(Context context) {
        SharedPreferences settings = settings(context);
        // Runs only once per install: after either enable or disable has stored a choice, this
        // returns early.
        if (!available() || settings.contains(AUTOMATIC_CHOICE) || configured(context)) return;
        try {
            enable(context);
        } catch (IOException | RuntimeException e) {
            Log.w("RuleUploadJob", "Unable to schedule default daily submission", e);
        }
    }

    /** Disables uploads that were configured with a legacy credential. */
    public static void clearLegacyUpload(Context context) {
        // A stored legacy credential turns uploads off entirely rather than migrating them.
        if (settings(context).contains("credential")) disable(context);
    }

    public static void disable(Context context) {
        // Storing false keeps enableByDefault from turning uploads back on. Removing the token
        // stops a running worker at its next batch check.
        settings(context).edit()
                .putBoolean(AUTOMATIC_CHOICE, false)
                .remove(ENROLMENT).remove("credential")
                .remove(STATUS).remove(LAST_CHECK).apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        SharedPreferences settings = settings(this);
        String enrolment = settings.getString(ENROLMENT, null);
        // Returning false ends the job at once when there is no relay or no enrolment.
        if (!available() || enrolment == null) return false;
        worker = new Thread(() -> {
            boolean reschedule = runUpload(settings, enrolment);
            // Finish on the main thread, ignoring a worker that was stopped
            // or replaced in the meantime.
            final Thread completed = Thread.currentThread();
            main.post(() -> {
                // A worker that onStopJob or a later start has replaced does not finish the job.
                if (worker != completed) return;
                worker = null;
                jobFinished(parameters, reschedule);
            });
        }, "rule-upload");
        worker.start();
        // True tells the scheduler the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (worker != null) {
            // The interrupt makes active fail at the next batch, and recordStatus then stores
            // nothing.
            worker.interrupt();
            worker = null;
        }
        // Requests a reschedule only while an enrolment still exists.
        return configured(this);
    }

    /** Generates and submits the current shareable proposal immediately. */
    public static String submitNow(Context context) {
        if (!available()) return "规则接收服务尚未配置";
        Context app = context.getApplicationContext();
        // Uses an always-true activity check and records no status; it does blocking network I/O
        // on the calling thread.
        return upload(app, settings(app), () -> true).message;
    }

    private boolean runUpload(SharedPreferences settings, String enrolment) {
        UploadResult result = upload(this, settings, () -> active(settings, enrolment));
        recordStatus(settings, enrolment, result.message);
        return result.retry;
    }

    /**
     * Static synchronized, so a manual submit and the job never upload at the same time.
     * IOException is retried; JSON errors, missing template fields or other failures are not.
     */
    private static synchronized UploadResult upload(Context app,
            SharedPreferences settings, BooleanSupplier active) {
        try {
            if (!active.getAsBoolean()) return new UploadResult("提交已停止", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Zero exported items ends the run with nothing sent.
            if (Store.get(app).exportLearning(bytes) == 0) {
                return new UploadResult("暂无可提交的新规则", false);
            }
            JSONArray currentTemplates = new JSONObject(
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("templates");
            Set<String> accepted = new HashSet<>(
                    settings.getStringSet(TEMPLATE_RECEIPTS, Collections.emptySet()));
            Set<String> legacy = settings.getStringSet(RECEIPTS, Collections.emptySet());
            boolean changed = false;
            // Batches of 150: for 320 templates the batches cover 0 to 149, 150 to 299 and 300 to
            // 319.
            for (int start = 0; start < currentTemplates.length(); start += 150) {
                if (!active.getAsBoolean()) return new UploadResult("提交已停止", false);
                JSONArray all = new JSONArray();
                JSONArray pending = new JSONArray();
                Set<String> pendingFingerprints = new HashSet<>();
                for (int i = start;
                        i < Math.min(start + 150, currentTemplates.length()); i++) {
                    JSONObject template = shareableTemplate(currentTemplates.getJSONObject(i));
                    all.put(template);
                    String fingerprint = hash(template.toString());
                    if (!accepted.contains(fingerprint)) {
                        pending.put(template);
                        pendingFingerprints.add(fingerprint);
                    }
                }
                // A batch whose templates are all already accepted is skipped without a request.
                if (pendingFingerprints.isEmpty()) continue;
                // If the whole batch matches a legacy payload hash, the relay is taken to have it,
                // and its fingerprints are recorded without sending.
                if (!legacy.contains(hash(payload(all)))) {
                    // Only templates not yet accepted are sent, not the whole batch.
                    int status = submitReport(payload(pending));
                    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                        // Only 429 and 5xx statuses, including the 502 that submitReport
                        // substitutes, ask the scheduler to retry.
                        return new UploadResult("规则提交失败（" + status + "）",
                                status == 429 || status >= 500);
                    }
                    changed = true;
                }
                // A copy is stored because a set passed to putStringSet should not be changed
                // afterwards.
                accepted.addAll(pendingFingerprints);
                // Commit before attempting the next batch so progress survives
                // later failures.
                if (!settings.edit()
                        .putStringSet(TEMPLATE_RECEIPTS, new HashSet<>(accepted)).commit()) {
                    return new UploadResult("云端已接收，本机保存提交状态失败", true);
                }
            }
            // changed is true only if at least one batch was actually posted.
            return new UploadResult(changed ? "已提交新增规则到云端" : "规则无变化，无需重复提交", false);
        } catch (IOException network) {
            return new UploadResult("网络暂不可用，请稍后重试", true);
        } catch (Exception invalid) {
            return new UploadResult("暂时无法生成规则报告", false);
        }
    }

    private static String payload(JSONArray templates) throws JSONException {
        return new JSONObject().put("schema", 1).put("templates", templates).toString();
    }

    private static boolean active(SharedPreferences settings,
            String enrolment) {
        // Fails once the thread is interrupted or the stored token has changed or been removed.
        return !Thread.currentThread().isInterrupted()
                && enrolment.equals(settings.getString(ENROLMENT, null));
    }

    private static void recordStatus(SharedPreferences settings,
            String enrolment, String message) {
        // A stopped or disabled run leaves the stored status and time unchanged.
        if (active(settings, enrolment)) {
            settings.edit().putString(STATUS, message)
                    .putLong(LAST_CHECK, System.currentTimeMillis()).apply();
        }
    }

    /** Allows only non-message structural facts to leave the device. */
    static JSONObject shareableTemplate(JSONObject report) throws JSONException {
        // Copies only app, template, samples and conflict; a missing or mistyped field throws
        // JSONException, which ends the upload without retry.
        return new JSONObject()
                .put("app", report.getString("app"))
                .put("template", report.getString("template"))
                .put("samples", report.getInt("samples"))
                .put("conflict", report.getBoolean("conflict"));
    }

    private static int submitReport(String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection =
                (HttpsURLConnection) TARGET.toURL().openConnection();
        int status;
        try {
            // Do not follow redirects away from the relay.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the exact byte count rather than chunked data.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            status = connection.getResponseCode();
            // A success status without the relay marker is treated as 502, so an unexpected
            // responder counts as a retryable failure.
            if (status >= 200 && status < 300
                    && !"1".equals(connection.getHeaderField("X-Ellatix-Rule-Relay"))) {
                status = HttpURLConnection.HTTP_BAD_GATEWAY;
            }
        } finally {
            connection.disconnect();
        }
        return status;
    }

    private static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest) {
            // Masking turns a signed byte into 0 to 255: -85 becomes 171 and is written as "ab",
            // giving 64 lowercase hex digits in all.
            int value = b & 0xff;
            hex.append(Character.forDigit(value >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
        }
        return hex.toString();
    }

    /**
     * Message becomes the stored status; retry is passed to jobFinished as the reschedule request.
     */
    private static final class UploadResult {
        final String message;
        final boolean retry;

        UploadResult(String message, boolean retry) {
            this.message = message;
            this.retry = retry;
        }
    }
}

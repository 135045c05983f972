/*
 * Fetches published recognition rules from the relay on a background thread and hands them to
 * Store. check enforces the daily limit through the checked_at timestamp in private preferences
 * and lets only one refresh run at a time. refresh sends a conditional request with the saved ETag
 * and accepts only responses that carry the relay header. It saves the new ETag and timestamp only
 * after a successful install, so failures, unmarked replies and unexpected statuses leave
 * checked_at unchanged and the next check tries again.
 */
package cn.ellatix.autolab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Installs published recognition rules from the relay. */
public final class RuleSync {
    /**
     * One day in milliseconds, the minimum gap between recorded checks.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Upper bound on the downloaded bundle, 262,144 bytes.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Static, so overlapping calls from any context start at most one refresh thread.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    private RuleSync() {
    }

    /** Checks at most once daily and uses ETag to avoid transferring repeats. */
    public static void check(Context context) {
        // Null when the built-in address fails relayUri's checks; syncing is then off.
        URI source = RuleUploadJob.relayUri(
                "https://collector.example/rules");
        if (source == null) return;
        Context app = context.getApplicationContext();
        SharedPreferences settings = app.getSharedPreferences("rule_sync", Context.MODE_PRIVATE);
        long last = settings.getLong("checked_at", 0L);
        long now = System.currentTimeMillis();
        // Skips when the last check is under a day old; a stored time later than now, as after the
        // clock moves back, does not block a check.
        if (last <= now && now - last < DAY) return;
        // Only the caller that flips the flag from false to true starts a thread; the flag is
        // cleared in the finally block.
        if (!running.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // Resolving an absolute path keeps the relay's scheme and host and replaces /rules
                // with /published-rules.
                refresh(app, settings, source.resolve("/published-rules"));
            } catch (Exception e) {
                // Keep any rules that were already installed successfully.
                Log.w("RuleSync", "Unable to refresh published recognition rules", e);
            } finally {
                running.set(false);
            }
        }, "ellatix-rule-sync").start();
    }

    private static void refresh(Context app, SharedPreferences settings, URI endpoint)
            throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) endpoint.toURL().openConnection();
        try {
            // Redirects are not followed, so a 3xx reply falls through to the non-200 return.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            Store store = Store.get(app);
            String etag = settings.getString("etag", null);
            // A stale server tag must not prevent first installation of a
            // correct bundle after reinstalling or upgrading the app.
            if (etag != null && store.hasPublishedTemplates()) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int status = connection.getResponseCode();
            // Without the relay marker the reply is ignored, a 304 included, and checked_at is not
            // advanced.
            if (!"1".equals(connection.getHeaderField("X-Ellatix-Rule-Relay"))) return;
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                settings.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                return;
            }
            if (status != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Stops before the body passes the limit: with 260,000 bytes held, a further
                    // 8,192-byte read exceeds the remaining 2,144 and throws.
                    if (read > MAX_BYTES - body.size()) {
                        throw new IOException("Published rule bundle exceeds size limit");
                    }
                    body.write(buffer, 0, read);
                }
            }
            store.installPublishedTemplates(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A null ETag removes the stored tag, so the next request is sent without
            // If-None-Match.
            settings.edit()
                    .putString("etag", connection.getHeaderField("ETag"))
                    .putLong("checked_at", System.currentTimeMillis())
                    .apply();
        } finally {
            connection.disconnect();
        }
    }
}

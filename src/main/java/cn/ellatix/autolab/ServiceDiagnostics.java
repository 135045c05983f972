package cn.ellatix.autolab;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the recognition service's health notes in a small local log. Both members are cheap and
 * never throw, since App calls them from its lifecycle callbacks.
 */
public final class ServiceDiagnostics {
    /**
     * Only the newest notes are kept; older ones drop off.
     */
    private static final int MAX_NOTES = 50;
    private static boolean installed;

    private ServiceDiagnostics() {
    }

    /** Notes uncaught crashes, then hands them on to the handler that was there before. */
    public static synchronized void install(Context context) {
        try {
            if (installed) return;
            installed = true;
            final Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                // Written synchronously: the process is about to die.
                write(app, "crash", thread.getName() + ": " + error, true);
                if (previous != null) previous.uncaughtException(thread, error);
            });
        } catch (RuntimeException ignored) {
            // Diagnostics must never break startup.
        }
    }

    public static void note(Context context, String key, String message) {
        write(context, key, message, false);
    }

    private static synchronized void write(Context context, String key, String message,
            boolean now) {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("service_diagnostics", Context.MODE_PRIVATE);
            JSONArray notes = new JSONArray(preferences.getString("notes", "[]"));
            JSONArray kept = new JSONArray();
            for (int i = Math.max(0, notes.length() - MAX_NOTES + 1); i < notes.length(); i++) {
                kept.put(notes.get(i));
            }
            kept.put(new JSONObject().put("at", System.currentTimeMillis())
                    .put("key", key).put("message", message));
            SharedPreferences.Editor editor = preferences.edit().putString("notes", kept.toString());
            if (now) editor.commit(); else editor.apply();
        } catch (Exception ignored) {
            // A lost note is better than a failing caller.
        }
    }
}

/*
 * Chooses the package a capture should use and builds the user-facing message shown when no
 * package qualifies.
 */
package cn.ellatix.autolab;

/** Choose the real captured foreground and reject gallery-only manual capture. */
final class CaptureSource {

    static String resolve(String active, String event, boolean manual) {
        // A missing active package falls back to the event package, except during manual capture,
        // where it becomes empty.
        String candidate = active == null || active.isEmpty() ? manual ? "" : event : active;
        return candidate == null || Engine.appFor(candidate).isEmpty() ? "" : candidate;
    }

    static String failure(String active) {
        return active != null && active.contains("gallery")
                ? "当前是相册，采集不能读取截图中的文字。请返回实际交易页面。"
                : "当前不是支持的支付应用，请返回实际交易页面再采集。";
    }

}

/*
 * Tracks one capture session at a time. start clears the previous session and opens a 60-second
 * window, ready checks the limits, and accept records a new fingerprint and returns the session id
 * that tags it.
 */
package cn.ellatix.autolab;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * 按会话采集页面指纹：限时、限量、限频，重复指纹只记录一次。
 */
final class FlowCapture {
  private String app = "";
  private String session = "";
  private long deadline = 0;
  private long lastSample = Long.MIN_VALUE;
  private int count;
  private int bytes;
  private final Set<String> seen = new HashSet<>();

  void start(String packageName, long startedAt) {
    stop();
    app = packageName;
    // The session id combines the package and start time, so restarts of the same app get distinct
    // ids.
    session = packageName + ":" + startedAt;
    deadline = startedAt + 60_000L;
  }

  void stop() {
    app = "";
    session = "";
    deadline = 0;
    lastSample = Long.MIN_VALUE;
    count = 0;
    bytes = 0;
    seen.clear();
  }

  boolean ready(String packageName, long now) {
    // A session allows at most 80 samples and 1,000,000 bytes, spaced at least 350 ms apart. The
    // Long.MIN_VALUE sentinel lets the first sample skip the spacing check.
    return !app.isEmpty() && app.equals(packageName) && now < deadline && count < 80
        && bytes < 1_000_000
        && (lastSample == Long.MIN_VALUE || now - lastSample >= 350);
  }

  String accept(String packageName, String fingerprint, long now) {
    // A repeated fingerprint returns null without using up count, bytes or spacing.
    if (!ready(packageName, now) || seen.contains(fingerprint)) {
      return null;
    }
    int size;
    try {
      size = fingerprint.getBytes("UTF-8").length;
    } catch (UnsupportedEncodingException ignored) {
      return null;
    }
    if (bytes + size > 1_000_000) {
      // 加入后会超出容量上限时拒绝。
      return null;
    }
    seen.add(fingerprint);
    bytes += size;
    count++;
    lastSample = now;
    return session;
  }

  int count() {
    return count;
  }
}

package cn.ellatix.autolab;

import java.util.HashSet;
import java.util.Set;

/** Prevents automatic and manual submitters from consuming the same item. */
final class ReviewSession {

    /**
     * -1 means no item is reserved, and negative keys are never reserved.
     */
    private long active = -1L;
    private String pagePackage = "";
    private int pageWindow = -1;
    private final Set<Long> cancelled = new HashSet<>();

    /**
     * Only one item can be held at a time; a second reserve fails until release or cancel.
     */
    synchronized boolean reserve(long notificationKey) {
        if (notificationKey < 0 || active >= 0) return false;
        active = notificationKey;
        return true;
    }

    synchronized boolean active(long notificationKey) {
        // A negative key is never reported as active, even though -1 marks the empty slot.
        return active == notificationKey && notificationKey >= 0;
    }

    synchronized boolean hasActive() {
        return active >= 0;
    }

    /** Keeps the normal listener path from competing with a manual save. */
    synchronized boolean deferAutomatic(boolean manual, boolean captureInProgress) {
        // Only automatic, non-capture work waits while an item is held; manual and capture paths
        // go ahead.
        return active >= 0 && !manual && !captureInProgress;
    }

    /** Rejects the selected item and any cancelled one. */
    synchronized boolean blocks(long notificationKey) {
        return notificationKey >= 0
                && (notificationKey == active || cancelled.contains(notificationKey));
    }

    synchronized void release(long notificationKey) {
        // Releasing a key that is not the active one does nothing, so a stale release cannot free
        // another item.
        if (active == notificationKey) active = -1;
    }

    /** Suppresses a late callback for the item and releases it if active. */
    synchronized void cancel(long notificationKey) {
        // The cancelled mark outlives the release, so a late callback stays blocked until the page
        // changes.
        if (notificationKey >= 0) cancelled.add(notificationKey);
        release(notificationKey);
    }

    /** Clears cancellations whenever the observed app/window changes. */
    synchronized void observeWindow(String packageName, int windowId) {
        // Invalid observations are ignored and leave the current cancellations in place.
        if (packageName == null || packageName.isEmpty() || windowId < 0) return;
        // Repeated events from the same window keep cancellations alive.
        if (packageName.equals(pagePackage) && windowId == pageWindow) return;
        pageChanged();
        pagePackage = packageName;
        pageWindow = windowId;
    }

    synchronized void pageChanged() {
        cancelled.clear();
    }

    synchronized void reset() {
        active = -1;
        cancelled.clear();
        pagePackage = "";
        pageWindow = -1;
    }
}

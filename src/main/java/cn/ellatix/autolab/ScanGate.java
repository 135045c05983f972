package cn.ellatix.autolab;

/** At most one trailing capture is queued behind an active recognition pass. */
public final class ScanGate {
    /**
     * scheduled means a run is queued, busy means a pass is running, and dirty means a change
     * arrived after the last pass began.
     */
    private boolean scheduled;
    private boolean busy;
    private boolean dirty;

    /** Records a source mutation and returns true when a scheduler must run it. */
    public boolean event() {
        dirty = true;
        // Changes that arrive while a run is queued or running are merged into one later pass.
        if (scheduled || busy) return false;
        scheduled = true;
        return true;
    }

    /** Marks the debounced scheduler's selected pass. */
    public void begin() {
        scheduled = false;
        busy = true;
        // Changes seen before this point are covered by the pass now starting.
        dirty = false;
    }

    /** Returns true exactly when trailing work must be scheduled now. */
    public boolean finish() {
        busy = false;
        // Schedules one trailing pass only for changes that came in during the finished pass.
        if (!dirty || scheduled) return false;
        scheduled = true;
        return true;
    }

    /** Starts an explicit capture and supersedes pending trailing events. Returns true if accepted. */
    public boolean manual() {
        // Rejected while a pass is running, and queued work is left unchanged.
        if (busy) return false;
        scheduled = false;
        dirty = false;
        busy = true;
        return true;
    }

    /** Drops a scan-now request that did not reach capture. */
    public void cancel() {
        // The busy flag is not touched, so a running pass still has to call finish.
        scheduled = false;
        dirty = false;
    }
}

package cn.ellatix.autolab;

/**
 * One-shot flag: take() returns a pending request and clears it.
 */
final class ManualReadRequest {
    private boolean pending;

    void request() { pending = true; }

    boolean take() {
        boolean result = pending;
        pending = false;
        return result;
    }

    /**
     * Reads the flag without clearing it; only take() consumes a request.
     */
    boolean pending() { return pending; }

    void clear() { pending = false; }
}

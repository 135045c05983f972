package cn.ellatix.autolab;

/** Walks up from a hit node to the ancestor that sits directly below the host node. */
final class EmbeddedBranch {

    interface Adapter<N> {
        N parent(N node);
        boolean same(N a, N b);
        boolean allowed(N node);
        void release(N node);
    }

    /**
     * At most 16 levels are walked. Returns null on reaching the host, a disallowed node, the root
     * or a self-parent. Every node obtained, including hit, is released unless it is host or the
     * returned node.
     */
    static <N> N find(N hit, N host, Adapter<N> adapter) {
        N current = hit;
        for (int depth = 0; current != null && depth < 16; depth++) {
            // Set once current is handed on (returned or replaced), so it is not released here.
            boolean keep = false;
            try {
                if (adapter.same(current, host) || !adapter.allowed(current)) return null;
                N parent = adapter.parent(current);
                if (parent == null) return null;
                if (adapter.same(parent, current)) {
                    // A parent reported as the same node would loop forever.
                    if (parent != current && parent != host) adapter.release(parent);
                    return null;
                }
                if (adapter.same(parent, host)) {
                    if (parent != host) adapter.release(parent);
                    keep = true;
                    return current;
                }
                adapter.release(current);
                current = parent;
                keep = true;
            } finally {
                if (!keep && current != null && current != host) adapter.release(current);
            }
        }
        // Depth is exhausted; the last node held is released.
        if (current != null && current != host) adapter.release(current);
        return null;
    }
}

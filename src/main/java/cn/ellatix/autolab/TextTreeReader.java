/*
 * Walks a tree depth-first with an explicit stack, through an Adapter that visits nodes, counts
 * and fetches children, and releases them. read stops at a node limit or at an edge budget of four
 * times that limit. It checks Active before every step and reports the counts and whether the walk
 * ended early. Every pushed non-root node is released when it is popped, including in finally; the
 * root is never released here.
 */
package cn.ellatix.autolab;

import java.util.ArrayDeque;

final class TextTreeReader {
    /**
     * visit returning false skips that node's children. A negative child count is treated as zero,
     * and null children are skipped.
     */
    interface Adapter<N> {
        boolean visit(N node);
        int children(N node);
        N child(N node, int index);
        void release(N node);
    }
    interface Active { boolean yes(); }
    static final class Result {
        int visited;
        int edges;
        boolean limited;
    }
    private static final class Frame<N> {
        /**
         * next of -1 marks a frame whose node has not been visited yet.
         */
        final N node; int children; int next = -1;
        Frame(N node) { this.node = node; }
    }

    static <N> Result read(N root, int limit, Adapter<N> adapter, Active active) {
        Result result = new Result();
        // A null root or a non-positive limit returns zero counts with limited false.
        if (root == null || limit <= 0) return result;
        ArrayDeque<Frame<N>> stack = new ArrayDeque<>();
        stack.push(new Frame<>(root));
        try {
            while (!stack.isEmpty() && active.yes()) {
                Frame<N> frame = stack.peek();
                if (frame.next < 0) {
                    // The limit is checked before visiting, so visited never exceeds limit.
                    if (result.visited >= limit) {
                        result.limited = true;
                        break;
                    }
                    result.visited++;
                    frame.children = adapter.visit(frame.node)
                            ? Math.max(0, adapter.children(frame.node)) : 0;
                    frame.next = 0;
                }
                if (frame.next >= frame.children) {
                    stack.pop();
                    if (frame.node != root) safeRelease(adapter, frame.node);
                    continue;
                }
                // For example, a limit of 100 allows 400 child fetches, counting fetches that
                // return null.
                if (result.edges >= limit * 4) {
                    result.limited = true;
                    break;
                }
                result.edges++;
                N child = adapter.child(frame.node, frame.next++);
                if (child != null) stack.push(new Frame<>(child));
            }
            // Nodes left on the stack mean active turned false before the walk was complete.
            if (!stack.isEmpty()) result.limited = true;
            return result;
        } finally {
            // Releases the frames left behind by a break or by an exception thrown by the adapter.
            while (!stack.isEmpty()) {
                N node = stack.pop().node;
                if (node != root) safeRelease(adapter, node);
            }
        }
    }

    /**
     * Swallows RuntimeException so that one failing release does not stop the remaining cleanup or
     * replace the outcome of read.
     */
    private static <N> void safeRelease(Adapter<N> adapter, N node) {
        try { adapter.release(node); } catch (RuntimeException ignored) {}
    }
}

package cn.ellatix.autolab;

import java.util.List;

/** Keeps ambiguous PDD payment pages outside automatic recognition. */
final class CheckoutCandidate {

    /**
     * A missing reviewKind, or any value other than "checkout", gives false.
     */
    static boolean isDraft(Engine.Result result) {
        return "checkout".equals(result.fields.get("reviewKind"));
    }

    static Engine.Result match(String pkg, List<String> nodes, long now) {
        return null;
    }

}

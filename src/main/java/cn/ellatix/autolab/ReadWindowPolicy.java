/*
 * Decides whether a candidate screen window is the one already being read.
 */
package cn.ellatix.autolab;

final class ReadWindowPolicy {
    /**
     * A null or empty expected id or a negative expected hash never matches, whatever the
     * candidate.
     */
    static boolean sameWindow(String expectedId, int expectedHash, String candidateId, int candidateHash) {
        return expectedId != null && !expectedId.isEmpty()
                && expectedHash >= 0
                && expectedId.equals(candidateId)
                && expectedHash == candidateHash;
    }

    static boolean textChanges(String packageName) {
        // Packages whose screen text may change within the same window.
        return "com.eg.android.AlipayGphone".equals(packageName)
                || "com.taobao.taobao".equals(packageName)
                || "com.jingdong.app.mall".equals(packageName);
    }
}

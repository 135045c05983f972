/*
 * Allows display when the token equals the active package and either secure is set or capture is
 * non-negative and equals currentCapture.
 */
package cn.ellatix.autolab;

final class ReviewDisplayPolicy {
    static boolean allow(String token, int capture, String activePackage,
            int currentCapture, boolean secure) {
        return token != null && token.equals(activePackage)
                && (secure || capture >= 0 && capture == currentCapture);
    }
}

/*
 * An empty final class with no fields or methods.
 */
package cn.ellatix.autolab;

public final class ReviewIdentity$$ExternalSyntheticBackportWithForwarding0 {
}

/*
 * Sorts pairs by their second value, largest first; compareValues ranks null lowest, so nulls come
 * last.
 */
package com.garrinex.account

import kotlin.comparisons.compareValues

class SecondDescendingComparator<T> : Comparator<Pair<T, Double?>> {
    override fun compare(a: Pair<T, Double?>, b: Pair<T, Double?>): Int {
        return compareValues(b.second, a.second)
    }
}

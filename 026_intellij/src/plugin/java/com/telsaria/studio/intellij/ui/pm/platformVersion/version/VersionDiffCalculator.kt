/*
 * Compares two version strings one level at a time (major, then minor, then bugfix) and reports
 * the first level where they differ. The direction is UP when the first argument is lower and DOWN
 * when it is higher.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.telsaria.studio.intellij.util.ComparatorResult

class VersionDiffCalculator {

    fun calculateDiff(old: String, s: String): Result? {
        // Order matters: major is checked first, so a major difference wins even if minor or
        // bugfix also differ. For example, if compareMajor reports equal and compareMinor reports
        // FIRST_IS_LESS, the result is (MINOR, UP).
        return compareChain(old, s,
            ChangesLevel.MAJOR to VersionComparators::compareMajor,
            ChangesLevel.MINOR to VersionComparators::compareMinor,
            ChangesLevel.BUGFIX to VersionComparators::compareBugFix
        )
    }

    // Returns the first level at which the comparators report a difference, or null if none does
    @Suppress("SameParameterValue")
    private fun compareChain(
        old: String,
        s: String,
        vararg comparators: Pair<ChangesLevel, (String, String) -> ComparatorResult>
    ): Result? {
        // The return inside this inline forEach exits compareChain itself, so later comparators
        // are not called.
        comparators.forEach { (changes, comparator) ->
            when (comparator(old, s)) {
                ComparatorResult.FIRST_IS_LESS ->
                    return Result(changes, ChangesDirection.UP)
                ComparatorResult.FIRST_IS_MORE ->
                    return Result(changes, ChangesDirection.DOWN)
                else -> {}
            }
        }
        // Reached only when every comparator gave a result other than FIRST_IS_LESS or
        // FIRST_IS_MORE.
        return null
    }

    data class Result(
        val changesLevel: ChangesLevel,
        val changesDirection: ChangesDirection
    )
}

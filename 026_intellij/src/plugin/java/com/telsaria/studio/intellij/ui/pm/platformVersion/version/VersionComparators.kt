/*
 * Compares two platform version strings on a single part (major, minor or bugfix). compareValues
 * gives the result, which is converted to a ComparatorResult. The caller picks which part to
 * compare.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.util.ComparatorResult
import com.telsaria.studio.intellij.util.toComparatorResult

object VersionComparators {

    fun compareMajor(v1: String, v2: String): ComparatorResult {
        val major1 = PlatformVersion.getMajor(v1)
        val major2 = PlatformVersion.getMajor(v2)

        // Both parts go through toInt, so each must hold a plain integer.
        return compareValues(major1.toInt(), major2.toInt())
                .toComparatorResult()
    }

    fun compareMinor(v1: String, v2: String): ComparatorResult {
        val minor1 = PlatformVersion.getMinor(v1)
        val minor2 = PlatformVersion.getMinor(v2)

        return compareValues(minor1.toInt(), minor2.toInt())
                .toComparatorResult()
    }

    fun compareBugFix(v1: String, v2: String): ComparatorResult {

        // A null bugfix counts as 0, and SNAPSHOT ranks above any number. Any other non-numeric
        // text also counts as 0. So null against "1" compares as 0 against 1, and "SNAPSHOT"
        // against "99" comes out higher.
        fun bugFixValue(bugFix: String?) = when {
            bugFix == null -> 0
            bugFix == "SNAPSHOT" -> Int.MAX_VALUE
            else -> runCatching { bugFix.toInt() }.getOrDefault(0)
        }

        val bugFix1 = PlatformVersion.getBugFix(v1)
        val bugFix2 = PlatformVersion.getBugFix(v2)

        return compareValues(bugFixValue(bugFix1), bugFixValue(bugFix2))
                .toComparatorResult()
    }
}

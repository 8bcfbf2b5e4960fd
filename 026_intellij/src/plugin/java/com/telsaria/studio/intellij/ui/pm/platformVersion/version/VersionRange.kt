/*
 * Keeps a sorted list of known versions and returns the ones lying between two bounds, keeping
 * only versions whose bugfix part is zero. fromVersions builds it from strings. The public
 * getAllMajorMinorBetween parses both bounds and hands them to the private overload, which
 * requires each bound to be in the list.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.intellij.openapi.util.Version
import kotlin.math.max
import kotlin.math.min

class VersionRange(
    allVersions: Collection<Version>
) {

    /**
     * Sorted once here so that everything between two indexes is a contiguous range.
     */
    private val versionsSorted: List<Version> = allVersions.sorted()

    fun getAllMajorMinorBetween(from: String, to: String): List<Version> {
        val f = Version.parseVersion(from) ?: throw invalidVersionException(from)
        val t = Version.parseVersion(to) ?: throw invalidVersionException(to)
        return getAllMajorMinorBetween(f, t)
    }

    private fun getAllMajorMinorBetween(from: Version, to: Version): List<Version> {
        // indexOf matches by equality, so a bound that parses but is not in the list is rejected.
        val fromIndex = versionsSorted.indexOf(from)
        if (fromIndex < 0) {
            throw IllegalArgumentException("The first version is not belongs all versions list")
        }

        val toIndex = versionsSorted.indexOf(to)
        if (toIndex < 0) {
            throw IllegalArgumentException("The second version is not belongs all versions list")
        }

        // min/max let the bounds come in either order, and +1 makes the upper bound inclusive;
        // indexes 5 and 2 give subList(2, 6), covering positions 2 to 5.
        val subset = versionsSorted.subList(min(fromIndex, toIndex), max(fromIndex, toIndex) + 1)

        val result = mutableListOf<Version>()
        for (ver in subset) {
            // The condition reduces to bugfix != 0, so 2.1.3 is skipped while 2.1.0 and 2.0.0 are
            // kept.
            if (ver.bugfix != 0 && (ver.minor != 0 || ver.bugfix != 0)) {
                continue
            }
            result.add(ver)
        }

        return result
    }

    companion object {
        /**
         * Strings that fail to parse are dropped silently instead of raising an error.
         */
        fun fromVersions(versions: List<String>) =
            VersionRange(versions.mapNotNull { Version.parseVersion(it) })

        /**
         * Only builds the exception; callers throw it.
         */
        fun invalidVersionException(version: String) =
            IllegalArgumentException("Invalid version format '$version'")
    }
}

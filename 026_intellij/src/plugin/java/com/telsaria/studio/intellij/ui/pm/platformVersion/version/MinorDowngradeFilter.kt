/*
 * Keeps a base project group only when its major.minor is at least that of the version given at
 * construction; the bugfix part is ignored. For example, with current 7.2.5, a group at 7.2.0 is
 * kept and one at 7.1.9 is dropped.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Version

/*
 * Filter that doesn't take versions with major.minor part lower than given value
 */

class MinorDowngradeFilter(currentVersionStr: String) : (BaseProjectsGroup) -> Boolean {
    val currentVersion = Version.parseVersion(currentVersionStr)

    fun test(baseProjectsGroup: BaseProjectsGroup): Boolean {
        // An unparsable current version rejects every group.
        if (currentVersion == null) {
            return false
        }

        val candidateVersion = baseProjectsGroup.version
        val parsedCandidateVersion = Version.parseVersion(candidateVersion)
        if (parsedCandidateVersion == null) {
            Logger.getInstance(MinorDowngradeFilter::class.java).debug("Could not parse version '$candidateVersion'. This object is filtered out")
            return false
        }

        return parsedCandidateVersion.compareTo(currentVersion.major, currentVersion.minor) >= 0
    }

    /**
     * Delegates to test, so the filter can be passed wherever a predicate function is expected.
     */
    override fun invoke(baseProjectsGroup: BaseProjectsGroup): Boolean = test(baseProjectsGroup)
}

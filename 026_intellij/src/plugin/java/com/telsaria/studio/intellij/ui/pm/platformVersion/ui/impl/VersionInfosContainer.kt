/*
 * Holds the base project groups that pass a filter, each paired with a VersionInfo built from its
 * version string, and answers lookups by VersionInfo or by version name. Replacing the groups
 * through setBaseProjectGroups rebuilds the whole mapping and then calls the change listener,
 * while the other members only read it.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl

import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.createVersionInfo
import com.intellij.util.containers.reverse

class VersionInfosContainer(
        var baseProjectsFilter: (BaseProjectsGroup) -> Boolean = { true },
        var changeListener: (VersionInfosContainer) -> Unit = { _ -> }
) {

    // Keyed by group, so if the input list holds the same group twice, toMap keeps only the last
    // pair.
    private var baseProjectsGroupToVersionMapping: Map<BaseProjectsGroup, VersionInfo> = emptyMap()

    private val baseProjectGroups: Set<BaseProjectsGroup>
        get() = baseProjectsGroupToVersionMapping.keys.toSet()

    fun setBaseProjectGroups(list: List<BaseProjectsGroup>) {
        val filtered = list.filter(baseProjectsFilter)
        baseProjectsGroupToVersionMapping = createMapping(filtered)
        // The listener runs after the new mapping is assigned, so it already sees the updated
        // infos.
        changeListener(this)
    }

    private fun createMapping(groups: Collection<BaseProjectsGroup>): Map<BaseProjectsGroup, VersionInfo> {
        return groups.map { it to createVersionInfo(it.version) }
                .toMap()
    }

    val infos: Collection<VersionInfo>
        get() = baseProjectsGroupToVersionMapping.values

    fun getBaseProjectGroup(versionInfo: VersionInfo): BaseProjectsGroup? {
        // The reversed map is rebuilt on every call, so each lookup costs time in proportion to
        // the number of groups.
        return baseProjectsGroupToVersionMapping.reverse()[versionInfo]
    }

    fun findBaseProjectByVersionName(versionName: String): BaseProjectsGroup? {
        // An exact match on the group's version string; the first match in set order is returned.
        return baseProjectGroups.find { it.version == versionName }
    }

    fun containsVersion(versionName: String): Boolean {
        return findBaseProjectByVersionName(versionName) != null
    }

    fun isEmpty(): Boolean = baseProjectsGroupToVersionMapping.isEmpty()
}

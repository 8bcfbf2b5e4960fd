/*
 * Collects base project groups from repositories and builds VersionInfo entries whose unstable
 * flag comes from PlatformVersion.isUnstable.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.version

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionInfo

/**
 * Each repository's groups are taken in the order BaseProjectsRepo returns them, with repositories
 * in collection order. distinct then keeps the first of any equal groups. An empty collection
 * yields an empty list.
 */
fun getBaseProjectGroups(studioProject: StudioProject?, cubaRepositories: Collection<Repository>): List<BaseProjectsGroup> {
    return cubaRepositories.asSequence()
        .flatMap { repo -> repo.getBaseProjectGroups(studioProject).asSequence() }
        .distinct()
        .toList()
}

private fun Repository.getBaseProjectGroups(studioProject: StudioProject?): List<BaseProjectsGroup> =
    BaseProjectsRepo.getInstance().getGroupsSorted(this, studioProject)

fun createVersionInfo(visibleName: String) = VersionInfo(isUnstablePlatformVersion(visibleName), visibleName)

fun isUnstablePlatformVersion(versionText: String) = PlatformVersion.isUnstable(versionText)

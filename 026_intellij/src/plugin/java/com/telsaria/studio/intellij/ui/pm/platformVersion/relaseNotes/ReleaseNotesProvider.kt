/*
 * Builds release-note links for each major.minor line that falls between two versions. On
 * construction it collects the base project groups from every repository of the project's
 * StudioProject, parses each into a Version and keeps the distinct ones. Later queries only filter
 * that cached list, so versions published after the service was created are not seen. The string
 * overload parses its arguments and delegates to the Version overload.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.telsaria.studio.intellij.ui.pm.platformVersion.parseVersion
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version

@Service
class ReleaseNotesProvider(project: Project) {
    private val allVersions: List<Version>

    init {
        allVersions = getAvailableCubaArtifacts(project)
            .mapNotNull { it.parseVersion() }
            .distinct()
    }

    fun getAllMajorMinorReleaseNotes(fromVersion: String, toVersion: String): List<ReleaseNotes> {
        return getAllMajorMinorReleaseNotes(getParsed(fromVersion), getParsed(toVersion))
    }

    fun getAllMajorMinorReleaseNotes(fromVersion: Version, toVersion: Version): List<ReleaseNotes> {
        // Arguments may come in either order, and the range includes both ends. For example, from
        // 7.2.5 to 6.10.0 gives 6.10.0..7.2.5, and the found versions 6.10.3, 7.0.1 and 7.2.5
        // collapse to 6.10.0, 7.0.0 and 7.2.0, one entry each, in allVersions order.
        val ordered = fromVersion <= toVersion
        val range = if (ordered) fromVersion..toVersion else toVersion..fromVersion
        return allVersions.asSequence()
            .filter { it in range }
            .map { Version(it.major, it.minor, 0) }
            .distinct()
            .map { createReleaseNotes(it) }
            .toList()
    }

    /**
     * Throws IllegalArgumentException when the text is not a parseable version.
     */
    private fun getParsed(versionString: String): Version {
        return Version.parseVersion(versionString)
            ?: throw IllegalArgumentException("Invalid version format '$versionString'")
    }

    private fun createReleaseNotes(version: Version) = ReleaseNotes(
        version,
        "https://files.cuba-platform.com/cuba/release-notes/${version.major}.${version.minor}/"
    )

    /**
     * Groups that appear in more than one repository are kept once, by equality. Each repository's
     * groups keep the order that getGroupsSorted returns.
     */
    private fun getAvailableCubaArtifacts(project: Project): List<BaseProjectsGroup> {
        val studioProject = StudioProject.getInstance(project)
        val repo = BaseProjectsRepo.getInstance()

        return studioProject.repositories.asSequence()
            .flatMap { repo.getGroupsSorted(it, studioProject).asSequence() }
            .distinct()
            .toList()

    }
}

/*
 * Pairs one repository with the versions it offers and expands them into version-to-repository
 * pairs, which getAvailableVersions then groups by version.
 */
package com.telsaria.studio.intellij.appcomponents.install.useCase

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion

data class RepoVersionsInfo(val repository: Repository, val versions: Set<ArtifactVersion>) {
    fun toVersionRepoPairs(): List<Pair<ArtifactVersion, Repository>> {
        return versions.map { version -> version to repository }
    }
}

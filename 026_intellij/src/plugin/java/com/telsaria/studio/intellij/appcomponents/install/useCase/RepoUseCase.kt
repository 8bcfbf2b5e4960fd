/*
 * Finds a project's Maven repositories, asks them which versions of an add-on they offer, and
 * builds and recognises premium repository entries. getAvailableVersions asks each repository
 * through getAvailableAddonVersions. It expands each answer into version–repository pairs with
 * RepoVersionsInfo, then groups the pairs so each version maps to the repositories that offer it.
 * createPremiumRepo builds a premium entry from a subscription id, the project's premium URL and
 * that URL's user key. isPremium recognises premium entries by matching their URL against
 * CubaPremiumRepo.
 */
package com.telsaria.studio.intellij.appcomponents.install.useCase

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.maven.RemoteMavenRepository
import com.telsaria.studio.backend.maven.getArtifactReleaseVersion
import com.telsaria.studio.backend.maven.toCommonRepository
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.intellij.appcomponents.PremiumRepoCredentials
import com.telsaria.studio.intellij.appcomponents.getUserForPremiumRepo
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Drops file repositories; built on repos, so duplicate entries are already gone.
 */
val Project.nonFileRepos: List<Repository>
    get() = repos.filterNot { it.isFileRepo }

val Project.repos: Set<Repository>
    get() = studioProject().repositories.toSet()

/**
 * For example, repo A offering 1.0 and 1.1 and repo B offering 1.1 give {1.0: [A], 1.1: [A, B]},
 * with keys matched by ArtifactVersion equality; a repository whose query fails adds nothing.
 */
fun getAvailableVersions(repos: Collection<Repository>, descriptor: MarketplaceAppComponentDescriptor): Map<ArtifactVersion, List<Repository>> {
    return repos
            .map { RepoVersionsInfo(it, it.getAvailableAddonVersions(descriptor)) }
            .flatMap { it.toVersionRepoPairs() }
            .groupBy({ it.first }, { it.second })
}

fun createPremiumRepo(project: Project, sid: String): Repository {
    val premiumRepoCredentials = PremiumRepoCredentials.createFromSid(sid)
    // When the project yields no premium URL, this falls back to the same URL as
    // CubaPremiumRepo.Cuba.
    val premiumRepoUrl = project.premiumRepoUrl ?: "https://repo.cuba-platform.com/content/groups/premium"
    return Repository(premiumRepoUrl, premiumRepoCredentials.getUserForPremiumRepo(premiumRepoUrl), premiumRepoCredentials.pass)
}

fun Repository.getAvailableAddonVersions(descriptor: AppComponentDescriptor): Set<ArtifactVersion> {
    // Any failure of the remote query is caught and turned into an empty set, so one unreachable
    // repository does not break getAvailableVersions.
    return runCatching {
        RemoteMavenRepository(null, BaseProjectsRepoImpl.gradleOfflineConfig())
                .getArtifactVersions(toCommonRepository(), descriptor.groupId, descriptor.artifactId, false, false)
                .map { ArtifactVersion(it) }
                .toSet()
    }.getOrElse { emptySet() }
}

/**
 * Unlike getAvailableAddonVersions, exceptions here reach the caller; null comes back when the
 * lookup finds no release version.
 */
fun Repository.getReleaseVersion(descriptor: AppComponentDescriptor): ArtifactVersion? {
    return RemoteMavenRepository(null, BaseProjectsRepoImpl.gradleOfflineConfig())
            .getArtifactReleaseVersion(this, descriptor.groupId, descriptor.artifactId)
            ?.let { ArtifactVersion(it) }
}

/**
 * Builds a Repository from the local path and runs operation with it as receiver, returning the
 * operation's result.
 */
fun <T> withLocalRepoFromPath(path: Path, operation: Repository.() -> T): T {
    return with(Repository.fromPath(path), operation)
}

val Project.premiumRepoUrl: String?
    get() = try {
        Studio.getPremiumRepositoryUrl(StudioProject.getInstance(this).cubaRepositoryNN.url)
    } catch (e: Exception) {
        null
    }

val Repository.cubaPremiumRepoType: CubaPremiumRepo?
    get() = CubaPremiumRepo.values().find { it.url == url }

fun Repository.isPremium(): Boolean {
    return cubaPremiumRepoType != null
}

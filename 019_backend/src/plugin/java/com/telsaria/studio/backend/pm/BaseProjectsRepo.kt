package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Base projects repository that provides base project groups for given repositories.
 */
interface BaseProjectsRepo {

    /**
     * List of all available repositories.
     */
    val knownRepositories: Set<Repository>

    /**
     * List of saved (added/used) repositories
     */
    val savedRepositories: Set<Repository>

    /**
     * A null user matches any user. The first saved repository that matches wins, so when one URL
     * is saved for several users, the iteration order of savedRepositories decides the result.
     */
    fun findRepositoryByUrl(url: String, user: String? = null): Repository? {
        return savedRepositories.firstOrNull { it.url == url && (user == null || it.user == user) }
    }

    /**
     * Compares the URL only, so a repository saved under any user counts.
     */
    fun isRepositorySaved(repoUrl: String): Boolean {
        return savedRepositories.any { it.url == repoUrl }
    }

    /**
     * @param studioProject studio project
     * @param repository    repository for downloading base projects data
     * @return base projects groups for given repository
     */
    fun getGroups(studioProject: StudioProject?, repository: Repository, silent: Boolean): List<BaseProjectsGroup>

    /**
     * @param repository    repository for downloading base projects data
     * @param studioProject studio project
     * @return sorted base projects groups for given repository
     */
    fun getGroupsSorted(repository: Repository, studioProject: StudioProject?): List<BaseProjectsGroup>

    /**
     * @param repository repository for downloading base projects data
     * @param groupName  base project group name
     * @return set of saved versions for given base project group in the repository.
     */
    fun getSavedBaseProjectGroupVersions(repository: Repository, groupName: String): Set<String>

    /**
     * This will remove from the cache all non-cuba repositories to be validated again.
     */
    fun clearNonCubaReposCache()

    /**
     * @return whether given repository is a CUBA repository
     */
    fun isCubaRepository(project: Project?, repository: Repository, useCache: Boolean): Boolean

    fun removeRepository(repository: Repository)

    fun saveBaseProjectGroups(repository: Repository, groups: List<BaseProjectsGroup>, groupName: String)

    companion object {
        @JvmStatic
        fun getInstance(): BaseProjectsRepo {
            // Looked up through the IntelliJ service container, so callers share one registered
            // implementation rather than constructing their own.
            return service<BaseProjectsRepo>()
        }

        @JvmStatic
        fun containsByRepoUrl(repositories: Collection<Repository>, repoUrl: String): Boolean {
            return repositories.any { it.url == repoUrl }
        }
    }
}

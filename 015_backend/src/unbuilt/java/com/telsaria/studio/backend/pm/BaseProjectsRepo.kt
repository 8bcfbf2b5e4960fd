/*
 * Declares the application-level service for repositories that hold base project groups. It covers
 * which repositories are known or saved, the groups and versions they offer, and whether a
 * repository is a CUBA one. Callers get the registered implementation through getInstance. The
 * default lookups rescan getSavedRepositories on every call.
 */
package com.telsaria.studio.backend.pm

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseProjectsGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface BaseProjectsRepo {

    companion object {
        @JvmStatic
        fun getInstance(): BaseProjectsRepo {
            return ApplicationManager.getApplication().getService(
                BaseProjectsRepo::class.java
            )
        }
    }

    val knownRepositories: Set<Repository>
    fun getGroups(studioProject: StudioProject?, repository: Repository, silent: Boolean): List<BaseProjectsGroup>
    fun getGroupsSorted(repository: Repository, studioProject: StudioProject?): List<BaseProjectsGroup>

    fun getSavedRepositories(): Set<Repository>

    @JvmDefault
    fun findRepositoryByUrl(url: String, user: String? = null) : Repository? {
        // A null user matches a saved repository of any user; when several match, the first in the
        // set's iteration order is returned.
        return getSavedRepositories().find { it.url == url && (user == null || it.user == user) }
    }

    @JvmDefault
    fun isRepositorySaved(repoUrl: String): Boolean {
        // Only the URL is compared, so a repository saved for another user still counts.
        return getSavedRepositories().any { it.url == repoUrl }
    }

    fun getSavedBaseProjectGroupVersions(repository: Repository, groupName: String): Set<String>

    fun removeRepository(repository: Repository)

    fun saveBaseProjectGroups(repository: Repository, groups: List<BaseProjectsGroup>, groupName: String)

    fun isCubaRepository(project: Project?, repository: Repository, useCache: Boolean): Boolean

    fun clearNonCubaReposCache()
}

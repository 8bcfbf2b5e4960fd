/*
 * Checks in the background each saved repository that is not already among the project's
 * repositories, and re-wraps it as a CubaRepository or a plain Repository to match the result of
 * isCubaRepository. Both the project's repositories and the checked list then go to onFinished.
 * onFinished is called from run on success, and from onThrowable after an error notification, so
 * the caller gets a callback either way. After a failure, the checked list is whatever run last
 * assigned, which is empty if the first run failed before assigning it.
 */
package com.telsaria.studio.intellij.ui.pm

import com.telsaria.studio.backend.model.CubaRepository
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

class CheckRepositoriesTask(project: Project?,
                            private val projectRepositories: Collection<Repository>,
                            private val onFinished: (Collection<Repository>, Collection<Repository>) -> Unit)
    : Task.Backgroundable(project, AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
    val baseProjectsRepo = BaseProjectsRepo.getInstance()

    private var checkedRepositories: List<Repository> = emptyList()

    private val savedRepositories = baseProjectsRepo.savedRepositories

    override fun run(indicator: ProgressIndicator) {
        // The sequence is lazy, so isCubaRepository is only called for repositories that pass the
        // filter, when toList runs.
        checkedRepositories = savedRepositories
                .asSequence()
                .filter { repo ->
                    projectRepositories.none {
                        // A saved repository is skipped only when both url and user match a
                        // project repository; the same url with a different user is still checked.
                        repo.url == it.url && repo.user == it.user
                    }
                }
                .map {
                    val cubaRepository = baseProjectsRepo.isCubaRepository(project, it, true)
                    when {
                        // The type is only changed when it disagrees with the check; a repository
                        // whose type already matches is passed on as the same instance.
                        cubaRepository && it !is CubaRepository -> CubaRepository(it)
                        !cubaRepository && it is CubaRepository -> Repository(it)
                        else -> it
                    }
                }
                .toList()
        onFinished(projectRepositories, checkedRepositories)
    }

    override fun onThrowable(error: Throwable) =
            CubaNotificationsManager.error(AppResourceBundle.message("CommonLongOperations.mavenrepositories.failed"), error, project).let {
                onFinished(projectRepositories, checkedRepositories)
            }

}

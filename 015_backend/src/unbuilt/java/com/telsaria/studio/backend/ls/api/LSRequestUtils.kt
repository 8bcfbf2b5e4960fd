/*
 * Runs a license-server operation against a queue of repositories through
 * executeFunctionUntilSuccess, either directly or inside a blocking progress task. On success, the
 * API of the remote repository that produced the result is marked as preferred and the value is
 * returned. On failure, the caller gets the list of per-repository executions and their
 * exceptions. By default the queue is rebuilt from LsApiSettings on each call.
 */
package com.telsaria.studio.backend.ls.api

import com.telsaria.studio.backend.ls.api.repo.LsApiSettings
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.Execution
import com.telsaria.studio.backend.util.functional.executeEitherSyncTask
import com.telsaria.studio.backend.util.functional.executeFunctionUntilSuccess
import com.telsaria.studio.backend.util.functional.map
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

object LSRequestUtils {
    @JvmStatic
    fun <R> doWithLsRepoSync(
        project: Project? = null,
        @Nls progressTitle: String,
        canBeCancelled: Boolean = false,
        reposQueue: List<LsRepo> = ourRemoteLsRepos,
        operation: (LsRepo) -> Either<out Exception, out R>
    ): Either<List<Execution<LsRepo, Exception>>, R> {
        // The default reposQueue is evaluated when the call is made, not when the task runs.
        return executeEitherSyncTask(
            progressTitle,
            project,
            canBeCancelled
        ) { doWithLsRepo(reposQueue, operation) }
    }

    @JvmStatic
    @JvmOverloads
    fun <R> doWithLsRepo(
        reposQueue: List<LsRepo> = ourRemoteLsRepos,
        operation: (LsRepo) -> Either<out Exception, out R>
    ): Either<List<Execution<LsRepo, Exception>>, R> {
        val result = executeFunctionUntilSuccess(reposQueue) { operation(it) }
        return result.run {
            // This is a side effect on the success branch only; the value of run is the mapped
            // result on the next line.
            foldIfRight { repoResult -> saveApiAsPreferred(repoResult.input) }
            map { it.result }
        }
    }

    private fun saveApiAsPreferred(lsRepo: LsRepo) {
        // Repositories that are not remote have no API to record, so they are skipped.
        if (lsRepo is LsRepo.Remote) {
            LsApiSettings.markAsPreferred(lsRepo.api)
        }
    }

    /**
     * Read fresh each time, so changes to the configured APIs affect the next call.
     */
    private val ourRemoteLsRepos: List<LsRepo>
        get() = LsApiSettings.getLsApis().map { LsRepo.Remote(it) }
}

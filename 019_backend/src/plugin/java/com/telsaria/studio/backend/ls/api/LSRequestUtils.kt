package com.telsaria.studio.backend.ls.api

import com.telsaria.studio.backend.ls.api.repo.LsApiSettings
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.Execution
import com.telsaria.studio.backend.util.functional.executeEitherSyncTask
import com.telsaria.studio.backend.util.functional.executeFunctionUntilSuccess
import com.telsaria.studio.backend.util.functional.map
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.CalledInAwt
import org.jetbrains.annotations.Nls

object LSRequestUtils {
    /**
     * Runs [doWithLsRepo] as a synchronous task titled [progressTitle]
     */
    @JvmStatic
    @CalledInAwt
    fun <R> doWithLsRepoSync(
        project: Project? = null,
        @Nls progressTitle: String,
        canBeCancelled: Boolean = false,
        reposQueue: List<LsRepo> = getOurRemoteLsRepos(),
        operation: (LsRepo) -> Either<Exception, R>
    ): Either<List<Execution<LsRepo, Exception>>, R> {
        // This entry point is called on the UI thread, but doWithLsRepo requires a background
        // thread, so the work goes through the progress task.
        return executeEitherSyncTask(progressTitle, project, canBeCancelled) {
            doWithLsRepo(reposQueue, operation)
        }
    }

    /**
     * @param reposQueue list of LsRepo to iterate through
     *        Default is list of our remote repos
     *
     * Iterating through sequence of LSRepo (see [reposQueue])
     * and doing specified [operation] on each of them.
     * If operation succeeds, then iterations stopped and result
     * of successful operation returned. Otherwise list of results
     * of all operations are returned.
     * If operation is successful, then this successful repo
     * is marked as preferred in settings.
     *
     * Operations proceeding synchronously
     */
    @JvmStatic
    @JvmOverloads
    @RequiresBackgroundThread
    fun <R> doWithLsRepo(
        reposQueue: List<LsRepo> = getOurRemoteLsRepos(),
        operation: (LsRepo) -> Either<Exception, R>
    ): Either<List<Execution<LsRepo, Exception>>, R> {
        // Left holds every attempt with its exception; Right holds the successful repo paired with
        // its result.
        val either = executeFunctionUntilSuccess(reposQueue) { operation(it) }
        // Only a success updates settings; when every repo fails, nothing is marked preferred.
        either.foldIfRight {
            it.input.saveApiAsPreferred()
        }
        // The repo is dropped here, so callers see only the operation's result.
        return either.map { it.result }
    }

    /**
     * Only Remote carries an api to save; other repos are ignored.
     */
    private fun LsRepo.saveApiAsPreferred() {
        (this as? LsRepo.Remote)?.let {
            LsApiSettings.markAsPreferred(it.api)
        }
    }

    /**
     * Default queue has one Remote repo per configured api, in the order LsApiSettings returns
     * them.
     */
    private fun getOurRemoteLsRepos(): List<LsRepo> =
        LsApiSettings.lsApis.map(LsRepo::Remote)
}

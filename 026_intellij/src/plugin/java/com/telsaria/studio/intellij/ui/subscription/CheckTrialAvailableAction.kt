/*
 * Packages a trial-availability check for one subscription key as a function taking the
 * repository, returning either an exception or the availability response.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.repo.CheckTrialAvailableResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either

/**
 *
 * @param sid subscription key for the user/entity
 */
internal class CheckTrialAvailableAction(private val sid: String) : (LsRepo) -> Either<Exception, CheckTrialAvailableResponse> {

    override fun invoke(lsRepo: LsRepo) = checkTrialAvailable(lsRepo)

    private fun checkTrialAvailable(lsRepo: LsRepo) =
        lsRepo.checkTrialAvailable(sid)
}

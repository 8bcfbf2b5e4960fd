/*
 * Wraps a trial-activation call for one key and name as a function of the repository, so the
 * caller supplies the LsRepo and gets either an exception or the license info.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.repo.LicenseInfoResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either

/**
 *
 * @param sid subscription key for the user/entity
 */
internal class ActivateTrialAction(private val sid: String, private val name: String) : (LsRepo) -> Either<Exception, LicenseInfoResponse> {

    override fun invoke(lsRepo: LsRepo) = activateStudioTrial(lsRepo)

    private fun activateStudioTrial(lsRepo: LsRepo) = lsRepo.activateStudioTrial(sid, name)
}

/*
 * Reads the subscription key from its owning fetcher at call time and asks the given repository
 * for that key's license items.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either

internal class LicenseItemsRequest(private val owner: LicenseItemsFetcher) : (LsRepo) -> Either<Exception, LicenseItemsResponse> {

    override fun invoke(lsRepo: LsRepo) = requestLicenseItems(lsRepo)

    private fun requestLicenseItems(lsRepo: LsRepo) = lsRepo.getLicenseItems(owner.sid)
}

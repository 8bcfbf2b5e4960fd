/*
 * Fetches the license items for one subscription key through LSRequestUtils.doWithLsRepo, which
 * hands an LsRepo to a LicenseItemsRequest built around this fetcher.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.LSRequestUtils
import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.Execution

internal class LicenseItemsFetcher(val sid: String) :
    () -> Either<List<Execution<LsRepo, Exception>>, LicenseItemsResponse> {

    override fun invoke() = fetchLicenseItems()

    /**
     * The left side carries the list of Execution<LsRepo, Exception> records from doWithLsRepo;
     * the right side carries the items response.
     */
    private fun fetchLicenseItems(): Either<List<Execution<LsRepo, Exception>>, LicenseItemsResponse> {
        return LSRequestUtils.doWithLsRepo {
            // it is the LsRepo; the fetcher itself is passed so the request reads its sid.
            LicenseItemsRequest(this@LicenseItemsFetcher).invoke(it)
        }
    }
}

/*
 * Requests license items from a given repository for the subscription key held in a
 * SidLicenseInfo, yielding either an exception or the items response.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.repo.LicenseItemsResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.sm.SidLicenseInfo
import com.telsaria.studio.backend.util.functional.Either

internal class LicenseItemsByLicenseInfo(private val licenseInfo: SidLicenseInfo) : (LsRepo) -> Either<Exception, LicenseItemsResponse> {

    override fun invoke(lsRepo: LsRepo) = fetchLicenseItems(lsRepo)

    private fun fetchLicenseItems(lsRepo: LsRepo) = lsRepo.getLicenseItems(licenseInfo.sid)
}

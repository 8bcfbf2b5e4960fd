/*
 * Fetches a light subscription response for a sid and maps it to LightSubscriptionInfo, turning
 * the epoch-millisecond end date into a local date.
 */
package com.telsaria.studio.intellij.account.data.service.impl

import com.telsaria.studio.intellij.account.apiclient.response.LightLicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.telsaria.studio.intellij.account.data.service.StoreDataRepository
import com.telsaria.studio.intellij.account.service.StoreApiService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StoreDataRepositoryImpl @JvmOverloads constructor(private val storeApiService: StoreApiService = StoreApiService.getInstance()) : StoreDataRepository {
    override fun getLicenseSubscriptionInfo(sid: String): LightSubscriptionInfo? {
        // The first argument is null here, while AccountDataRepository passes its credentials
        // service.
        return storeApiService.getLightSubscriptionInfo(null, sid).toLightLicenceSubscriptionInfo()
    }

    companion object {
        /**
         * Fields are copied in the constructor's order, and only endDate is converted. For
         * example, endDate 0 gives 1970-01-01 under a UTC system zone but 1969-12-31 in a zone
         * behind UTC.
         */
        fun LightLicenseSubscriptionInfoResponse.toLightLicenceSubscriptionInfo()
                = LightSubscriptionInfo(
                name,
                addons,
                isStudioIncluded,
                endDate.toLocalDate(),
                isCompany,
                isAutoRenewal)

        // Converts epoch milliseconds to a date in the system time zone
        private fun Long.toLocalDate(): LocalDate
                = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
    }
}

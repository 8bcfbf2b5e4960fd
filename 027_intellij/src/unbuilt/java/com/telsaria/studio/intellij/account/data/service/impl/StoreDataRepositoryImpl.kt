/*
 * Fetches light subscription info for a subscription ID through StoreApiService and maps the
 * response onto LightSubscriptionInfo, turning the end-date timestamp into a calendar date. The
 * mapper and the date helper live in the companion object.
 */
package com.telsaria.studio.intellij.account.data.service.impl

import com.telsaria.studio.intellij.account.apiclient.response.LightLicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.data.entity.LightSubscriptionInfo
import com.telsaria.studio.intellij.account.data.service.StoreDataRepository
import com.telsaria.studio.intellij.account.service.StoreApiService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class StoreDataRepositoryImpl @JvmOverloads constructor(
        private val storeApiService: StoreApiService = StoreApiService.instance
) : StoreDataRepository {
    override fun getLicenseSubscriptionInfo(sid: String): LightSubscriptionInfo? {
        // The first argument is null here, whereas AccountDataRepositoryImpl passes the
        // credentials service to its StoreApiService calls.
        return storeApiService
                .getLightSubscriptionInfo(null, sid)
                .toLightLicenceSubscriptionInfo()
    }

    companion object {

        /**
         * Copies the fields by position, so their order must match LightSubscriptionInfo's
         * constructor; only endDate is converted.
         */
        fun LightLicenseSubscriptionInfoResponse.toLightLicenceSubscriptionInfo(): LightSubscriptionInfo {
            return LightSubscriptionInfo(
                    name,
                    addons,
                    isStudioIncluded,
                    endDate.toLocalDate(),
                    isCompany,
                    isAutoRenewal)
        }

        // Epoch milliseconds to a date in the system time zone
        private fun Long.toLocalDate(): LocalDate {
            // The resulting day depends on the host zone: 0 gives 1970-01-01 under UTC but
            // 1969-12-31 in a zone behind UTC.
            return Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
        }

    }
}

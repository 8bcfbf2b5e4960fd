/*
 * Declares the account-store API calls as factory methods that each return a Request typed by the
 * response class it expects, without sending anything. Callers get the implementation through
 * getInstance, which asks the IntelliJ platform for the registered RequestFactory service.
 */
package com.telsaria.studio.intellij.account.apiclient.request

import com.telsaria.studio.intellij.account.apiclient.response.GetLicenseIdBySidResponse
import com.telsaria.studio.intellij.account.apiclient.response.LicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.apiclient.response.LightLicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.apiclient.response.MarketplaceProfileResponse
import com.telsaria.studio.intellij.account.apiclient.response.NotifySidUsageResponse
import com.telsaria.studio.intellij.account.apiclient.response.OAuthDataResponse
import com.telsaria.studio.intellij.account.apiclient.response.RequestTrialAddonSubscriptionResponse
import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.intellij.openapi.components.service

/**
 * Credential calls take raw strings or DrupalCredentials, while most subscription lookups are
 * keyed by a sid string.
 */
interface RequestFactory {
    fun authByUserPass(username: String, password: String): Request<OAuthDataResponse>
    fun authByDrupalCredentials(drupalCredentials: DrupalCredentials): Request<OAuthDataResponse>
    fun refreshToken(refreshToken: String): Request<OAuthDataResponse>
    fun getMarketplaceProfile(): Request<MarketplaceProfileResponse>
    fun requestTrialAddonSubscription(marketplaceLink: String): Request<RequestTrialAddonSubscriptionResponse>
    fun getLicenseSubscriptionInfo(sid: String): Request<LicenseSubscriptionInfoResponse>
    fun getActiveSubscriptionBySid(sid: String): Request<GetLicenseIdBySidResponse>
    fun notifySidUsage(sid: String): Request<NotifySidUsageResponse>
    fun getLightSubscriptionInfo(sid: String): Request<LightLicenseSubscriptionInfoResponse>

    companion object {
        // Uses the platform's service lookup, so an implementation has to be registered as the
        // RequestFactory service for this to resolve.
        fun getInstance(): RequestFactory =
                service()
    }
}

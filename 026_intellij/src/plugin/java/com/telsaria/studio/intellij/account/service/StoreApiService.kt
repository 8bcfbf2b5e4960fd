/*
 * Declares the application-level client for the store's account API: OAuth token requests, the
 * marketplace profile, trial add-on requests, sid usage reports and license subscription lookups.
 * Authenticated calls take an AccessTokenProvider rather than a raw token string. Callers obtain
 * the registered implementation through getInstance.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.apiclient.response.GetLicenseIdBySidResponse
import com.telsaria.studio.intellij.account.apiclient.response.LightLicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.apiclient.response.MarketplaceProfileResponse
import com.telsaria.studio.intellij.account.apiclient.response.NotifySidUsageResponse
import com.telsaria.studio.intellij.account.apiclient.response.OAuthDataResponse
import com.telsaria.studio.intellij.account.apiclient.response.RequestTrialAddonSubscriptionResponse
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider
import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.data.entity.StoreLicenseSubscriptionInfo
import com.intellij.openapi.application.ApplicationManager

interface StoreApiService {

    /**
     * Client secrets are passed as CharArray rather than String in both token calls.
     */
    fun refreshToken(refreshToken: String, client: String, secret: CharArray): OAuthDataResponse
    fun authByUserPass(username: String, password: String, client: String, secret: CharArray): OAuthDataResponse
    fun authByDrupalCredentials(drupalCredentials: DrupalCredentials): OAuthDataResponse
    fun getMarketplaceProfile(accessTokenProvider: AccessTokenProvider): MarketplaceProfileResponse
    fun getTrialAddonSubscription(
        accessTokenProvider: AccessTokenProvider,
        marketplaceLink: String
    ): RequestTrialAddonSubscriptionResponse

    fun notifySidUsage(accessTokenProvider: AccessTokenProvider, sid: String): NotifySidUsageResponse

    fun getActiveSubscriptionBySid(
        accessTokenProvider: AccessTokenProvider,
        sid: String
    ): GetLicenseIdBySidResponse

    /**
     * The only method whose AccessTokenProvider is nullable, so callers may invoke it with no
     * provider.
     */
    fun getLightSubscriptionInfo(
        accessTokenProvider: AccessTokenProvider?,
        sid: String
    ): LightLicenseSubscriptionInfoResponse

    /**
     * The only method whose declared result is nullable; the others return a non-null response
     * object.
     */
    fun getLicenseSubscription(
        accessTokenProvider: AccessTokenProvider,
        subscriptionId: String
    ): StoreLicenseSubscriptionInfo?

    companion object {

        // Resolves the implementation from the application's service registry on every call;
        // nothing is cached in this companion.
        fun getInstance(): StoreApiService {
            return ApplicationManager.getApplication().getService(StoreApiService::class.java)
        }
    }
}

/*
 * Declares every store API request the plugin can build, each as a Request typed with the response
 * class its JSON is decoded into. Callers get the implementation through instance, build a request
 * and run it with one of the execute extensions. Three methods produce OAuth data, from a username
 * and password, from Drupal credentials, or from a refresh token. The others cover the marketplace
 * profile, a trial add-on request, and lookups or notices keyed by sid.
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
import com.intellij.openapi.components.ServiceManager

interface RequestFactory {
    companion object {
        /**
         * The service is looked up once, when the companion is first used. It must be registered
         * by then, and every later access reuses the same object.
         */
        val instance: RequestFactory = ServiceManager.getService(RequestFactory::class.java)
    }

    /**
     * All three auth builders decode into the same OAuthDataResponse.
     */
    fun authByUserPass(username: String, password: String): Request<OAuthDataResponse>
    fun authByDrupalCredentials(drupalCredentials: DrupalCredentials): Request<OAuthDataResponse>
    fun refreshToken(refreshToken: String): Request<OAuthDataResponse>

    fun getMarketplaceProfile(): Request<MarketplaceProfileResponse>

    fun requestTrialAddonSubscription(marketplaceLink: String): Request<RequestTrialAddonSubscriptionResponse>

    fun getLicenseSubscriptionInfo(sid: String): Request<LicenseSubscriptionInfoResponse>

    fun getActiveSubscriptionBySid(sid: String): Request<GetLicenseIdBySidResponse>

    fun notifySidUsage(sid: String): Request<NotifySidUsageResponse>

    fun getLightSubscriptionInfo(sid: String): Request<LightLicenseSubscriptionInfoResponse>
}

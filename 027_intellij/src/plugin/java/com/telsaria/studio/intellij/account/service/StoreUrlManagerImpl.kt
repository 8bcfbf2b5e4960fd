/*
 * Builds every endpoint address once, at construction, by joining path segments onto two base
 * hosts read from StoreSettingsService. The main host serves the management REST API, store,
 * profile and login pages, and the marketplace host serves the catalogue JSON files. Every value
 * is fixed when the instance is created, so a later change to the settings is not seen by an
 * existing instance. @JvmOverloads also produces a no-argument constructor that falls back to
 * StoreSettingsService.getInstance().
 */
package com.telsaria.studio.intellij.account.service

class StoreUrlManagerImpl @JvmOverloads constructor(storeSettingsService: StoreSettingsService = StoreSettingsService.getInstance())
    : StoreUrlManager {
    override val host: String = storeSettingsService.host
    val marketplaceHost: String = storeSettingsService.getMarketplaceHost()

    /**
     * The roots nest as appRoot, restRoot, restV2Root, servicesRoot. With host H, userInfoUrl
     * becomes H/market/management/rest/v2/services/cubawebsiteback_CustomerService/getInfo.
     */
    private val appRoot: String = "$host/market/management"
    private val restRoot: String = "$appRoot/rest"
    private val restV2Root: String = "$restRoot/v2"
    override val authUrl: String = "$restV2Root/oauth/token"
    private val servicesRoot: String = "$restV2Root/services"
    private val customerServiceRoot: String = "$servicesRoot/cubawebsiteback_CustomerService"
    private val marketplaceServiceRoot: String = "$servicesRoot/cubawebsiteback_StudioMarketplaceService"
    private val licenseServiceRoot : String = "$servicesRoot/cubawebsiteback_LicenseService"
    private val subscriptionServiceRoot : String = "$servicesRoot/cubawebsiteback_SubscriptionService"

    /**
     * This is built from appRoot plus /rest, which is the same as restRoot, so it sits outside the
     * v2 tree.
     */
    override val authByDrupalCredentialsUrl: String = "$appRoot/rest/drupal-auth"
    override val userInfoUrl: String = "$customerServiceRoot/getInfo"
    override val marketplaceProfileUrl: String = "$customerServiceRoot/getCustomerMarketplaceProfile"
    override val requestTrialAddonSubscriptionUrl: String = "$licenseServiceRoot/requestTrialAddon"
    override val notifySidUsageUrl: String = "$customerServiceRoot/notifySidUsage"

    override val licenseSubscriptionInfoUrl: String = "$marketplaceServiceRoot/getLicenceSubscriptionInfo"
    override val getActiveSubscriptionBySidUrl: String = "$subscriptionServiceRoot/sidToActiveSubscription"
    /**
     * This one is rooted at restRoot and not under v2 services, unlike the other subscription
     * addresses.
     */
    override val loadSubscriptionBySid: String = "$restRoot/studio/loadSubscriptionBySid"

    override val purchaseSubscriptionUrl: String = "$host/store/#/store/studio"

    override val marketplaceUrl: String = "$marketplaceHost/marketplace/"
    override val marketplaceViewUrl: String = "$marketplaceHost/Groups11_1.json"
    override val marketplaceAppComponentsListUrl: String = "$marketplaceHost/AppComponents11_1.json"

    override val successLoginPage: String = "$host/studio-success"
    override val errorLoginPage: String = "$host/studio-error-login"

    /**
     * The ? before redirect_uri is escaped as %3F, so it stays inside the destination value. The
     * site then redirects to studio-success?redirect_uri=... after login. redirect_uri is inserted
     * as given, without further encoding.
     */
    override fun getLoginPageUrl(redirect_uri: String, authorization: String): String {
        return "$host/user/login/?destination=studio-success%3Fredirect_uri=$redirect_uri"
    }

    override fun getManageSubscriptionUrl(subscriptionId: String) : String {
        // The id sits after the # as part of a client-side route, so it is not sent to the server
        // as a query parameter.
        return "$host/profile#/profile/subscription-management?id=$subscriptionId"
    }

    override fun getOverviewSubscriptionUrl(subscriptionId: String) : String {
        return "$host/profile#/profile/subscription-overview?id=$subscriptionId"
    }

}

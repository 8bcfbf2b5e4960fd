/*
 * Builds every store endpoint from one host read from StoreSettingsService at construction. The
 * properties chain in declaration order: host, then the management app root, the REST roots and
 * the services root, then one root per backend service. Each endpoint appends a method name to its
 * root. These values are fixed once set, so they do not follow a later change of host in settings.
 * The two list getters recompute on every read and let UrlManager pick a mirror by country code.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.backend.ResourceUrl
import com.telsaria.studio.backend.UrlManager

/**
 * Store url service
 *
 *
 */
class StoreUrlManagerImpl : StoreUrlManager {
    
    /**
     * Looked up when the object is created. The initializers below read storeSettingsService, so
     * these two lines must stay above them.
     */
    private val storeSettingsService = StoreSettingsService.getInstance()
    private val urlManager = UrlManager.getInstance()

    /**
     * Returns host
     */
    override val host = storeSettingsService.host

    /**
     * Management application root url
     */
    private val appRoot = this.host + "/market/management"
    /**
     * With a host h, restRoot is h/market/management/rest and restV2Root adds /v2.
     * authByDrupalCredentialsUrl spells out the same prefix from host directly.
     */
    private val restRoot = "${this.appRoot}/rest"
    private val restV2Root = "${this.appRoot}/rest/v2"
    override val authUrl = "${this.restV2Root}/oauth/token"
    private val servicesRoot = "${this.restV2Root}/services"
    private val customerServiceRoot = "${this.servicesRoot}/cubawebsiteback_CustomerService"
    private val marketplaceServiceRoot = "${this.servicesRoot}/cubawebsiteback_StudioMarketplaceService"
    private val licenseServiceRoot = "${this.servicesRoot}/cubawebsiteback_LicenseService"
    private val subscriptionServiceRoot = "${this.servicesRoot}/cubawebsiteback_SubscriptionService"
    override val authByDrupalCredentialsUrl = "${this.host}/market/management/rest/drupal-auth"
    override val userInfoUrl = "${this.customerServiceRoot}/getInfo"
    override val marketplaceProfileUrl = "${this.customerServiceRoot}/getCustomerMarketplaceProfile"
    override val requestTrialAddonSubscriptionUrl = "${this.licenseServiceRoot}/requestTrialAddon"
    override val notifySidUsageUrl = "${this.customerServiceRoot}/notifySidUsage"
    override val licenseSubscriptionInfoUrl = "${this.marketplaceServiceRoot}/getLicenceSubscriptionInfo"
    override val getActiveSubscriptionBySidUrl = "${this.subscriptionServiceRoot}/sidToActiveSubscription"
    override val loadSubscriptionBySid = "${this.restRoot}/studio/loadSubscriptionBySid"

    /**
     * The id is appended as given as the licenseId query value; for example, id 42 gives
     * licenseServiceRoot/getLicenseSubscription?licenseId=42.
     */
    override fun getGetSubscriptionInfoById(subscriptionId: String): String {
        return this.licenseServiceRoot + "/getLicenseSubscription?licenseId=" + subscriptionId
    }

    /**
     * redirect_uri is placed inside an already percent-encoded destination, so the caller must
     * pass it in the form the login page expects. The destination is the same studio-success path
     * as successLoginPage.
     */
    override fun getLoginPageUrl(redirect_uri: String, authorization: String): String {
        return "${this.host}/user/login/?destination=studio-success%3Fredirect_uri=$redirect_uri"
    }

    /**
     * The id follows the # fragment marker, so it is not part of the HTTP request path or query.
     */
    override fun getManageSubscriptionUrl(subscriptionId: String): String {
        return "${this.host}/profile#/profile/subscription-management?id=$subscriptionId"
    }

    override fun getOverviewSubscriptionUrl(subscriptionId: String): String {
        return "${this.host}/profile#/profile/subscription-overview?id=$subscriptionId"
    }

    override val purchaseSubscriptionUrl = "${this.host}/store/#/store/studio"

    /**
     * Returns Marketplace url
     */
    override val marketplaceUrl: String = "https://www.store.example/platform/marketplace/"

    /**
     * Returns get Marketplace view urls depending on the country code
     */
    override val marketplaceViewUrls: List<ResourceUrl>
        get() {
            // Recomputed on each read, so a changed marketplaceHost is picked up. The
            // settings-based URL and two fixed mirrors go to UrlManager, which chooses among them
            // by country code.
            val nonCustomApiUrl = storeSettingsService.marketplaceHost + "/Groups11_1.json"
            return urlManager.getPreferredDependingOnCountryCode(nonCustomApiUrl,
                    "https://www.store-cn.example/Groups11_1.json",
                    "https://www.store-ru.example/platform/Groups11_1.json")
        }

    /**
     * Returns get urls depending on the country code
     */
    override val marketplaceAppComponentsListUrls: List<ResourceUrl>
        get() {
            // Same selection as marketplaceViewUrls, for the app components list file.
            val nonCustomApiUrl = storeSettingsService.marketplaceHost + "/AppComponents11_1.json"
            return urlManager.getPreferredDependingOnCountryCode(nonCustomApiUrl,
                    "https://www.store-cn.example/AppComponents11_1.json",
                    "https://www.store-ru.example/platform/AppComponents11_1.json")
        }

    /**
     * successLoginPage uses the studio-success path that getLoginPageUrl sets as the login page's
     * destination.
     */
    override val successLoginPage: String = "${this.host}/studio-success"
    override val errorLoginPage: String = "${this.host}/studio-error-login"
}

/*
 * Declares the store, account, subscription and marketplace endpoint addresses that the plugin
 * needs, plus three builders for addresses that take a parameter. Callers get the registered
 * implementation through getInstance, which asks the platform ServiceManager for the service
 * registered under this interface.
 */
package com.telsaria.studio.intellij.account.service

import com.intellij.openapi.components.ServiceManager

interface StoreUrlManager {

    companion object {
        @JvmStatic
        fun getInstance(): StoreUrlManager {
            return ServiceManager.getService(StoreUrlManager::class.java)
        }
    }

    val host: String

    val authByDrupalCredentialsUrl: String

    val userInfoUrl: String

    val marketplaceProfileUrl: String

    val authUrl: String

    val requestTrialAddonSubscriptionUrl: String

    val successLoginPage: String

    val errorLoginPage: String

    val notifySidUsageUrl: String

    val licenseSubscriptionInfoUrl: String

    val getActiveSubscriptionBySidUrl: String

    val loadSubscriptionBySid: String

    fun getLoginPageUrl(redirect_uri: String, authorization: String) : String

    fun getManageSubscriptionUrl(subscriptionId: String) : String

    fun getOverviewSubscriptionUrl(subscriptionId: String) : String

    val purchaseSubscriptionUrl: String

    val marketplaceUrl: String

    val marketplaceViewUrl: String

    val marketplaceAppComponentsListUrl: String
}

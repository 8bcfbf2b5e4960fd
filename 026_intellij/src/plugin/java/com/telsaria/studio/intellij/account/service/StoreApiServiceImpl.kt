/*
 * Each call asks RequestFactory for a request and runs it through the execute overload that
 * matches how the call authenticates. The typed response goes back to the caller unchanged.
 * Nothing is cached, and failures from execute are not caught here, so they reach the caller. The
 * only other member throws on every call.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.apiclient.request.RequestFactory
import com.telsaria.studio.intellij.account.apiclient.request.execute
import com.telsaria.studio.intellij.account.apiclient.response.GetLicenseIdBySidResponse
import com.telsaria.studio.intellij.account.apiclient.response.LightLicenseSubscriptionInfoResponse
import com.telsaria.studio.intellij.account.apiclient.response.MarketplaceProfileResponse
import com.telsaria.studio.intellij.account.apiclient.response.NotifySidUsageResponse
import com.telsaria.studio.intellij.account.apiclient.response.OAuthDataResponse
import com.telsaria.studio.intellij.account.apiclient.response.RequestTrialAddonSubscriptionResponse
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider
import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.data.entity.StoreLicenseSubscriptionInfo

/**
 * The store API calls as RequestFactory builds them, sent through the store executors (Request.execute):
 * token requests with the client's credentials, the account's with its access token, the rest without.
 */
class StoreApiServiceImpl : StoreApiService {

    /**
     * Read from RequestFactory.instance on each access, so every call sees the factory's current
     * instance.
     */
    private val requests: RequestFactory
        get() = RequestFactory.instance

    /**
     * The refresh token goes into the request, while the client id and secret are given only to
     * execute.
     */
    override fun refreshToken(refreshToken: String, client: String, secret: CharArray): OAuthDataResponse =
        requests.refreshToken(refreshToken).execute(client, secret)

    override fun authByUserPass(username: String, password: String, client: String, secret: CharArray): OAuthDataResponse =
        requests.authByUserPass(username, password).execute(client, secret)

    /**
     * Here the Drupal credentials travel inside the request, and execute gets neither client
     * credentials nor an access token.
     */
    override fun authByDrupalCredentials(drupalCredentials: DrupalCredentials): OAuthDataResponse =
        requests.authByDrupalCredentials(drupalCredentials).execute()

    /**
     * The profile is tied to whoever owns the token that accessTokenProvider supplies; the request
     * itself takes no arguments.
     */
    override fun getMarketplaceProfile(accessTokenProvider: AccessTokenProvider): MarketplaceProfileResponse =
        requests.getMarketplaceProfile().execute(accessTokenProvider)

    override fun getTrialAddonSubscription(accessTokenProvider: AccessTokenProvider,
                                           marketplaceLink: String): RequestTrialAddonSubscriptionResponse =
        requests.requestTrialAddonSubscription(marketplaceLink).execute(accessTokenProvider)

    /**
     * The sid is the only payload; the caller decides what to do with the returned status.
     */
    override fun notifySidUsage(accessTokenProvider: AccessTokenProvider, sid: String): NotifySidUsageResponse =
        requests.notifySidUsage(sid).execute(accessTokenProvider)

    override fun getActiveSubscriptionBySid(accessTokenProvider: AccessTokenProvider, sid: String): GetLicenseIdBySidResponse =
        requests.getActiveSubscriptionBySid(sid).execute(accessTokenProvider)

    /**
     * This is the only call whose token provider is nullable, so it also works with no account
     * signed in.
     */
    override fun getLightSubscriptionInfo(accessTokenProvider: AccessTokenProvider?,
                                          sid: String): LightLicenseSubscriptionInfoResponse {
        val request = requests.getLightSubscriptionInfo(sid)
        // A null provider picks the execute overload with no token, and any other provider picks
        // the token one.
        return if (accessTokenProvider == null) request.execute() else request.execute(accessTokenProvider)
    }

    /**
     * No request for a subscription by its id is built (RequestFactory has none), and nothing built asks for it.
     */
    override fun getLicenseSubscription(accessTokenProvider: AccessTokenProvider,
                                        subscriptionId: String): StoreLicenseSubscriptionInfo? =
        throw UnsupportedOperationException("No store request for a subscription by id")
}

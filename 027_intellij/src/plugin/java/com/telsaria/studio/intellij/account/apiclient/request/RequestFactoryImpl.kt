/*
 * Builds descriptions of account-store API requests without sending them. Each method reads its
 * endpoint from the shared StoreUrlManager and encodes arguments in one of three ways: as a form
 * string, as a JSON map, or as query parameters. It pairs the result with the response class the
 * caller will decode into. Some requests also set dontLogBody on the returned object.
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
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import org.apache.http.client.utils.URIBuilder
import java.net.URLEncoder

class RequestFactoryImpl : RequestFactory {

    /**
     * Fetched once when the factory is built, and every method reads its endpoint from it when
     * called.
     */
    private val urlManager: StoreUrlManager = StoreUrlManager.getInstance();

    override fun refreshToken(refreshToken: String): Request<OAuthDataResponse> {
        // toUrlString encodes the pairs in insertion order, so mapOf("grant_type" to
        // "refresh_token", "refresh_token" to "a b") becomes
        // "grant_type=refresh_token&refresh_token=a+b".
        val form = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken
        ).toUrlString()
        return Request.Post.ParamsEncoded(urlManager.authUrl, form, OAuthDataResponse::class.java)
    }

    override fun authByUserPass(username: String, password: String)
        : Request<OAuthDataResponse> {
        val form = mapOf(
            "grant_type" to "password",
            "username" to username,
            "password" to password
        ).toUrlString()
        return Request.Post.ParamsEncoded(urlManager.authUrl, form, OAuthDataResponse::class.java)
    }

    override fun authByDrupalCredentials(drupalCredentials: DrupalCredentials)
        : Request<OAuthDataResponse> {
        // Both credential fields go through URLEncoder in toUrlString, so characters such as & or
        // = in them cannot split the form.
        val form = mapOf(
            "drupal-instance-id" to drupalCredentials.cuba_site_id,
            "drupal-session-id" to drupalCredentials.cuba_user_token
        ).toUrlString()
        return Request.Post.ParamsEncoded(
            urlManager.authByDrupalCredentialsUrl, form, OAuthDataResponse::class.java
        )
    }

    override fun getMarketplaceProfile(): Request<MarketplaceProfileResponse> {
        // Passes "application/json" as the third argument, whereas requestTrialAddonSubscription
        // passes null there.
        return Request.Get.Json(urlManager.marketplaceProfileUrl, MarketplaceProfileResponse::class.java, "application/json")
    }

    override fun requestTrialAddonSubscription(marketplaceLink: String)
        : Request<RequestTrialAddonSubscriptionResponse> {
        // The link becomes a query parameter added by URIBuilder, which encodes it and keeps any
        // query already present in the base URL.
        return Request.Get.Json(
            withParams(urlManager.requestTrialAddonSubscriptionUrl, "marketplaceLink" to marketplaceLink),
            RequestTrialAddonSubscriptionResponse::class.java,
            null
        )
    }

    override fun notifySidUsage(sid: String): Request<NotifySidUsageResponse> {
        // The sid is sent as a one-entry JSON map, while getLightSubscriptionInfo sends it as a
        // form body.
        return Request.Post.Json(
            urlManager.notifySidUsageUrl,
            mapOf("sid" to sid),
            NotifySidUsageResponse::class.java
        )
    }

    override fun getActiveSubscriptionBySid(sid: String): Request.Post<GetLicenseIdBySidResponse> {
        return Request.Post.Json(
            urlManager.getActiveSubscriptionBySidUrl,
            mapOf("sid" to sid),
            GetLicenseIdBySidResponse::class.java
        ).also { it.dontLogBody = true }
    }

    override fun getLicenseSubscriptionInfo(sid: String): Request<LicenseSubscriptionInfoResponse> {
        return Request.Post.Json(
            urlManager.licenseSubscriptionInfoUrl,
            mapOf("sid" to sid),
            LicenseSubscriptionInfoResponse::class.java
        )
    }

    override fun getLightSubscriptionInfo(sid: String): Request<LightLicenseSubscriptionInfoResponse> {
        // The body is built directly as the literal text "sid=" followed by the value, without
        // going through toUrlString.
        return Request.Post.ParamsEncoded(
            urlManager.loadSubscriptionBySid,
            "sid=$sid",
            LightLicenseSubscriptionInfoResponse::class.java
        ).also {
            it.dontLogBody = true
            // Sets the form Content-Type header explicitly in the request's headers map.
            it.headers["Content-Type"] = "application/x-www-form-urlencoded"
        }
    }

    companion object {
        internal fun Map<String, String>.toUrlString(): String {
            // Keys and values are UTF-8 encoded and joined with &. An empty map gives an empty
            // string.
            return map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")
        }

        // Appends the given pairs to the URL as query parameters
        private fun withParams(base: String, params: Map<String, String>) : String {
            return URIBuilder(base).also { builder ->
                params.forEach {
                    // addParameter appends, so a key already in the base URL's query remains there
                    // alongside the new one.
                    builder.addParameter(it.key, it.value)
                }
            }.build().toString()
        }

        private fun withParams(base: String, vararg params: Pair<String, String>) : String {
            // mapOf keeps the last value when the same key appears twice, so ("a" to "1", "a" to
            // "2") adds only a=2.
            return withParams(base, mapOf(*params))
        }
    }
}

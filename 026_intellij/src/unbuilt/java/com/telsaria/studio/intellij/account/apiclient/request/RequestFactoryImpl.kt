/*
 * Builds each concrete Request by pairing a URL from StoreUrlManager with a body and the response
 * class to decode. The authentication calls post form-encoded grant fields, the sid lookups post
 * either a JSON map or a form string, and the profile and trial calls are GETs. Private companion
 * helpers handle form encoding and query-string building.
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
     * Resolved once per factory instance, so every method reads its URLs from the same manager.
     */
    private val urlManager = StoreUrlManager.getInstance()

    override fun refreshToken(refreshToken: String): Request<OAuthDataResponse> {
        // Refresh-token grant, encoded as "grant_type=refresh_token&refresh_token=abc" for a token
        // "abc".
        val data = mapOf("grant_type" to "refresh_token",
                "refresh_token" to refreshToken).toUrlString()
        return Request.Post.ParamsEncoded(urlManager.getAuthUrl(), data, OAuthDataResponse::class.java)
    }

    override fun authByUserPass(username: String, password: String): Request<OAuthDataResponse> {
        // Each key and value is URL-encoded by toUrlString, so a password such as "p&w" is sent as
        // "p%26w" and cannot split into an extra field.
        val data = mapOf("grant_type" to "password",
                "username" to username,
                "password" to password).toUrlString()
        return Request.Post.ParamsEncoded(urlManager.getAuthUrl(), data, OAuthDataResponse::class.java)
    }

    override fun authByDrupalCredentials(drupalCredentials: DrupalCredentials): Request<OAuthDataResponse> {
        // Posts to a separate URL and maps cuba_site_id and cuba_user_token onto the
        // drupal-instance-id and drupal-session-id form fields.
        val data = mapOf("drupal-instance-id" to drupalCredentials.cuba_site_id,
                "drupal-session-id" to drupalCredentials.cuba_user_token).toUrlString()
        return Request.Post.ParamsEncoded(
                urlManager.getAuthByDrupalCredentialsUrl(), data, OAuthDataResponse::class.java)
    }

    override fun getMarketplaceProfile(): Request<MarketplaceProfileResponse> =
            Request.Get.Json(urlManager.getMarketplaceProfileUrl(), MarketplaceProfileResponse::class.java,
                    "application/json")

    override fun requestTrialAddonSubscription(marketplaceLink: String): Request<RequestTrialAddonSubscriptionResponse> =
            Request.Get.Json(
                    urlManager.getRequestTrialAddonSubscriptionUrl().withParams("marketplaceLink" to marketplaceLink),
                    RequestTrialAddonSubscriptionResponse::class.java)


    override fun notifySidUsage(sid: String): Request<NotifySidUsageResponse> {
        val params = mapOf("sid" to sid)
        return Request.Post.Json(urlManager.getNotifySidUsageUrl(),
                params, NotifySidUsageResponse::class.java)
    }

    /**
     * The return type is narrowed to Request.Post, and dontLogBody is set on the built request,
     * which notifySidUsage and getLicenseSubscriptionInfo do not do for the same sid map.
     */
    override fun getActiveSubscriptionBySid(sid: String): Request.Post<GetLicenseIdBySidResponse> {
        val params = mapOf("sid" to sid)
        return Request.Post.Json(urlManager.getActiveSubscriptionBySidUrl,
                params, GetLicenseIdBySidResponse::class.java).apply {
            dontLogBody = true
        }
    }

    override fun getLicenseSubscriptionInfo(sid: String): Request<LicenseSubscriptionInfoResponse> {
        val params = mapOf("sid" to sid)
        return Request.Post.Json(urlManager.getLicenseSubscriptionInfoUrl(),
                params, LicenseSubscriptionInfoResponse::class.java)
    }

    override fun getLightSubscriptionInfo(sid: String): Request<LightLicenseSubscriptionInfoResponse> {
        // Interpolated directly rather than passed through toUrlString, so the sid goes out
        // exactly as given.
        val body = "sid=${sid}"
        return Request.Post.ParamsEncoded(urlManager.loadSubscriptionBySid, body,
                LightLicenseSubscriptionInfoResponse::class.java).apply {
            dontLogBody = true
            // This form post sets its Content-Type header here, which the auth calls built with
            // ParamsEncoded do not.
            headers["Content-Type"] = "application/x-www-form-urlencoded"
        }
    }

    companion object {
        // Form-encodes the map as "key=value" pairs joined by '&'
        private fun Map<String, String>.toUrlString(): String =
                map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
                        .joinToString(separator = "&")

        /**
         * Keeps any query already in the URL and appends each pair after it, so "u?x=1" with y=2
         * becomes "u?x=1&y=2".
         */
        private fun String.withParams(params: Map<String, String>) =
                URIBuilder(this).apply {
                    params.forEach {
                        addParameter(it.key, it.value)
                    }
                }.build().toString()

        /**
         * Collects the pairs into a map first, so a repeated key keeps only its last value.
         */
        private fun String.withParams(vararg params: Pair<String, String>) =
                withParams(mapOf(*params))
    }
}

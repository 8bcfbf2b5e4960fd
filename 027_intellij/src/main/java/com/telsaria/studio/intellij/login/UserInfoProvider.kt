/*
 * Declares read-only queries for a user's email and name, per-addon trial availability, download
 * URL and expiry, and premium subscription and premium repository credentials.
 */
package com.telsaria.studio.intellij.login

interface UserInfoProvider {
    fun isTrialAddonAvailable(addonId: String): Boolean

    fun getTrialAddonDownloadUrl(addonId: String): String?

    fun getTrialAddonExpireTime(addonId: String): Long?

    fun getPremiumSubscriptionKey(): String?

    fun getPremiumSubscriptionExpireTime(): Long?

    fun getEmail(): String

    fun getName(): String

    fun getPremiumRepoUrl(): String?

    fun getPremiumRepoUsername(): String?

    fun getPremiumRepoPassword(): String?
}

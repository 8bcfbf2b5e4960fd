/*
 * Builds request URLs for trial checks, trial activation and subscription lookups by appending
 * query parameters to configured base addresses.
 */
package com.telsaria.studio.backend.ls.api.repo

internal data class LsApi(
    private val checkTrialHost: String,
    private val activateTrialHost: String,
    private val subscriptionInfoHost: String,
    private val subscriptionItemsInfoUrl: String
) {

    /**
     * The lid and sid values are concatenated exactly as given, with no encoding applied.
     */
    fun getCheckTrialUrl(lid: String): String = "$checkTrialHost?lid=$lid"

    fun getActivateTrialUrl(sid: String, lid: String): String =
        "$activateTrialHost?lid=$lid&sid=$sid"

    fun getSubscriptionInfoUrl(sid: String, lid: String): String =
        "$subscriptionInfoHost?lid=$lid&sid=$sid"

    /**
     * Takes sid alone, while the other URLs also carry lid.
     */
    fun getSubscriptionItemsInfoUrl(sid: String): String = "$subscriptionItemsInfoUrl?sid=$sid"

}

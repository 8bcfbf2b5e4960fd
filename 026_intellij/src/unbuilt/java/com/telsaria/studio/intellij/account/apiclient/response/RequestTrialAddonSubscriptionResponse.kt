package com.telsaria.studio.intellij.account.apiclient.response

data class RequestTrialAddonSubscriptionResponse(
    val downloadLink: String,
    val marketplaceLink: String?,
    val success: Boolean?
) : StoreApiResponseEntity() {
    /**
     * Only downloadLink is returned; marketplaceLink and success are dropped.
     */
    fun toDownloadLink() = downloadLink
}

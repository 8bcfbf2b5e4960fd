package com.telsaria.studio.intellij.account.apiclient.response

data class RequestTrialAddonSubscriptionResponse(val downloadLink: String,
                                                 val marketplaceLink: String?,
                                                 val success: Boolean?): StoreApiResponseEntity() {

    /**
     * Returns only downloadLink; marketplaceLink and success are dropped.
     */
    fun toDownloadLink() = downloadLink
}

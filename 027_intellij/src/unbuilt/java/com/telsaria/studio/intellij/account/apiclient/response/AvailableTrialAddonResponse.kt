/*
 * Holds one trial add-on entry as parsed from a Store response.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class AvailableTrialAddonResponse(
    val name: String,
    val daysLeft: Int,
    val downloadLink: String,
    val used: Boolean
) : StoreApiResponseEntity()

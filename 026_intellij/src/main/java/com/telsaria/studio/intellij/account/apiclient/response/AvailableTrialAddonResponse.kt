/*
 * Holds one trial add-on offer as returned by the store API.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class AvailableTrialAddonResponse(
    val name: String,
    val daysLeft: Int,
    val downloadLink: String,
    val used: Boolean
) : StoreApiResponseEntity()

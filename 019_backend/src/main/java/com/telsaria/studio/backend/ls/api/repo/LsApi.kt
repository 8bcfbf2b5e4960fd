/*
 * Builds request URLs by appending lid and sid as query parameters to four configured base
 * addresses.
 */
package com.telsaria.studio.backend.ls.api.repo

data class LsApi(private val checkTrialHost: String,
                 private val activateTrialHost: String,
                 private val subscriptionInfoHost: String,
                 private val subscriptionItemsInfoUrl: String) {

    fun getCheckTrialUrl(lid: String): String {
        return "$checkTrialHost?lid=$lid"
    }


    /**
     * This puts lid first and then sid, so host H gives H?lid=L&sid=S.
     */
    fun getActivateTrialUrl(sid: String, lid: String): String {
        return "$activateTrialHost?lid=$lid&sid=$sid"
    }

    fun getSubscriptionInfoUrl(sid: String, lid: String): String {
        return "$subscriptionInfoHost?lid=$lid&sid=$sid"
    }

    /**
     * Only sid is appended here, and the base is taken as a complete URL.
     */
    fun getSubscriptionItemsInfoUrl(sid: String): String {
        return "$subscriptionItemsInfoUrl?sid=$sid"
    }
}

/*
 * Declares the account operations the plugin uses: login state, browser login, logout, a user-info
 * dialog, and lookups of a marketplace profile, a trial download link and subscription data by
 * sid. getInstance returns the registered service.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.messages.MessageBus

interface AccountService {

    val messageBus: MessageBus

    fun isLoggedIn(): Boolean
    fun logInViaBrowser(project: Project?, callback: LoginCallback? = null)
    fun logOut()
    fun showUserInfoDialog(project: Project?)

    /**
     * Members with this annotation are meant to be called off the UI thread.
     */
    @RequiresBackgroundThread
    fun getMarketplaceProfile(): MarketplaceProfile?

    @RequiresBackgroundThread
    fun getTrialAddonDownloadLink(marketplaceLink: String): String?

    @RequiresBackgroundThread
    fun notifySidUsage(sid: String)

    @RequiresBackgroundThread
    fun getSubscriptionIdBySid(sid: String): String?

    @RequiresBackgroundThread
    fun getSubscriptionInfoBySid(sid: String): BasicSubscriptionInfo?

    companion object {
    
        @JvmStatic
        fun getInstance(): AccountService = service()

        // Shorthand for getInstance().logOut(), which in the shown implementation only removes
        // stored credentials.
        fun logout() {
            getInstance().logOut()
        }
    }
}

/*
 * Declares the application-level contract for browser login, logout, login-state checks and
 * marketplace and subscription lookups by SID. A companion accessor resolves the registered
 * implementation from the service manager.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.data.entity.SubscriptionIdData
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus

/**
 *
 * The universal interface for all your login needs
 *
 */
interface AccountService {

    val messageBus: MessageBus

    fun isLoggedIn(): Boolean

    /**
     * Forwards with a null callback, so the caller gets no success or error notification.
     */
    fun logInViaBrowser(project: Project?) {
        logInViaBrowser(project, null)
    }

    fun logInViaBrowser(project: Project?, callback: LoginCallback?)

    fun logOut()

    fun showUserInfoDialog(project: Project?)

    fun getMarketplaceProfile(): MarketplaceProfile?

    fun getTrialAddonDownloadLink(marketplaceLink: String): String?

    fun notifySidUsage(sid: String)

    fun getSubscriptionIdBySid(sid: String): SubscriptionIdData?

    fun getSubscriptionInfoBySid(sid: String): BasicSubscriptionInfo?

    companion object {
        // Resolved through ServiceManager on every read rather than cached; @JvmStatic gives Java
        // callers a static getInstance().
        @JvmStatic
        val instance: AccountService
            get() = ServiceManager.getService(AccountService::class.java)

        fun logout() {
            instance.logOut()
        }
    }
}

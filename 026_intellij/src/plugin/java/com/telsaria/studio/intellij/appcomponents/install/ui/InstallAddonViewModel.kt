/*
 * Holds the state behind an addon install dialog and sends user actions on to an
 * AddonsInstallationHandler. Trial details come from the account's marketplace profile and are
 * cached in trialAddonInfo. Because of that cache, loadTrialAddonInfo must run before installTrial
 * can succeed, either directly or through signIn or loadUserStoreData. A successful sign-in
 * refreshes the cache and a failed one clears it, in both cases before the caller's optional
 * callback is told.
 */
package com.telsaria.studio.intellij.appcomponents.install.ui

import com.telsaria.studio.backend.util.functional.executeSyncTask
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.account.service.LoginCallback
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.isCuba6PremiumAddon
import com.telsaria.studio.intellij.ui.appcomponents.OperationResult
import com.telsaria.studio.intellij.ui.appcomponents.tryToInstallAddonUsingPremiumRepo
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

class InstallAddonViewModel(
    val project: Project,
    val descriptor: MarketplaceAppComponentDescriptor,
    val addonsInstallationHandler: AddonsInstallationHandler,

    val allowTrialInstallation: Boolean,

    val askVersionToInstall: Boolean
) {

    enum class LicenseType {
        TRIAL, COMMERCIAL
    }

    private val account = AccountService.getInstance()

    var trialAddonInfo: TrialAddonInfo? = null

    /**
     * Computed once, on first access. The descriptor is a val, so the cached answer matches it for
     * the model's whole lifetime.
     */
    val disableTrialInstallation by lazy {
        descriptor.isCuba6PremiumAddon()
    }

    /**
     * Starts as COMMERCIAL, and nothing in this class changes it.
     */
    var licenseType = LicenseType.COMMERCIAL

    val isUserLoggedIn: Boolean
        get() = account.isLoggedIn()

    @RequiresBackgroundThread
    fun loadTrialAddonInfo(): TrialAddonInfo? {
        val service = AccountService.getInstance()

        // The result is null when there is no profile, no trial list, or no entry whose match
        // accepts the descriptor. Each call overwrites the earlier value instead of keeping it.
        trialAddonInfo = service.getMarketplaceProfile()?.availableTrialAddons
            ?.find { it.match(descriptor) }

        return trialAddonInfo
    }

    fun signIn(callback: LoginCallback? = null) {
        account.logInViaBrowser(project, object : LoginCallback {
            override fun onSuccess() {
                loadUserStoreData()

                callback?.onSuccess()
            }

            // The cache is cleared so that a failed login cannot leave trial data from an earlier
            // session usable by installTrial.
            override fun onError(t: Throwable) {
                clearUserStoreData()

                callback?.onError(t)
            }
        })
    }

    fun loadUserStoreData() {
        executeSyncTask("Retrieving User Store Data", project) {
            loadTrialAddonInfo()
        }
    }

    internal fun clearUserStoreData() {
        trialAddonInfo = null
    }

    fun installFromPremiumRepo(sid: String): OperationResult {
        return tryToInstallAddonUsingPremiumRepo(project, sid, descriptor, addonsInstallationHandler, askVersionToInstall)
    }

    fun installTrial(): Boolean {
        // Returns false without calling the handler when nothing has been loaded yet or the last
        // load found no matching trial.
        trialAddonInfo?.let {
            addonsInstallationHandler.addTrialAddon(descriptor, it)

            return true
        }

        return false
    }
}

/*
 * Shows the subscription dialog: a modal task first gathers the data, then a dialog subclass is
 * built from the result and shown. Each of the dialog's three callbacks marks an operation as in
 * progress and then starts a background task with the dialog's own progress indicator, passing the
 * dialog itself to that task. The singletons are looked up on each property read rather than held
 * in fields, and the manager itself is obtained as an IntelliJ service.
 */
package com.telsaria.studio.intellij.ui.license

import com.telsaria.studio.backend.sm.StudioManager
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.ui.se.ui.OperationType
import com.telsaria.studio.intellij.ui.se.ui.SubscriptionInfoDialog
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project

class SubscriptionInfoManager {
    /**
     * Resolved anew on every read, as are the two properties below; nothing is cached in this
     * object.
     */
    internal val studioManager: StudioManager
        get() = StudioManager.getInstance()

    internal val appStudioUtils: AppStudioUtils
        get() = AppStudioUtils.getInstance()

    internal val progressManager: ProgressManager
        get() = ProgressManager.getInstance()

    fun showSubscriptionInfo(project: Project?) {
        // The lambda runs only when the loading task succeeds; on failure the task shows a
        // notification and no dialog appears.
        SubscriptionInfoTask.loadSubscriptionInfo(project) { result ->
            ManagedSubscriptionDialog(project, result.subscriptionInfoBundle, result.trialStudioAllowed,
                    result.availableTrialAddons).show()
        }
    }

    inner class ManagedSubscriptionDialog(private val project: Project?, bundle: SubscriptionInfoBundle?, trialStudioAllowed: Boolean, list: List<TrialAddonInfo>?) :
            SubscriptionInfoDialog(project, bundle, trialStudioAllowed, list) {
        val manager: SubscriptionInfoManager
            get() = this@SubscriptionInfoManager

        override fun onOk() {
            handleOperation(true, OperationType.REMOVE_SUBSCRIPTION)

            // The outer manager's provider is reached through the inner-class qualifier;
            // progressIndicator must be non-null here, or the !! throws before any task starts.
            val progressManager = this@SubscriptionInfoManager.progressManager
            progressManager.runProcessWithProgressAsynchronously(
                    RemoveSubscriptionTask(this, project, "Not Visible"), progressIndicator!!
            )
        }

        override fun onFailure(sid: String) {
            handleOperation(true, OperationType.INPUT_SID)

            val progressManager = this@SubscriptionInfoManager.progressManager
            progressManager.runProcessWithProgressAsynchronously(
                    InputSidTask(this, sid, project, "Not Visible"),
                    progressIndicator!!
            )
        }

        override fun onCancel() {
            handleOperation(true, OperationType.REQUEST_TRIAL_SUBSCRIPTION)

            val progressManager = this@SubscriptionInfoManager.progressManager
            progressManager.runProcessWithProgressAsynchronously(
                    RequestTrialTask(this, project, "Not Visible"), progressIndicator!!
            )
        }
    }

    companion object {
        val LOG: Logger = Logger.getInstance(SubscriptionInfoManager::class.java)

        @JvmStatic
        val instance: SubscriptionInfoManager
            get() = ServiceManager.getService(SubscriptionInfoManager::class.java)
    }
}

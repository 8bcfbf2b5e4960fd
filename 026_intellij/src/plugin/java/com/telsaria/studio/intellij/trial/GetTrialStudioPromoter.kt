/*
 * Shows a trial subscription offer once per project session when a trial becomes available. If the
 * user accepts, it asks the license server to activate the trial off the UI thread and passes the
 * returned content to the studio activation. The outcome is announced on the application message
 * bus as a success flag. The promoted flag is shared with a project-close listener: the event
 * handler sets it and only a closed CUBA project clears it, so later events in the same session
 * are ignored.
 */
package com.telsaria.studio.intellij.trial

import com.telsaria.studio.backend.config.PluginApplicationConfigState
import com.telsaria.studio.backend.events.CubaProjectListener
import com.telsaria.studio.backend.license.ActivationResult
import com.telsaria.studio.backend.license.TrialSubscriptionActivatedListener
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableEvent
import com.telsaria.studio.backend.license.TrialSubscriptionAvailableListener
import com.telsaria.studio.backend.ls.api.LSRequestUtils
import com.telsaria.studio.backend.ls.api.repo.LicenseInfoResponse
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.backend.util.functional.Execution
import com.telsaria.studio.backend.util.functional.executeAsyncTask
import com.telsaria.studio.intellij.ui.subscription.TrialSubscriptionDialog
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

class GetTrialStudioPromoter : TrialSubscriptionAvailableListener, Disposable {
    @Volatile
    private var promoted = false

    init {
        ApplicationManager.getApplication().messageBus
            .connect(this)
            .subscribe(CubaProjectListener.TOPIC, object : CubaProjectListener {
                override fun cubaProjectImported() {
                }

                // Re-arms the offer, so the next opened project can show the dialog again.
                override fun cubaProjectClosed() {
                    promoted = false
                }
            })
    }

    override fun trialSubscriptionAvailable(sub: TrialSubscriptionAvailableEvent) {
        if (!PluginApplicationConfigState.getInstance().suggestTrialSubscription || promoted) {
            return
        }

        // Set before the dialog opens, so a declined or cancelled dialog also suppresses further
        // offers until the project closes.
        promoted = true
        val dialog = TrialSubscriptionDialog(sub.endDate, null, true)
        if (!dialog.showAndGet()) {
            return
        }

        executeAsyncTask<List<Execution<LsRepo, Exception>>, LicenseInfoResponse> {
            operation {
                LSRequestUtils.doWithLsRepo { it.activateStudioTrial(sub.sid, sub.lid) }
            }
            // A failed server request reports false, and a successful response goes on to
            // doTrialActivation.
            onLeft { fireTrialActivationEvent(false) }
            onRight(this@GetTrialStudioPromoter::doTrialActivation)
        }
    }

    private fun doTrialActivation(res: LicenseInfoResponse) {
        // A response without decoded content counts as a failed activation.
        if (res.decoded == null) {
            fireTrialActivationEvent(false)
            return
        }

        val result = AppStudioUtils.getInstance().activate(res.content)
        // Only SUCCESS publishes an event; any other activation result publishes nothing.
        if (result == ActivationResult.SUCCESS) {
            fireTrialActivationEvent(true)
        }
    }

    private fun fireTrialActivationEvent(success: Boolean) {
        ApplicationManager.getApplication().messageBus
            .syncPublisher(TrialSubscriptionActivatedListener.topic)
            .trialSubscriptionActivated(success)
    }

    override fun dispose() {
    }
}

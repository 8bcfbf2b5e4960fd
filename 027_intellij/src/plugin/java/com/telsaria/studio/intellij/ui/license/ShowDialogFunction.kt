/*
 * A function object that opens a new managed subscription dialog for its project. The dialog is
 * filled from the Result's subscription bundle, trial-allowed flag and available trial add-ons.
 */
package com.telsaria.studio.intellij.ui.license

import com.intellij.openapi.project.Project

internal class ShowDialogFunction(private val manager: SubscriptionInfoManager,
                            private val project: Project) : (Result) -> Unit {

    override operator fun invoke(result: Result) {
        manager.ManagedSubscriptionDialog(project, result.subscriptionInfoBundle,
                result.trialStudioAllowed, result.availableTrialAddons).show()
    }

}

package com.telsaria.studio.intellij.ui.license

import com.intellij.openapi.project.Project

/**
 * Callback that opens a new subscription dialog built from each lookup result.
 */
internal class ShowDialogFunction(private val manager: SubscriptionInfoManager,
                            private val project: Project) : (SubscriptionInfoResult) -> Unit {

    override operator fun invoke(result: SubscriptionInfoResult) {
        SubscriptionDialog(manager, project, result.subscriptionInfoBundle,
                result.isTrialStudioAllowed, result.availableTrialAddons).show()
    }

}

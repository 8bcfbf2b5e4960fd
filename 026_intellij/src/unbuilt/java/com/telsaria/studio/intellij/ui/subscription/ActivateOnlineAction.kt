/*
 * Triggers online activation for one subscription key through the utilities from
 * LicenseViewService, returning the resulting activation mode.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.lc.ActivationMode

internal class ActivateOnlineAction(private val sid: String) : () -> ActivationMode {

    override fun invoke(): ActivationMode = activateOnline()

    private fun activateOnline(): ActivationMode = LicenseViewService.getAppStudioUtils().activateOnline(sid)

}

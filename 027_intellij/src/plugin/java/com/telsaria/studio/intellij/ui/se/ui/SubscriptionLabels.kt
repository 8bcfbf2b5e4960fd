/*
 * Maps subscription states and trial add-on info to labels: the idle state gives the shared
 * StudioLabel object, and a message state gives a new add-on label with its name.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.ui.license.IdleState
import com.telsaria.studio.intellij.ui.license.MessageState
import com.telsaria.studio.intellij.ui.license.SubscriptionState
import com.intellij.ui.components.JBLabel

internal fun subscriptionLabel(state: SubscriptionState): JBLabel = when (state) {
    IdleState -> StudioLabel
    is MessageState -> AddOnLabel(state.name)
}

internal fun trialAddonLabel(info: TrialAddonInfo): AddOnLabel {
    val text = info.name.let {
        // A used add-on shows its remaining days in bold, e.g. name Reports with 5 days left gives
        // <html>Reports <b>(5 days remain)</b></html>; an unused one shows the name alone.
        if (info.used) "$it <b>(${info.daysLeft} days remain)</b>" else it
    }
    return AddOnLabel("<html>$text</html>")
}

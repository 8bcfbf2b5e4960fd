/*
 * The "do not ask again" checkbox for the trial subscription window. It writes the inverse of the
 * checkbox into the application-wide suggestTrialSubscription flag, which the events handler reads
 * before offering a trial again.
 */
package com.telsaria.studio.intellij.ui.license;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.intellij.ui.subscription.TrialSubscriptionAvailableWindow;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;

class TrialSubscriptionDoNotAskOption extends DialogWrapper.DoNotAskOption.Adapter {

    TrialSubscriptionDoNotAskOption(TrialSubscriptionAvailableWindow owner) {
        this.owner = owner;
    }

    final TrialSubscriptionAvailableWindow owner;

    @Override
    public void rememberChoice(boolean isSelected, int exitCode) {
        PluginApplicationConfigState.getInstance().suggestTrialSubscription = !isSelected;
    }

    @Override
    public boolean shouldSaveOptionsOnCancel() {
        // Returning true stores the checkbox choice even when the user closes the dialog with
        // Cancel, not only on OK.
        return true;
    }

    @NotNull
    @Override
    public String getDoNotShowMessage() {
        return UtilResourceBundle.message("TSA.doNotAsk");
    }
}

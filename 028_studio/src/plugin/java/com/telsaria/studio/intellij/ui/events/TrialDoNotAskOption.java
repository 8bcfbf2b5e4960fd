/*
 * Backs the don't-ask checkbox of the trial-subscription dialog by writing the inverted checkbox
 * state into the shared application config.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

class TrialDoNotAskOption extends DialogWrapper.DoNotAskOption.Adapter {

    final TrialSubscriptionAvailableWindow owner;

    TrialDoNotAskOption(TrialSubscriptionAvailableWindow owner) {
        this.owner = owner;
    }

    @Override
    public void rememberChoice(boolean isSelected, int exitCode) {
        PluginApplicationConfigState configState = PluginApplicationConfigState.getInstance();
        // A ticked box means stop suggesting the trial, so the flag is stored negated; exitCode
        // plays no part.
        configState.suggestTrialSubscription = !isSelected;
    }

    @Override
    public boolean shouldSaveOptionsOnCancel() {
        // Returning true stores the choice even when the dialog is cancelled, not only on OK.
        return true;
    }

    @Override
    public @NotNull String getDoNotShowMessage() {
        return  message("TSA.doNotAsk");
    }
}

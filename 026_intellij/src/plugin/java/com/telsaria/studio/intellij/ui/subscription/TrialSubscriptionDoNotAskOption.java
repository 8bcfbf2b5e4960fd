/*
 * Supplies the do-not-ask checkbox for the trial dialog and saves its state in the application
 * configuration.
 */
package com.telsaria.studio.intellij.ui.subscription;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

class TrialSubscriptionDoNotAskOption extends DialogWrapper.DoNotAskOption.Adapter {

    final TrialSubscriptionAvailableWindow owner;

    TrialSubscriptionDoNotAskOption(TrialSubscriptionAvailableWindow owner) {
        this.owner = owner;
    }

    @Override
    public void rememberChoice(boolean isSelected, int exitCode) {
        PluginApplicationConfigState configState = PluginApplicationConfigState.getInstance();
        // Inverted: ticking the box sets suggestTrialSubscription to false.
        configState.suggestTrialSubscription = !isSelected;
    }

    @NotNull
    @Override
    public String getDoNotShowMessage() {
        return message("TSA.doNotAsk");
    }

    @Override
    public boolean shouldSaveOptionsOnCancel() {
        // Returning true makes the choice be remembered also when the dialog is cancelled, not
        // only on OK.
        return true;
    }
}

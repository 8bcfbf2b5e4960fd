/*
 * Supplies the do-not-ask checkbox for the trial subscription dialog and writes the user's choice
 * into the plugin's application-wide config state.
 */
package com.telsaria.studio.intellij.ui.subscription;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;

class TrialDoNotAskOption extends DialogWrapper.DoNotAskOption.Adapter {

    final TrialSubscriptionDialog window;

    TrialDoNotAskOption(TrialSubscriptionDialog window) {
        this.window = window;
    }

    @Override
    public void rememberChoice(boolean isSelected, int exitCode) {
        // Ticking the checkbox switches trial suggestions off. The exit code is ignored, so every
        // way of closing the dialog stores the same value.
        PluginApplicationConfigState.getInstance().suggestTrialSubscription = !isSelected;
    }

    @Override
    public boolean shouldSaveOptionsOnCancel() {
        // Returning true saves the checkbox choice when the dialog is cancelled as well, not only
        // when it is confirmed.
        return true;
    }

    @NotNull
    @Override
    public String getDoNotShowMessage() {
        return UtilResourceBundle.message("TSA.doNotAsk");
    }
}

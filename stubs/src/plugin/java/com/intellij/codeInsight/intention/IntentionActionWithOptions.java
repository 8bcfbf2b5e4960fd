// Stand-in for IntelliJ's com.intellij.codeInsight.intention.IntentionActionWithOptions (not in kotlin-compiler): an intention with further actions under it.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface IntentionActionWithOptions extends IntentionAction {
    @NotNull
    List<IntentionAction> getOptions();
}

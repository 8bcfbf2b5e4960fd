// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.QuickFixActionRegistrar (not in kotlin-compiler): where a quick-fix provider registers the intentions it offers for a reference.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.intention.IntentionAction;

public interface QuickFixActionRegistrar {
    void register(IntentionAction action);
}

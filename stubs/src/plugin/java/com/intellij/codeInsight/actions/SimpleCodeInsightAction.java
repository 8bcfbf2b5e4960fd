// Stand-in for IntelliJ's com.intellij.codeInsight.actions.SimpleCodeInsightAction (not in kotlin-compiler): a code-insight action that is its own handler.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleCodeInsightAction extends CodeInsightAction implements CodeInsightActionHandler {
    @NotNull
    @Override
    protected final CodeInsightActionHandler getHandler() {
        return this;
    }
}

// Stand-in for IntelliJ's com.intellij.codeInsight.intention.impl.BaseIntentionAction (not in kotlin-compiler): an intention whose text the code may set.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;

import org.jetbrains.annotations.NotNull;

public abstract class BaseIntentionAction implements IntentionAction {
    private String myText = "";

    @NotNull
    @Override
    public String getText() {
        return myText;
    }

    protected void setText(@NotNull String text) {
        myText = text;
    }

    @Override
    public String toString() {
        return getText();
    }
}

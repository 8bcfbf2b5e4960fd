// Stand-in for IntelliJ's com.intellij.ui.popup.HintUpdateSupply (not in kotlin-compiler): keeps the
// documentation hint of a list in step with its selection; no hint is shown here, so hiding it does
// nothing.
package com.intellij.ui.popup;

import javax.swing.JList;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class HintUpdateSupply {
    protected HintUpdateSupply(@NotNull JList<?> list) {
    }

    protected abstract PsiElement getPsiElementForHint(Object selectedValue);

    public void hideHint() {
    }
}

// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.GutterIconNavigationHandler (not in kotlin-compiler): what runs when a line marker's icon is clicked.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;

public interface GutterIconNavigationHandler<T extends PsiElement> {
    void navigate(MouseEvent e, T elt);
}

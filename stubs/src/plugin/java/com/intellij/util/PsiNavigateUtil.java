// Stand-in for IntelliJ's com.intellij.util.PsiNavigateUtil (IDE platform, not in kotlin-compiler):
// navigate(element), which the callers use to show an element to the user. The element's
// navigation element is asked to navigate when it can; on the core without editors nothing opens.
package com.intellij.util;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class PsiNavigateUtil {

    public static void navigate(@Nullable PsiElement psiElement) {
        if (psiElement == null || !psiElement.isValid()) {
            return;
        }
        PsiElement navigationElement = psiElement.getNavigationElement();
        if (navigationElement instanceof Navigatable && ((Navigatable) navigationElement).canNavigate()) {
            ((Navigatable) navigationElement).navigate(true);
        }
    }
}

package com.telsaria.studio.intellij.safedelete;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.usageView.UsageInfo;

import java.util.Set;

public class SafeDeleteUtils {

    /**
     * Returns true if the usage's element lies within any element of the set. Returns false for an
     * empty set or a usage with no element.
     */
    public static boolean isInside(UsageInfo usageInfo, Set<PsiElement> elements) {
        PsiElement element = usageInfo.getElement();
        if (element == null) {
            return false;
        }
        for (PsiElement parentElement : elements) {
            if (SafeDeleteProcessor.isInside(element, parentElement)) {
                return true;
            }
        }
        return false;
    }
}

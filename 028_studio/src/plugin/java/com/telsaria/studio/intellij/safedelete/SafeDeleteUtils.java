package com.telsaria.studio.intellij.safedelete;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.usageView.UsageInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

    /**
     * Returns true if the element is one of the elements being deleted or lies within one of them.
     */
    public static boolean isDeleteCandidate(PsiElement element, Collection<? extends PsiElement> elementsToDelete) {
        for (PsiElement toDelete : elementsToDelete) {
            if (SafeDeleteProcessor.isInside(element, toDelete)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The navigation element of each element (the source element of a compiled or light one), in order.
     */
    public static List<PsiElement> resolveNavigationalElements(List<PsiElement> elements) {
        return elements.stream().map(PsiElement::getNavigationElement).collect(Collectors.toList());
    }
}

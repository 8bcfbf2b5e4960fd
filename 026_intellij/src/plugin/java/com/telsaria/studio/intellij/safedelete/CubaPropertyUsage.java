package com.telsaria.studio.intellij.safedelete;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import org.jetbrains.annotations.NotNull;

/**
 * A message property (or another properties-file entry) that belongs to an element being safely
 * deleted: it is deleted along with the element.
 */
public class CubaPropertyUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {

    public CubaPropertyUsage(@NotNull IProperty property, PsiElement referencedElement) {
        this(property.getPsiElement(), referencedElement);
    }

    public CubaPropertyUsage(PsiElement property, PsiElement referencedElement) {
        super(property, referencedElement, true);
    }
}

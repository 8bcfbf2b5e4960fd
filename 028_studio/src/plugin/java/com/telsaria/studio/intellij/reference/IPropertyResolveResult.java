/*
 * Wraps one message-file property as a resolve result whose target is that property cast to a PSI
 * element, so message references can report several matches.
 */
package com.telsaria.studio.intellij.reference;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.Nullable;

class IPropertyResolveResult implements ResolveResult {
    public final IProperty property;

    IPropertyResolveResult(IProperty property) {
        this.property = property;
    }

    @Nullable
    @Override
    public PsiElement getElement() {
        return (PsiElement) property;
    }

    @Override
    public boolean isValidResult() {
        return true;
    }
}

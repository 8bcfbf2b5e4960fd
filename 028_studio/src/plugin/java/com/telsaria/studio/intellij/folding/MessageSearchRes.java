/*
 * Carries a resolved message property from doSearch to its callers, together with the dependency
 * set for the fold descriptor. It also holds an optional element and range that replace the
 * literal as the folded area.
 */
package com.telsaria.studio.intellij.folding;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

class MessageSearchRes {
    public final IProperty property;
    /**
     * Objects whose change invalidates the fold: the property plus whatever the search data
     * recorded.
     */
    public final Set<Object> dependencies;
    @Nullable
    public final PsiElement element;
    @Nullable
    public final TextRange textRange;

    MessageSearchRes(IProperty property, Set<Object> dependencies) {
        this.property = property;
        this.dependencies = dependencies;
        this.element = null;
        this.textRange = null;
    }

    MessageSearchRes(IProperty property, Set<Object> dependencies, @Nullable PsiElement element) {
        this.property = property;
        this.dependencies = dependencies;
        this.element = element;
        this.textRange = null;
    }

    MessageSearchRes(IProperty property, Set<Object> dependencies, @Nullable PsiElement element,
                     @Nullable TextRange textRange) {
        this.property = property;
        this.dependencies = dependencies;
        this.element = element;
        this.textRange = textRange;
    }
}

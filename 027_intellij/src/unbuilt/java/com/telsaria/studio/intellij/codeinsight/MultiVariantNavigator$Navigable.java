/*
 * Fake PSI element that wraps an arbitrary item so it can be listed in a PSI chooser. It resolves
 * its navigation element, and through that its parent, by applying the resolver to the item on
 * each call.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class MultiVariantNavigator$Navigable<T> extends FakePsiElement {

    /**
     * Package-private so the renderer can read the item when it builds the label text.
     */
    T target;
    private Function<T, PsiElement> navigationElementResolver;

    MultiVariantNavigator$Navigable(T target, Function<T, PsiElement> navigationElementResolver) {
        this.target = target;
        this.navigationElementResolver = navigationElementResolver;
    }

    @Override
    public PsiElement getParent() {
        // Calls the resolver again on each call, so the resolved element must be non-null.
        return getNavigationElement().getParent();
    }

    @NotNull
    @Override
    public PsiElement getNavigationElement() {
        return navigationElementResolver.apply(target);
    }
}

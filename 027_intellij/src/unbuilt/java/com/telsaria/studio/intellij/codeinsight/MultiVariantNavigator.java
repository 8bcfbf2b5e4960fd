/*
 * Base gutter navigator for choosing among arbitrary items. Subclasses supply the options for an
 * element, the PSI element each option leads to, and its display name. browse wraps every option,
 * labels it with getItemName, and opens the platform chooser at the click with getCaption as the
 * title.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;
import java.util.List;

public abstract class MultiVariantNavigator<T> extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        List<T> options = getOptions(element);

        // Each option is wrapped together with getNavigationElement, so its target is resolved
        // only when the chooser asks for it.
        NavigatablePsiElement[] targetElements = options.stream()
                .map(item -> new MultiVariantNavigator$Navigable<>(item, this::getNavigationElement))
                .toArray(MultiVariantNavigator$Navigable[]::new);

        MultiVariantNavigator$Renderer<T> renderer = new MultiVariantNavigator$Renderer<>(this, this::getItemName);

        PsiElementListNavigator.openTargets(e, targetElements, getCaption(), "", renderer);
    }

    /**
     * An empty caption by default; subclasses override this to title the popup.
     */
    protected String getCaption() {
        return "";
    }

    protected abstract List<T> getOptions(PsiElement element);

    protected abstract PsiElement getNavigationElement(T item);

    protected abstract String getItemName(T item);
}

/*
 * List cell renderer for wrapped items: the label comes from applying textResolver to the wrapped
 * item, with no container text and no extra icon flags.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.ide.util.PsiElementListCellRenderer;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

class MultiVariantNavigator$Renderer<T> extends PsiElementListCellRenderer<MultiVariantNavigator$Navigable<T>> {

    private Function<T, String> textResolver;

    final MultiVariantNavigator navigator;

    MultiVariantNavigator$Renderer(MultiVariantNavigator navigator, Function<T, String> textResolver) {
        this.navigator = navigator;
        this.textResolver = textResolver;
    }

    @Override
    public String getElementText(MultiVariantNavigator$Navigable<T> element) {
        return textResolver.apply(element.target);
    }

    @Nullable
    @Override
    protected String getContainerText(MultiVariantNavigator$Navigable<T> element, String name) {
        // Null container text leaves only the main label in each row.
        return null;
    }

    @Override
    protected int getIconFlags() {
        // Zero requests no extra icon decorations for the rows.
        return 0;
    }
}

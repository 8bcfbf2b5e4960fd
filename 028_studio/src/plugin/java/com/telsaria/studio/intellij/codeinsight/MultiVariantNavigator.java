/*
 * Base navigator for gutter markers that offers a popup list of targets of any item type.
 * Subclasses supply the items for the clicked element, the element each item leads to, and its
 * display text. browse wraps each item in a Navigable fake PSI element and passes these, with a
 * Renderer, to PsiElementListNavigator.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MultiVariantNavigator<T> extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement p) {
        // getOptions is called on every click, so the items are built afresh each time.
        PsiElementListNavigator.openTargets(
                e,
                getOptions(p).stream()
                        .map(o -> new Navigable<T>(o, MultiVariantNavigator.this::getNavigationElement))
                        .toArray(MultiVariantNavigator.Navigable[]::new),
                getCaption(),
                "",
                new Renderer<T>(MultiVariantNavigator.this::getItemName));
    }

    /**
     * Subclasses may override this to title the popup; by default it is empty.
     */
    protected String getCaption() {
        return "";
    }

    protected abstract List<T> getOptions(PsiElement p);

    protected abstract PsiElement getNavigationElement(T o);

    protected abstract String getItemName(T o);

    /**
     * This class acts like a bridge that is plugged in to {@link com.intellij.codeInsight.daemon.impl.PsiElementListNavigator}
     * which in turn will delegate to {@link Renderer} for rendering in popup
     *
     * @param <T> browsing items type
     */
    private class Navigable<T> extends FakePsiElement {
        /**
         * The raw item is kept so that Renderer can pass it to the text resolver.
         */
        T target;
        private Function<T, PsiElement> navigationElementResolver;

        Navigable(T target, Function<T, PsiElement> navigationElementResolver) {
            this.target = target;
            this.navigationElementResolver = navigationElementResolver;
        }

        public PsiElement getParent() {
            // The parent is that of the resolved real target, so the fake element reports the
            // target's place in the tree.
            return getNavigationElement().getParent();
        }

        @NotNull
        public PsiElement getNavigationElement() {
            // The resolver is called again on each request, and getParent uses its result
            // directly, so it must not return null.
            return navigationElementResolver.apply(target);
        }
    }

    private class Renderer<T> extends PsiElementListCellRenderer<Navigable<T>> {
        private Function<T, String> textResolver;

        Renderer(Function<T, String> textResolver) {
            this.textResolver = textResolver;
        }

        @Override
        public String getElementText(Navigable<T> navigable) {
            // The text comes from the subclass's getItemName for the wrapped item.
            return textResolver.apply(navigable.target);
        }

        @Nullable
        @Override
        protected String getContainerText(Navigable<T> element, String name) {
            // No container text, so each row shows only the item name.
            return null;
        }

        @Override
        protected int getIconFlags() {
            // Zero asks for no extra icon flags.
            return 0;
        }
    }

}

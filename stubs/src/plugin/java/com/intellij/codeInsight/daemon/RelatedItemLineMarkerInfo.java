// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo (not in kotlin-compiler): a line marker that also holds the elements it leads to.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class RelatedItemLineMarkerInfo<T extends PsiElement> extends LineMarkerInfo<T> {
    private final Supplier<? extends Collection<? extends PsiElement>> targets;

    public RelatedItemLineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon, int updatePass,
                                     @Nullable Function<? super T, String> tooltipProvider,
                                     @Nullable GutterIconNavigationHandler<T> navHandler,
                                     @NotNull GutterIconRenderer.Alignment alignment,
                                     @NotNull Supplier<? extends Collection<? extends PsiElement>> targets) {
        super(element, range, icon, updatePass, tooltipProvider, navHandler, alignment);
        this.targets = targets;
    }

    /**
     * This stub returns the target PSI elements themselves, with a null supplier result turned
     * into an empty list, unlike IntelliJ, which returns GotoRelatedItem objects.
     */
    @NotNull
    public Collection<? extends PsiElement> createGotoRelatedItems() {
        Collection<? extends PsiElement> items = targets.get();
        return items == null ? List.of() : items;
    }
}

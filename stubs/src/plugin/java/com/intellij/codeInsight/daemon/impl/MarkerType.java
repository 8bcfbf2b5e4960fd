// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.MarkerType (not in kotlin-compiler): a kind of line marker: its name, tooltip and navigation handler.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

public class MarkerType {
    private final String debugName;
    private final Function<? super PsiElement, String> tooltip;
    private final GutterIconNavigationHandler<PsiElement> handler;

    public MarkerType(@NotNull String debugName, @NotNull Function<? super PsiElement, String> tooltip,
                      @NotNull LineMarkerNavigator navigator) {
        this.debugName = debugName;
        this.tooltip = tooltip;
        this.handler = navigator;
    }

    @NotNull
    public GutterIconNavigationHandler<PsiElement> getNavigationHandler() {
        return handler;
    }

    @NotNull
    public Function<? super PsiElement, String> getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        return debugName;
    }
}

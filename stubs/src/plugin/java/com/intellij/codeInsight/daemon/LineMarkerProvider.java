// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.LineMarkerProvider (not in kotlin-compiler): the host hands it the core's PSI elements of a file and shows the markers it returns.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public interface LineMarkerProvider {
    @Nullable
    LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element);

    default void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
    }
}

// Stand-in for IntelliJ's com.intellij.lang.annotation.Annotator (not in kotlin-compiler): annotates elements of the core's PSI that the host hands it.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface Annotator {
    void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}

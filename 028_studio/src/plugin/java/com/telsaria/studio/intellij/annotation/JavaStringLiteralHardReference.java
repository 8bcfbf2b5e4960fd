/*
 * Ties together resolving, the unresolved-reference message and quick fixes for references the
 * literal annotator reports. Implementers that do not override the method below offer no fixes.
 */
package com.telsaria.studio.intellij.annotation;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;

public interface JavaStringLiteralHardReference extends EmptyResolveMessageProvider, LocalQuickFixProvider, PsiReference {

    @NotNull
    @Override
    default LocalQuickFix[] getQuickFixes() {
        // With an empty array the annotator's fix loop registers nothing.
        return LocalQuickFix.EMPTY_ARRAY;
    }
}

/*
 * Limits the Java class rename for screen controllers. It claims a class only when CubaWindows
 * reports it as a screen controller and not as a legacy one. It then passes on the inherited
 * reference search with every ScreenAliasReference removed, so those usages keep their text while
 * the other references are renamed.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.RenameJavaClassProcessor;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class UiControllerRenameProcessor extends RenameJavaClassProcessor {

    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        // The instanceof test runs first, so the cast in the legacy check only ever sees a
        // PsiClass; any other element, and any legacy controller, is not claimed by this
        // processor.
        return element instanceof PsiClass
                && CubaWindows.isScreenController(element)
                && !CubaWindows.isLegacyScreenController((PsiClass) element);
    }

    @Override
    @NotNull
    public Collection<PsiReference> findReferences(@NotNull PsiElement element) {
        // Starts from everything the base Java class processor finds, so the filter below can only
        // drop references, never add them.
        Collection<PsiReference> allRefs = super.findReferences(element);

        List<PsiReference> referencesToProcess = StreamEx.of(allRefs)
                .filter(ref -> {
                    if (ref instanceof ScreenAliasReference) {
                        // screen alias references are left out of the rename
                        return false;
                    }
                    return true;
                }).toList();

        return referencesToProcess;
    }
}

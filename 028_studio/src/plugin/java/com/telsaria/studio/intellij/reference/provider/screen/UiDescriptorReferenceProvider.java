/*
 * Links non-empty string literals in Java-like source files to a screen descriptor.
 * getReferencesByElement treats the first class declared in the literal's file as the screen
 * controller and wraps both in a UiDescriptorReference. That reference resolves lazily by asking
 * the project's WindowDescriptorService for the descriptor that belongs to the controller.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.patterns.StandardPatterns;
import com.intellij.patterns.uast.UExpressionPattern;
import com.intellij.patterns.uast.UastPatterns;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.uast.UExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UiDescriptorReferenceProvider extends PsiReferenceProvider {

    /**
     * The path or value of a UiDescriptor annotation, the literals this provider is registered for.
     */
    public static final UExpressionPattern.Capture<UExpression> uiDescriptorPattern = UastPatterns.injectionHostUExpression()
            .annotationParams("com.telsaria.cuba.gui.screen.UiDescriptor", StandardPatterns.string().oneOf("path", "value"));

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
        // A literal whose value is the empty string produces no reference.
        if (psiElement instanceof PsiLiteralExpression &&
                StringUtils.isNotEmpty(String.valueOf(((PsiLiteralExpression) psiElement).getValue()))) {
            PsiFile file = psiElement.getContainingFile();
            if (file instanceof PsiClassOwner) {
                PsiClass[] classes = ((PsiClassOwner) file).getClasses();
                if (classes.length != 0) {
                    // Only the first declared class is used, so any later top-level classes in the
                    // same file are ignored.
                    PsiClass pc = ((PsiClassOwner) file).getClasses()[0];
                    UiDescriptorReference ref = new UiDescriptorReference(psiElement, pc);
                    return new PsiReference[]{ref};
                }
            }
        }
        // Non-literals, empty literals, files that are not class owners, and files without classes
        // all end here with no reference.
        return PsiReference.EMPTY_ARRAY;
    }

    public static class UiDescriptorReference extends PsiReferenceBase<PsiElement> {

        /**
         * Fixed when the reference is built; resolve uses it on every call.
         */
        private final PsiClass controllerClass;

        public UiDescriptorReference(@NotNull PsiElement element, PsiClass controllerClass) {
            super(element);
            this.controllerClass = controllerClass;
        }

        /**
         * A hard reference, so the IDE reports the literal as unresolved when resolve returns
         * null.
         */
        @Override
        public boolean isSoft() {
            return false;
        }

        @Nullable
        @Override
        public PsiElement resolve() {
            // The lookup runs on each resolve, so the result reflects the service's current state
            // rather than a cached target.
            return WindowDescriptorService.getInstance(getElement().getProject()).findDescriptor(controllerClass);
        }
    }
}

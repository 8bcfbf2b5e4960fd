/*
 * Flags string literals whose injected references fail to resolve. annotate turns a PSI element
 * into a UAST literal and walks its injected references. Each JavaStringLiteralHardReference that
 * resolves to null is passed to annotateInvalidStringReference. That method adds a warning over
 * the reference's text, attaches the reference's quick fixes and paints it with the
 * wrong-reference colours.
 */
package com.telsaria.studio.intellij.annotation;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.ULiteralExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastLiteralUtils;

public class CubaLiteralExpressionsAnnotator implements Annotator {

    @Override
    public void annotate(@NotNull final PsiElement element, @NotNull final AnnotationHolder holder) {
        // Elements with no children return here and never reach the UAST conversion.
        if (element.getChildren().length == 0) return;
        // The conversion can yield null or a non-literal, and the instanceof check below rejects
        // both.
        final UElement uElement = UastContextKt.toUElement(element);
        if (uElement instanceof ULiteralExpression) {
            final Iterable<PsiReference> injectedReferences = UastLiteralUtils.getInjectedReferences((ULiteralExpression) uElement);
            for (PsiReference psiReference : injectedReferences) {
                if (psiReference instanceof JavaStringLiteralHardReference) {
                    JavaStringLiteralHardReference jQueryHardReference = (JavaStringLiteralHardReference) psiReference;
                    // Each unresolved reference gets its own annotation, so a literal holding two
                    // broken references is marked twice.
                    if (jQueryHardReference.resolve() == null) {
                        annotateInvalidStringReference(element, jQueryHardReference, holder);
                    }
                }
            }
        }
    }

    private void annotateInvalidStringReference(PsiElement element, JavaStringLiteralHardReference jQueryHardReference,
                                                AnnotationHolder holder) {
        final InspectionManager inspectionManager = InspectionManager.getInstance(element.getProject());
        // getRangeInElement is relative to the element, so it is shifted by the element's text
        // offset into file coordinates; a reference at 1..5 in a literal at offset 100 is
        // highlighted at 101..105.
        final Annotation annotation =
                holder.createAnnotation(
                        HighlightSeverity.WARNING,
                        jQueryHardReference.getRangeInElement().shiftRight(element.getTextOffset()),
                        jQueryHardReference.getUnresolvedMessagePattern());

        // This descriptor carries no fixes of its own and is only handed to registerFix, repeating
        // the annotation's message.
        final ProblemDescriptor descriptor =
                inspectionManager.createProblemDescriptor(
                        element,
                        jQueryHardReference.getUnresolvedMessagePattern(),
                        true,
                        LocalQuickFix.EMPTY_ARRAY,
                        ProblemHighlightType.ERROR);

        final LocalQuickFix[] quickFixes = jQueryHardReference.getQuickFixes();
        for (LocalQuickFix quickFix : quickFixes) {
            // Each fix is registered over the whole element's range, not just the unresolved
            // reference's range.
            annotation.registerFix(quickFix, element.getTextRange(), null, descriptor);
        }
        annotation.setTextAttributes(CodeInsightColors.WRONG_REFERENCES_ATTRIBUTES);
    }
}

/*
 * Flags string literals whose screen descriptor references do not resolve as errors, and offers a
 * quick fix that creates the missing descriptor. annotate checks each literal's references and
 * passes every unresolved UiDescriptorReference to annotateInvalidDescriptorReference. That method
 * builds the error annotation and a ProblemDescriptor on the same literal. The shared quick fix
 * reads only that descriptor: it takes the literal's string value and its nearest enclosing class
 * and passes both to CreateScreenDescriptorActionHandler.
 */
package com.telsaria.studio.intellij.annotation;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler;
import com.telsaria.studio.intellij.reference.provider.screen.UiDescriptorReferenceProvider;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CubaAnnotator implements Annotator {

    @Override
    public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
        // Only literals are checked, so references on any other kind of element produce no
        // annotation.
        if (element instanceof PsiLiteralExpression) {
            for (PsiReference reference : element.getReferences()) {
                if (reference instanceof UiDescriptorReferenceProvider.UiDescriptorReference) {
                    UiDescriptorReferenceProvider.UiDescriptorReference descriptorReference
                            = (UiDescriptorReferenceProvider.UiDescriptorReference) reference;
                    // Each unresolved descriptor reference gets its own annotation, so a literal
                    // carrying two such references would be marked twice.
                    if (reference.resolve() == null) {
                        annotateInvalidDescriptorReference(element, holder, descriptorReference);
                    }
                }
            }
        }
    }

    private void annotateInvalidDescriptorReference(@NotNull PsiElement element, @NotNull AnnotationHolder holder,
                                                    UiDescriptorReferenceProvider.UiDescriptorReference reference) {
        InspectionManager inspectionManager = InspectionManager.getInstance(element.getProject());
        // The annotation and the problem descriptor use the same bundle key,
        // cuba.inspections.screenControllerDescriptor.cannotFind, split at a different point in
        // each concatenation.
        Annotation annotation = holder.createAnnotation(HighlightSeverity.ERROR,
                element.getTextRange(), CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor" +
                        ".cannotFind"));
        ProblemDescriptor problemDescriptor = inspectionManager
                .createProblemDescriptor(element, CubaResourceBundle.message("cuba.inspections.screenController" +
                        "Descriptor.cannotFind"), true, LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.ERROR);
        // The problem descriptor is anchored on the literal itself, which is what lets applyFix
        // cast descriptor.getPsiElement() back to PsiLiteralExpression.
        annotation.registerFix(SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX, element.getTextRange(), null, problemDescriptor);
        annotation.setTextAttributes(CodeInsightColors.WRONG_REFERENCES_ATTRIBUTES);
    }

    /**
     * A single stateless instance is shared by every annotation, and applyFix takes all of its
     * input from the ProblemDescriptor.
     */
    private static final LocalQuickFix SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX = new LocalQuickFix() {
        @Override
        public String getFamilyName() {
            return "Create screen xml descriptor";
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            PsiLiteralExpression literalExpression = (PsiLiteralExpression) descriptor.getPsiElement();
            Object value = literalExpression.getValue();
            // A literal whose value is not a String leads the fix to do nothing.
            if (value instanceof String) {
                // Without an enclosing class there is nothing to pass to the creation handler, so
                // the fix returns without creating anything.
                PsiClass psiClass = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), PsiClass.class);
                if (psiClass != null) {
                    CreateScreenDescriptorActionHandler.createScreenDescriptor(psiClass, (String) value);
                }
            }
        }
    };

}

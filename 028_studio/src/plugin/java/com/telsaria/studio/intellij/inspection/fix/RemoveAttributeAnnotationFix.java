/*
 * Quick fix that deletes one name-value pair from a Java annotation. Its label includes the
 * attribute name and value given at construction. Those two strings only build the menu text;
 * applyFix acts on whatever element the problem descriptor reports.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameValuePair;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RemoveAttributeAnnotationFix implements LocalQuickFix {

    /**
     * These feed the label only and do not select what gets deleted.
     */
    private final String attrName;
    private final String attrValue;

    public RemoveAttributeAnnotationFix(String attrName, String attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.inspections.removeAnnotationAttribute", attrName, attrValue);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement elementToWorkWith = problemDescriptor.getPsiElement();
        // Any other element, such as the whole annotation, is left untouched.
        if (!(elementToWorkWith instanceof PsiNameValuePair)) {
            return;
        }

        // The Runnable cast picks the runWriteAction overload that takes a Runnable, so the lambda
        // is not read as a Computable.
        ApplicationManager.getApplication()
                .runWriteAction((Runnable) (() -> ((PsiNameValuePair) elementToWorkWith).delete()));
    }
}

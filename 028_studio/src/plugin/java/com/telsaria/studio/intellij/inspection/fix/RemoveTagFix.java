/*
 * Quick fix that deletes the whole XML tag enclosing the reported element; its label describes
 * removing a property tag. applyFix finds the containing tag outside the write action and returns
 * when there is none. Inside the write action it deletes the tag only if it is still valid.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class RemoveTagFix implements LocalQuickFix {

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.removePropertyTag");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement psiElement = descriptor.getPsiElement();
        XmlTag containingTag = XmlHelper.getContainingTag((XmlElement) psiElement);
        // With no enclosing tag there is nothing to remove.
        if (containingTag == null) {
            return;
        }
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                // The tag could have been removed or invalidated between the problem being
                // reported and the fix running.
                if (containingTag.isValid()) {
                    containingTag.delete();
                }
            }
        });
    }
}

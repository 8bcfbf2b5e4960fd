/*
 * Quick fix that moves the tag holding the reported element into the first "column" child of that
 * tag's parent. Without a parent or such a child it does nothing; otherwise it appends a copy
 * inside the column and deletes the original in one write action.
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

public class MoveToColumnFix implements LocalQuickFix {
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.moveToColumn");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement element = problemDescriptor.getPsiElement();
        XmlTag currentTag = XmlHelper.getContainingTag((XmlElement) element);

        if (currentTag == null || currentTag.getParentTag() == null) {
            return;
        }

        XmlTag propagatedTag = currentTag.getParentTag().findFirstSubTag("column");

        if (propagatedTag == null) {
            return;
        }

        // Copy comes before delete, because deleting first would invalidate currentTag before
        // addSubTag could copy it. Passing false appends the copy after the column's existing
        // children.
        ApplicationManager.getApplication().runWriteAction(() -> {
            propagatedTag.addSubTag(currentTag, false);
            currentTag.delete();
        });
    }
}

/*
 * Quick fix that moves the XML tag holding the reported element into the first <column> child of
 * that tag's parent. applyFix finds the containing tag and then looks for the target column among
 * the parent's sub-tags. It does nothing if either the parent or the column is absent. Otherwise
 * it appends the tag to the column and removes it from its old place in one write action.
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
        // The label shown in the quick-fix menu comes from the plugin's resource bundle.
        return CubaResourceBundle.message("cuba.fixes.moveToColumn");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        // The family name equals the display name, so only fixes of this kind are grouped together
        // for batch application.
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement psiElement = problemDescriptor.getPsiElement();
        XmlTag containingTag = XmlHelper.getContainingTag((XmlElement) psiElement);
        // A tag with no parent has no sibling that could serve as the column.
        if (containingTag == null || containingTag.getParentTag() == null) {
            return;
        }
        XmlTag column = containingTag.getParentTag().findFirstSubTag("column");
        if (column == null) {
            return;
        }
        // PSI edits must run inside a write action. The tag is appended at the end of the column
        // (false means not first) before the original is deleted, so it is still attached when it
        // is added.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                column.addSubTag(containingTag, false);
                containingTag.delete();
            }
        });
    }
}

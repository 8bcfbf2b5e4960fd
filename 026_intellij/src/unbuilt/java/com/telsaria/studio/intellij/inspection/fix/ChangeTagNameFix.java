/*
 * Quick fix that renames the flagged XML tag to a name fixed at construction. applyFix takes the
 * problem element as an XmlTag and renames it inside a write action. The display and family names
 * come from the resource bundle and do not include the new name.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class ChangeTagNameFix implements LocalQuickFix {

    private String newTagName;

    public ChangeTagNameFix(String newTagName) {
        this.newTagName = newTagName;
    }

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.changeTagName");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        // The problem element is expected to be a tag.
        XmlTag tag = (XmlTag) problemDescriptor.getPsiElement();

        // A null element ends the fix without any change.
        if (tag == null) return;

        // Renaming changes the PSI, so it has to happen in a write action.
        ApplicationManager.getApplication().runWriteAction(() -> {
            tag.setName(newTagName);
        });
    }
}

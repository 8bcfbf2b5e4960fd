/*
 * Quick fix that renames the XML tag flagged by an inspection to a tag name given to the
 * constructor, and does the rename inside a write action. The display name and the family name
 * come from the same bundle key, so every instance groups under one fix.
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
    /**
     * Tag name written onto the flagged tag. It is set once by the constructor.
     */
    String newTagName;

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
        // The descriptor's element is cast straight to a tag, so this fix belongs on problems
        // registered against tags. The element is null once it has gone from the tree, and the fix
        // then does nothing.
        XmlTag tag = (XmlTag) problemDescriptor.getPsiElement();
        if (tag == null) return;
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                tag.setName(newTagName);
            }
        });
    }
}

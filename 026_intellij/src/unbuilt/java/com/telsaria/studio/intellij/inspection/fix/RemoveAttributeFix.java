/*
 * Quick fix that deletes the XML attribute a problem was reported on, with its title chosen by the
 * Mode given at construction.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;

import org.jetbrains.annotations.NotNull;

public class RemoveAttributeFix implements LocalQuickFix {
    private Mode mode;

    public RemoveAttributeFix(Mode mode) {
        this.mode = mode;
    }

    @NotNull
    @Override
    public String getName() {
        // Only CONFLICT picks the conflict text; UNNECESSARY, and a null mode, get the unnecessary
        // text.
        return mode == Mode.CONFLICT ?
                CubaResourceBundle.message("cuba.inspections.conflictingSizes.removeAttributeConflict") :
                CubaResourceBundle.message("cuba.inspections.conflictingSizes.removeAttributeUnnecessary");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        // The reported element must be an XmlAttribute, or this cast throws ClassCastException.
        XmlAttribute attribute = (XmlAttribute) problemDescriptor.getPsiElement();
        ApplicationManager.getApplication().runWriteAction(() -> {
            // Checked inside the write action because the attribute may have been deleted or its
            // file changed since the problem was reported.
            if (attribute.isValid()) {
                attribute.delete();
            }
        });
    }

    public enum Mode {
        CONFLICT,
        UNNECESSARY
    }
}

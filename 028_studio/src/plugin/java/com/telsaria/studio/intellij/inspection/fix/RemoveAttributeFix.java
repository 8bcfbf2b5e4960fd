/*
 * Quick fix that deletes the XML attribute a problem points at. A mode set at construction chooses
 * one of two labels: one for an attribute that conflicts with another and one for an attribute
 * that is not needed. Both modes delete the attribute the same way; only the menu text differs.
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

    /**
     * Chooses the menu label and nothing else.
     */
    public enum Mode {
        CONFLICT,
        UNNECESSARY
    }

    private Mode mode;

    public RemoveAttributeFix(Mode mode) {
        this.mode = mode;
    }

    @NotNull
    @Override
    public String getName() {
        // Any mode other than CONFLICT, including null, gets the unnecessary-attribute label.
        if (mode == Mode.CONFLICT)
            return CubaResourceBundle.message("cuba.inspections.conflictingSizes.removeAttributeConflict");
        else
            return CubaResourceBundle.message("cuba.inspections.conflictingSizes.removeAttributeUnnecessary");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor problemDescriptor) {
        final XmlAttribute attr = (XmlAttribute) problemDescriptor.getPsiElement();
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                // The attribute may have been removed, or its file changed, after the problem was
                // reported. Deleting only while it is valid avoids acting on a stale element.
                if (attr.isValid()) {
                    attr.delete();
                }
            }
        });
    }
}

/*
 * Quick fix that deletes the whole tag enclosing the reported element, found through
 * XmlHelper.getContainingTag, inside a write action.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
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
        // The cast requires the reported element to be an XmlElement; other PSI types throw
        // ClassCastException.
        XmlElement element = (XmlElement) descriptor.getPsiElement();
        XmlTag propertyTag = XmlHelper.getContainingTag(element);
        // With no enclosing tag there is nothing to delete, so the fix ends without touching the
        // document.
        if (propertyTag == null) {
            return;
        }
        ApplicationManager.getApplication().runWriteAction(() -> {
            // Guards against the tag having been removed between the check above and the write
            // action running.
            if (propertyTag.isValid()) {
                propertyTag.delete();
            }
        });
    }
}

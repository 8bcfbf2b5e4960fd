/*
 * Quick fix that sets a given attribute's value to updatedXsd in a write action; xsdVersion is
 * used only in the displayed name.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;

import org.jetbrains.annotations.NotNull;

public class UpdateXsdFix implements LocalQuickFix {
    /**
     * The attribute is captured when the fix is built, not read from the descriptor, so applyFix
     * edits this exact element.
     */
    private final XmlAttribute attribute;
    private final String xsdVersion;
    private final String updatedXsd;

    public UpdateXsdFix(XmlAttribute attribute, String xsdVersion, String updatedXsd) {
        this.attribute = attribute;
        this.xsdVersion = xsdVersion;
        this.updatedXsd = updatedXsd;
    }

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.quickFix.updateXsd", xsdVersion);
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        // The captured attribute may have been removed or its file reparsed before the fix runs,
        // so an invalid element is skipped.
        if (!attribute.isValid()) return;
        ApplicationManager.getApplication().runWriteAction(() -> attribute.setValue(updatedXsd));
    }
}

/*
 * Quick fix that sets one specific XML attribute, captured when the fix is built, to an updated
 * schema value. Its displayed name includes the given version string. applyFix ignores the
 * descriptor it is passed. It does nothing if the stored attribute is no longer valid, for example
 * after the file was edited or reparsed since the inspection ran.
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

    final XmlAttribute attribute;
    private final String xsdVersion;
    final String updatedXsd;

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
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
        if (!attribute.isValid())
            return;
        // PSI modification requires a write action, so the value is replaced inside one.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            public void run() {
                attribute.setValue(updatedXsd);
            }
        });
    }
}

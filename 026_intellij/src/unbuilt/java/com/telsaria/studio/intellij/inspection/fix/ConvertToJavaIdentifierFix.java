/*
 * Quick fix that rewrites the value of a flagged XML attribute into a Java identifier. applyFix
 * does nothing unless the problem element is an XmlAttribute with a non-blank value. The new value
 * is computed by NamingUtil with the project's PsiNameHelper and then written back inside a write
 * action.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.xml.XmlAttribute;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ConvertToJavaIdentifierFix implements LocalQuickFix {

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.convertToJavaIdentifier");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        // Tags or other elements are ignored rather than cast.
        if (!(problemDescriptor.getPsiElement() instanceof XmlAttribute))
            return;

        XmlAttribute attribute = (XmlAttribute) problemDescriptor.getPsiElement();

        // Blank values are left unchanged, since there is nothing to convert.
        if (StringUtils.isBlank(attribute.getValue()))
            return;

        // The conversion is done before the write action, so only the assignment runs inside it.
        String newValue = NamingUtil.convertToJavaIdentifier(attribute.getValue(),
                PsiNameHelper.getInstance(attribute.getProject()));

        // Setting the attribute value edits the PSI, so it requires the write action.
        ApplicationManager.getApplication().runWriteAction(() -> {
            attribute.setValue(newValue);
        });
    }
}

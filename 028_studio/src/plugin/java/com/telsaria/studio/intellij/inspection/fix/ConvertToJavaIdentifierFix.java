/*
 * Quick fix that rewrites a flagged XML attribute value into a Java identifier. It skips elements
 * that are not attributes and blank values, computes the replacement with NamingUtil and the
 * project's PsiNameHelper, then stores the result inside a write action.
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

import org.apache.commons.lang.StringUtils;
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
        // A descriptor pointing at anything other than an attribute is skipped, and so is a null
        // element, because instanceof is false for null.
        if (!(problemDescriptor.getPsiElement() instanceof XmlAttribute)){
            return;
        }

        XmlAttribute attribute = (XmlAttribute) problemDescriptor.getPsiElement();
        if (StringUtils.isBlank(attribute.getValue())) return;

        // The conversion runs before the write action starts, so the write lock is held just for
        // the setValue call.
        String correctId = NamingUtil.convertToJavaIdentifier(attribute.getValue(),
                PsiNameHelper.getInstance(attribute.getProject()));

        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                attribute.setValue(correctId);
            }
        });
    }
}

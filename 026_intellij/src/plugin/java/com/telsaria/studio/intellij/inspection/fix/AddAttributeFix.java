/*
 * Quick fix that adds an attribute with a fixed name and value to the XML tag an inspection
 * flagged, or to the tag that owns a flagged attribute. The constructor sets name and value, and
 * setInsertAfterAttrName optionally names an existing attribute to place the new one after; it
 * must be called before applyFix to have any effect. applyFix finds the target tag, then edits the
 * PSI inside a write action.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddAttributeFix implements LocalQuickFix {

    private String name;
    private String value;
    /**
     * Optional anchor attribute name, read only when applyFix runs.
     */
    private String insertAfterAttrName;

    public AddAttributeFix(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setInsertAfterAttrName(String insertAfterAttrName) {
        this.insertAfterAttrName = insertAfterAttrName;
    }

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.addAttrubute", name);
    }

    @NotNull
    @Override
    public String getFamilyName() {
        // The family name equals the display name, which includes the attribute name.
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement psiElement = problemDescriptor.getPsiElement();

        // The flagged element may be the tag itself or one of its attributes; for an attribute,
        // its parent tag is used.
        XmlTag tag = null;
        if (psiElement instanceof XmlTag)
            tag = (XmlTag) psiElement;
        else if (psiElement instanceof XmlAttribute)
            tag = ((XmlAttribute) psiElement).getParent();

        // Any other element type leaves tag null, and the fix makes no change.
        if (tag == null) {
            return;
        }

        // An effectively final copy is needed so the lambda can capture the tag.
        XmlTag finalTag = tag;
        // PSI changes must run inside a write action.
        ApplicationManager.getApplication().runWriteAction(() -> {
            // defaultString turns a null anchor name or value into an empty string. When the
            // anchor is found, a new attribute built by XmlElementFactory is inserted directly
            // after it with addAfter.
            XmlAttribute insertAfterAttr = finalTag.getAttribute(StringUtils.defaultString(insertAfterAttrName));
            // without an anchor attribute the new one is simply set on the tag
            if (insertAfterAttr == null)
                finalTag.setAttribute(name, StringUtils.defaultString(value));
            else
                finalTag.addAfter(XmlElementFactory
                        .getInstance(project)
                        .createAttribute(name, StringUtils.defaultString(value), finalTag), insertAfterAttr);
        });
    }
}

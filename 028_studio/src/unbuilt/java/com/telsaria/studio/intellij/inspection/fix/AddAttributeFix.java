/*
 * Quick fix that adds an XML attribute with a given name and value to the tag behind a problem.
 * The attribute goes either where the tag places it by default or right after a named existing
 * attribute. The tag is the problem element itself or the parent of an attribute element; other
 * elements make the fix do nothing. The edit runs in a write action.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddAttributeFix implements LocalQuickFix {

    String name;
    String value;
    /**
     * Optional anchor; it stays null unless the setter is called.
     */
    String insertAfterAttrName;

    public AddAttributeFix(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Must be called before applyFix runs for the anchor to take effect.
     */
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
        return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement psiElement = descriptor.getPsiElement();

        XmlTag tag = null;
        if (psiElement instanceof XmlTag)
            tag = (XmlTag)psiElement;
        else if (psiElement instanceof XmlAttribute) {
            tag = ((XmlAttribute)psiElement).getParent();
        }

        if (tag == null)
            return;

        final XmlTag finalTag = tag;
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                // defaultString keeps the lookup from receiving a null name.
                XmlAttribute attr = finalTag.getAttribute(StringUtils.defaultString(insertAfterAttrName));
                if (attr == null) {
                    // Without an anchor, the tag's own setAttribute decides where the attribute
                    // goes; a null value is stored as empty text.
                    finalTag.setAttribute(name, StringUtils.defaultString(value));
                } else {
                    XmlAttribute newAttr = XmlElementFactory.getInstance(project).
                            createAttribute(name, StringUtils.defaultString(value), finalTag);
                    // With anchor "id", the tag reads id="..." followed by the new attribute.
                    finalTag.addAfter(newAttr, attr);
                }
            }
        });

    }
}

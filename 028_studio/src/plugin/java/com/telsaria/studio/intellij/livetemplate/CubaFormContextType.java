/*
 * Tells the IntelliJ live-template engine whether the caret sits in text inside a form, or inside
 * a column of a form, in a UI controller descriptor XML file. isInContext rejects other files and
 * positions. isInFormWithDc then walks up the tags and requires a dataContainer attribute on the
 * form, or on either the column or its form.
 */
package com.telsaria.studio.intellij.livetemplate;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.NotNull;

public class CubaFormContextType extends TemplateContextType {

    /**
     * Registers the context under the id CUBA_FORM with the display name shown in template
     * settings.
     */
    protected CubaFormContextType() {
        super("CUBA_FORM", "Cuba form");
    }

    @Override
    public boolean isInContext(@NotNull final PsiFile file, int offset) {
        if (file instanceof XmlFile) {
            final PsiElement element = file.findElementAt(offset);
            if (element == null) {
                return false;
            }

            final boolean isUiDescriptor = CubaWindows.isUiControllerDescriptor((XmlFile) file);
            if (!isUiDescriptor) {
                return false;
            }
            // Only text nodes count, so a caret inside a tag name or attribute is out of context.
            if (element.getParent() instanceof XmlText) {
                return isInFormWithDc((XmlText) element.getParent());
            }
            return false;
        }
        return false;
    }

    private boolean isInFormWithDc(XmlText text) {
        final XmlTag parentTag = PsiTreeUtil.getParentOfType(text, XmlTag.class);
        if (parentTag == null) {
            return false;
        }
        // For a column, the column must sit directly in a form. Either tag may carry
        // dataContainer, e.g. form[dataContainer=a]/column/text and
        // form/column[dataContainer=a]/text both give true. A column outside a form gives false.
        if ("column".equals(parentTag.getLocalName())) {
            final XmlTag outerTag = parentTag.getParentTag();
            if (outerTag == null) {
                return false;
            }
            if ("form".equals(outerTag.getLocalName())) {
                return parentTag.getAttributeValue("dataContainer") != null || outerTag.getAttributeValue("dataContainer") != null;
            } else {
                return false;
            }
        } else if ("form".equals(parentTag.getLocalName())) {
            return parentTag.getAttributeValue("dataContainer") != null;
        } else {
            return false;
        }
    }
}

/*
 * Creates a DescriptorTagReference for an attribute value on a tag named window, so the value can
 * resolve to a component id in the same descriptor file. Values containing a dot, attributes on
 * other tags, and values with no containing XML file yield an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.NotNull;

public class DescriptorTagReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The cast assumes the provider only receives attribute values.
        XmlAttributeValue value = (XmlAttributeValue)element;
        String valueText = value.getValue();
        // For example, "table.create" contains a dot and gets no reference, while "okBtn"
        // continues to the checks below.
        if (valueText != null && valueText.contains(".")) {
            // dotted values are not resolved to components
            return PsiReference.EMPTY_ARRAY;
        }
        final XmlTag xmlTag = XmlHelper.getContainingTag(value);
        if (xmlTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Only tags named window qualify; the same attribute on any other element produces
        // nothing.
        if(!"window".equals(xmlTag.getName())) {
            return PsiReference.EMPTY_ARRAY;
        }

        final XmlFile containingFile = XmlUtil.getContainingFile(value);
        if (containingFile == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The reference receives the raw value text, which may be null or empty;
        // DescriptorTagReference then treats it as soft and unresolved.
        return new PsiReference[] {
                new DescriptorTagReference(containingFile, valueText, value)
        };
    }
}

/*
 * Turns a message string in an XML attribute value into a MessageXmlReference. The value is first
 * tested by MessageUtils, then parsed against its containing XML file into search data. A
 * reference is returned only when that data names both a place to search from and a non-empty key;
 * every other path returns an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.reference.MessageXmlReference;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MessageXmlReferenceProvider extends SPsiReferenceProvider {
    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue xmlAttribute = (XmlAttributeValue) element;
        String attributeValue = xmlAttribute.getValue();
        // Values that are not message strings are dropped before any parsing work is done.
        if (!MessageUtils.isMessageString(attributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiFile containingFile = element.getContainingFile();
        // Parsing needs an XmlFile, so attribute values in other kinds of file are skipped.
        if (!(containingFile instanceof XmlFile)) {
            return PsiReference.EMPTY_ARRAY;
        }
        MessageSearchData searchData =
                new MessageUtils(element.getProject(), true)
                        .parseDescriptorMessage(attributeValue, (XmlFile) containingFile);

        // With a null search origin or a blank key the message cannot be located, so no reference
        // is offered.
        if (searchData.searchFrom != null && StringUtils.isNotEmpty(searchData.key)) {
            return new PsiReference[]{new MessageXmlReference(searchData, xmlAttribute)};
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

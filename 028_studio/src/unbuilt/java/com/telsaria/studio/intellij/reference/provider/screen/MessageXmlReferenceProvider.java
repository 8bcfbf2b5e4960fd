/*
 * Turns an XML attribute value that looks like a message string into a reference to a localized
 * message. MessageUtils decides whether the value is a message string and parses it against the
 * containing XML file. That parse yields the place to search and the message key. A reference is
 * produced only when both are present; in every other case the result is an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.reference.MessageXmlReference;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MessageXmlReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // Unlike the list component provider, this one checks the element type and silently
        // ignores anything else.
        if (!(element instanceof XmlAttributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }
        XmlAttributeValue attr = (XmlAttributeValue)element;

        String attrValue = attr.getValue();

        if ((attrValue != null) && MessageUtils.isMessageString(attrValue)) {
            PsiFile targetFile = element.getContainingFile();
            // Parsing needs the descriptor as an XmlFile, so values in other file types are
            // skipped.
            if (!(targetFile instanceof XmlFile)) {
                return PsiReference.EMPTY_ARRAY;
            }
            XmlFile targetXmlFile = (XmlFile)targetFile;
            MessageSearchData data = new MessageUtils(element.getProject(), true).parseDescriptorMessage(attrValue, targetXmlFile);
            // A message with no location to search from or an empty key cannot resolve, so no
            // reference is created rather than an always-unresolved one.
            if (data.searchFrom != null && StringUtils.isNotEmpty(data.key)) {
                return new PsiReference[] {
                        new MessageXmlReference(data, attr) };
            } else {
                return PsiReference.EMPTY_ARRAY;
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }


}

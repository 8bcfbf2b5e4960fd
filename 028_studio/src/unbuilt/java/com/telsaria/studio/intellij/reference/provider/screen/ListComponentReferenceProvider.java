/*
 * Adds a reference on an attribute value to a list component id. It does so only when the
 * containing tag is a filter, bulkEditor or relatedEntities tag. The actual lookup is left to a
 * ListComponentProvider built over the containing XML file.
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

public class ListComponentReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // The cast is unchecked, so this provider must only be registered for XML attribute
        // values.
        XmlAttributeValue attr = (XmlAttributeValue)element;

        String listComponentId = attr.getValue();

        XmlTag containingTag = XmlHelper.getContainingTag(attr);
        if (containingTag == null)
            return PsiReference.EMPTY_ARRAY;

        String tagName = containingTag.getName();
        // Any tag other than these three gets no reference, so ids elsewhere are left unchecked.
        if (!"filter".equals(tagName) && !"bulkEditor".equals(tagName) && !"relatedEntities".equals(tagName))
            return PsiReference.EMPTY_ARRAY;

        XmlFile containingFile = XmlUtil.getContainingFile(attr);
        if (containingFile == null)
            return PsiReference.EMPTY_ARRAY;

        // The whole file is passed along, so the provider resolves the id against the file's own
        // layout section.
        return new PsiReference[]{new ListComponentProvider(containingFile, listComponentId, attr)};
    }
}

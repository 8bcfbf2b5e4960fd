/*
 * Supplies a reference for an attribute value when its containing tag is filter, bulkEditor or
 * relatedEntities, pointing at a component id in the same XML file. The returned
 * ListComponentProvider does the lookup and the completion. A missing tag, a missing file or any
 * other tag name yields no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.NotNull;

public class ListComponentReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // The element is cast without a check, so this provider expects to be registered for
        // attribute values only.
        XmlAttributeValue attributeValue = (XmlAttributeValue)element;
        String refId = attributeValue.getValue();

        XmlTag tag = XmlHelper.getContainingTag(attributeValue);
        if (tag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        String tagName = tag.getName();
        if (!("filter".equals(tagName) || "bulkEditor".equals(tagName)
                        || "relatedEntities".equals(tagName))) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlFile descriptor = XmlUtil.getContainingFile(attributeValue);
        if (descriptor == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        return new PsiReference[]{ new ListComponentProvider(descriptor, refId, attributeValue) };
    }
}

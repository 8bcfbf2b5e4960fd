/*
 * Creates a single NestedDataObjectPropertyReference for an attribute value when its containing
 * tag passes the datasource or data container check. Any other tag, or a missing tag, gets no
 * references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Provider to provide reference from nested properties of DataObjects in
 *  datasource and data container tags.
 */
public class NestedDataObjectsPropertyReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The cast assumes the provider is registered only for attribute values.
        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        XmlTag containingTag = XmlHelper.getContainingTag(xmlAttributeValue);

        // The value is read before the tag checks and passed on even if empty; the reference then
        // stays soft and never resolves.
        String propertyName = xmlAttributeValue.getValue();

        if (containingTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        if (!CubaWindows.isDatasourceTag(containingTag) && !CubaWindows.isDataContainerTag(containingTag)) {
            return PsiReference.EMPTY_ARRAY;
        }
        // The containing tag becomes the reference's dsTag, so the entity lookup uses that tag's
        // parent.
        return new PsiReference[]{new NestedDataObjectPropertyReference(containingTag, propertyName, xmlAttributeValue)};
    }
}

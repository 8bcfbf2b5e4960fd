/*
 * Creates a NestedDataObjectPropertyReference for an attribute value whose containing tag is a
 * datasource or data-container tag, passing along the tag and the raw value. Any other tag, or no
 * tag at all, yields no reference. Checking the parent tag and finding the entity are left to the
 * reference itself.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class NestedDataObjectsPropertyReferenceProvider extends SPsiReferenceProvider {
    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Cast without a check, so the element is expected to be an attribute value.
        XmlAttributeValue attributeValue = (XmlAttributeValue)element;
        XmlTag tag = XmlHelper.getContainingTag(attributeValue);

        String propertyName = attributeValue.getValue();
        if (tag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        if (!(CubaWindows.isDatasourceTag(tag) || CubaWindows.isDataContainerTag(tag))) {
            return PsiReference.EMPTY_ARRAY;
        }

        return new PsiReference[]{ new NestedDataObjectPropertyReference(tag, propertyName, attributeValue) };
    }
}

/*
 * Wraps the whole metaClass attribute text in one EntityReference, with no checks on the element
 * or its value.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.reference.provider.EntityReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Reference provider for metaClass attribute of data components
 */
public class ComponentMetaClassReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The cast assumes the provider is registered only for attribute values; any other element
        // type throws ClassCastException.
        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        // An empty value is passed on to EntityReference as it is.
        String metaClassName = xmlAttributeValue.getValue();

        return new PsiReference[]{
                new EntityReference(metaClassName, xmlAttributeValue)
        };
    }
}

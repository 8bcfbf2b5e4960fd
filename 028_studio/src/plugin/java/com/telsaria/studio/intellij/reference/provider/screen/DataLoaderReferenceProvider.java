/*
 * Makes one DataLoaderReference for an attribute value and points it at the XML file that contains
 * the value.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class DataLoaderReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        // Both casts assume registration for attribute values inside XML files; other elements
        // throw ClassCastException.
        XmlFile xmlFile = (XmlFile) element.getContainingFile();

        // The value is passed on unchecked; an empty one is handled when the reference resolves.
        final String name = xmlAttributeValue.getValue();

        return new PsiReference[]{
                new DataLoaderReference(xmlFile, name, element)
        };
    }
}

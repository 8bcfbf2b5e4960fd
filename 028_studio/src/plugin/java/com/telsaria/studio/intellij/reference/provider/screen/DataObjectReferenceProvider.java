/*
 * Supplies IDE references for XML attribute values by wrapping each value in exactly one
 * DataObjectReference. That reference is built from the attribute text, the enclosing XML file and
 * the data object kind chosen when the provider was created.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class DataObjectReferenceProvider extends PsiReferenceProvider {

    private DataObjectType type;

    public DataObjectReferenceProvider(DataObjectType type) {
        this.type = type;
    }

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Both casts assume the provider only receives attribute values inside XML files; any
        // other element fails with ClassCastException.
        XmlAttributeValue value = (XmlAttributeValue)element;
        XmlFile containingFile = (XmlFile)element.getContainingFile();
        String valueText = value.getValue();
        return new PsiReference[] { new DataObjectReference(containingFile, valueText, element, type)};
    }

    public enum DataObjectType {
        DATASOURCE,
        DATA_CONTAINER
    }
}

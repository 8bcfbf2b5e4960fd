/*
 * Turns an attribute value into ActionReference objects through ActionReference.createArray. The
 * element is cast without a check, so it must be an XmlAttributeValue, or a ClassCastException
 * follows.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ActionReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
        XmlAttributeValue attributeValue = (XmlAttributeValue) psiElement;
        return ActionReference.createArray(attributeValue.getValue(), attributeValue);
    }
}

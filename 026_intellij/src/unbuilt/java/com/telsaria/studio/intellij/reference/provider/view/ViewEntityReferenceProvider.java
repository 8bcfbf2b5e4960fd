/*
 * Gives each attribute value of a view tag, in a file that CubaViews.inViewFile accepts, an entity
 * reference built from its raw text; window descriptors are not accepted here.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.EntityReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewEntityReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element,
                                                      @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue) || !(CubaViews.inViewFile(element))) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        XmlTag xmlTag = XmlHelper.getContainingTag(xmlAttributeValue);
        String classText = xmlAttributeValue.getValue();
        // Any attribute of a view tag qualifies, since only the tag name is tested.
        if ((xmlTag == null) || !("view".equals(xmlTag.getName()))) {
            return PsiReference.EMPTY_ARRAY;
        }

        // No class is looked up here: the reference is returned even when the text names nothing,
        // and resolving it is left to EntityReference.
        return new PsiReference[]{
                new EntityReference(classText, xmlAttributeValue)
        };

    }
}

/*
 * Attaches an entity reference to an attribute value when it sits in a REST queries file and its
 * containing tag is named query. The value's text is taken as the entity name and handed to
 * EntityReference together with the attribute value; any other element yields no references.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.CubaRestQueries;
import com.telsaria.studio.intellij.reference.provider.EntityReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class RestQueryEntityReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // Both the type check and the file check must pass before the cast below.
        if (element instanceof XmlAttributeValue && CubaRestQueries.inQueriesFile(element)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) element;

            XmlTag tag = XmlHelper.getContainingTag(attributeValue);
            if (tag != null && "query".equals(tag.getName())) {

                // getValue returns the text without quotes, which becomes the entity name to look
                // up.
                String entityName = attributeValue.getValue();

                return new PsiReference[]{new EntityReference(entityName, attributeValue)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Attaches an EntityClassReference to an XML attribute value in two cases. The first is a tag
 * named view inside a view file. The second is a tag in a window descriptor whose name is a key of
 * the data container or datasource class maps. Any other element gets no references, including one
 * that is not an attribute value or has no containing tag.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class EntityClassReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue attributeValue = (XmlAttributeValue) element;
        XmlTag tag = XmlHelper.getContainingTag(attributeValue);
        String text = attributeValue.getValue();

        if (tag == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The view-file test runs before the window-descriptor test.
        if (CubaViews.inViewFile(element) && "view".equals(tag.getName())) {
            return new PsiReference[]{new EntityClassReference(text, attributeValue)};
        }

        if (CubaWindows.isWindowDescriptor(element)) {
            if (CubaWindows.DATA_CONTAINER_CLASSES.containsKey(tag.getName())
                    || CubaWindows.DATASOURCE_CLASSES.containsKey(tag.getName())) {
                return new PsiReference[]{new EntityClassReference(text, attributeValue)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

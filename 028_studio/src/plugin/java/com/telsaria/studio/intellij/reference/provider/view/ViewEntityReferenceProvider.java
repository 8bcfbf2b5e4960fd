/*
 * Attaches an EntityReference to an XML attribute value when the value is in a view file and its
 * containing tag is named "view". Any other element gets an empty reference array. Only the tag
 * name is checked here, not the attribute's own name.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.provider.EntityReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewEntityReferenceProvider extends PsiReferenceProvider {
    @Override
    @NotNull
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Both checks must pass before the cast below. A non-attribute element, or one for which
        // CubaViews.inViewFile is false, falls through to the empty array.
        if (element instanceof XmlAttributeValue && CubaViews.inViewFile(element)) {
            XmlAttributeValue attributeElement = (XmlAttributeValue) element;

            XmlTag tag = XmlHelper.getContainingTag(attributeElement);
            String vName = attributeElement.getValue();
            String viewTag = "view";

            // A null containing tag, or one with another name such as "property", yields no
            // reference. The raw attribute text goes on unchecked, so an empty value still
            // produces a reference.
            if (tag != null && viewTag.equals(tag.getName())) {
                PsiReference reference =
                        new EntityReference(vName, attributeElement);

                return new PsiReference[]{reference};
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Decides which XML attribute values get an EntityClassReference. An attribute value on a "view"
 * tag in a view file gets one. So does an attribute value on a window-descriptor tag whose name is
 * a key of CubaWindows.DATA_CONTAINER_CLASSES or DATASOURCE_CLASSES. Every other element gets the
 * empty array.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class EntityClassReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Non-attribute elements are rejected before the cast below, so that cast cannot fail.
        if (!(element instanceof XmlAttributeValue)) return PsiReference.EMPTY_ARRAY;

        PsiReference[] result = PsiReference.EMPTY_ARRAY;
        XmlAttributeValue attrValue = (XmlAttributeValue) element;
        XmlTag parentTag = XmlHelper.getContainingTag(attrValue);
        // The raw value is handed to the reference unchanged, so an empty value gives a reference
        // that never resolves.
        String value = attrValue.getValue();

        if (parentTag == null) {
            return result;
        }

        // The view-file test wins: the window-descriptor branch is tried only when this condition
        // is false.
        if (CubaViews.inViewFile(element) && "view".equals(parentTag.getName())) {
            result = new PsiReference[] {new EntityClassReference(value, attrValue)};
        } else if (CubaWindows.isWindowDescriptor(element)) {
            // Only the tag name is matched against the two maps' keys; their values are not used
            // here.
            if (CubaWindows.DATA_CONTAINER_CLASSES.containsKey(parentTag.getName())
                    || CubaWindows.DATASOURCE_CLASSES.containsKey(parentTag.getName())) {
                result = new PsiReference[] {new EntityClassReference(value, attrValue)};
            }
        }

        return result;
    }
}

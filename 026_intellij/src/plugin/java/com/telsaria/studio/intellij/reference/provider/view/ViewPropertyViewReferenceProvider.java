/*
 * Attaches a view reference to an attribute value of a property tag in a file that
 * CubaViews.inViewFile or CubaWindows.isWindowDescriptor accepts, and passes the value on as a
 * view name of an entity class. Unlike the property-name provider, this one hands the walker the
 * property tag itself and makes no replacing-class lookup.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.telsaria.studio.intellij.util.ViewPropertyHierarchyWalker;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewPropertyViewReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element,
                                                      @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue)
                || !(CubaViews.inViewFile(element) || CubaWindows.isWindowDescriptor(element))) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        XmlTag xmlTag = XmlHelper.getContainingTag(xmlAttributeValue);
        String viewName = xmlAttributeValue.getValue();
        // As with property names, only the tag name is tested, so any attribute of a property tag
        // reaches the entity lookup.
        if ((xmlTag == null) || !("property".equals(xmlTag.getName()))) {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiClass viewEntityClass = ViewPropertyHierarchyWalker.getInstance(element.getProject()).findEntityClass(xmlTag);
        // When the walker finds no class, the value gets no reference at all; otherwise the raw
        // value is passed on with false as the fourth argument.
        if (viewEntityClass != null) {
            return new PsiReference[] {new EntityViewReference(viewEntityClass, viewName, element, false)};
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

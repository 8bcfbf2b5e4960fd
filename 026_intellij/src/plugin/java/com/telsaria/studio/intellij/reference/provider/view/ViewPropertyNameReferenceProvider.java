/*
 * Attaches a property-name reference to an attribute value of a property tag, in a file that
 * CubaViews.inViewFile or CubaWindows.isWindowDescriptor accepts. The provider finds the entity by
 * handing the property tag's parent to ViewPropertyHierarchyWalker. It then swaps that entity for
 * the class EntitySearch.findReplacingClass returns, if there is one. Every rejected case returns
 * the shared empty array, never null.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.EntityPropertyReference;
import com.telsaria.studio.intellij.util.ViewPropertyHierarchyWalker;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewPropertyNameReferenceProvider extends SPsiReferenceProvider {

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
        String propertyName = xmlAttributeValue.getValue();
        // Only the containing tag's name is checked, not the attribute's name, so any attribute on
        // a property tag gets a reference, while an attribute on a view tag stops here.
        if ((xmlTag == null) || !("property".equals(xmlTag.getName()))) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The property is resolved against the entity of the enclosing tag, so a property tag with
        // no parent yields nothing.
        XmlTag parent = xmlTag.getParentTag();
        if (parent == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiClass viewEntity = ViewPropertyHierarchyWalker.getInstance(element.getProject()).findEntityClass(parent);
        if (viewEntity != null) {
            PsiClass foundClass = EntitySearch.getInstance(element.getProject()).findReplacingClass(viewEntity);
            // A non-null replacing class wins; with none, the walker's class is kept, so a found
            // entity always yields exactly one reference.
            PsiClass targetClass = foundClass != null ? foundClass : viewEntity;

            return new PsiReference[] {
                    new EntityPropertyReference(targetClass, propertyName, xmlAttributeValue)
            };
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Attaches a view reference to attribute values of view tags in view files or window descriptors,
 * naming a view of the tag's entity. EntitySearch finds the entity from two values read off the
 * same tag. The tag itself is also passed on to the reference.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewExtendsViewReferenceProvider extends SPsiReferenceProvider {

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
        String attrValue = xmlAttributeValue.getValue();
        if ((xmlTag == null) || !("view".equals(xmlTag.getName()))) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Two ways of naming the entity are read: the value CubaViews.getEntityClassValue gives
        // and the local entity attribute; either one may be missing, but if both are missing the
        // lookup ends.
        String entityPackage = CubaViews.getEntityClassValue(xmlTag);
        String entityLocal = xmlTag.getAttributeValue("entity");
        if (entityPackage == null && entityLocal == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Both values, either of which may be null, go to EntitySearch.find; if it finds no class,
        // the attribute gets no reference.
        PsiClass entityClass = EntitySearch.getInstance(element.getProject()).find(entityPackage, entityLocal);
        if (entityClass != null) {
            return new PsiReference[] {
                    new EntityViewReference(entityClass, attrValue, element, false, xmlTag)};
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

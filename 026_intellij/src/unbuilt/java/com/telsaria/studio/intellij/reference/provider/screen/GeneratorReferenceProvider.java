/*
 * Supplies one generator reference for an attribute value on a column or field tag of a window
 * descriptor. The reference is bound to the first controller class that the window descriptor
 * service lists for the tag: column tags get a ColumnGeneratorReference, field tags a
 * FieldGeneratorReference, and all other values get none.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeneratorReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {

        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {

            XmlAttributeValue attributeValue = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(attributeValue);

            // The attribute's own name is not checked here, so any attribute value on such a tag
            // gets a reference.
            if (tag != null && ("column".equals(tag.getName()) || "field".equals(tag.getName()))) {
                List<PsiClass> controllers = WindowDescriptorService.getInstance(tag.getProject()).getAllControllers(tag);
                // With no controller there is no class to search, so no reference is made.
                if (controllers.isEmpty()) {
                    return PsiReference.EMPTY_ARRAY;
                }
                PsiClass psiClass = controllers.get(0);

                if ("column".equals(tag.getLocalName())) {
                    return new PsiReference[]{new ColumnGeneratorReference(attributeValue, psiClass)};
                } else {
                    return new PsiReference[]{new FieldGeneratorReference(attributeValue, psiClass)};
                }
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

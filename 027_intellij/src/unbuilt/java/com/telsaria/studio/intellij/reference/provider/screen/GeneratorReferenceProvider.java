/*
 * Supplies references for attribute values inside column and field tags of a window descriptor,
 * pointing them at a generator method in the screen's controller. getReferencesByElement filters
 * by element type, descriptor check and tag name. It then takes the first controller that
 * WindowDescriptorService returns and builds a column or field generator reference. Every other
 * element gets the empty reference array.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeneratorReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element,
                                                 @NotNull ProcessingContext processingContext) {
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(attributeValue);

            // The attribute name is not checked, so every attribute value inside a column or field
            // tag gets a generator reference.
            if (tag != null && ("column".equals(tag.getName()) || "field".equals(tag.getName()))) {
                List<PsiClass> classes = WindowDescriptorService.getInstance(tag.getProject()).getAllControllers(tag);
                // Without a controller there is no class to hold the method, so no reference is
                // offered.
                if (classes.isEmpty()) {
                    return PsiReference.EMPTY_ARRAY;
                }
                // When several controllers are found, only the first one is used.
                PsiClass controller = classes.get(0);

                if ("column".equals(tag.getLocalName())) {
                    return new PsiReference[]{new ColumnGeneratorReference(attributeValue, controller)};
                } else {
                    return new PsiReference[]{new FieldGeneratorReference(attributeValue, controller)};
                }
            }
            return PsiReference.EMPTY_ARRAY;
        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

}

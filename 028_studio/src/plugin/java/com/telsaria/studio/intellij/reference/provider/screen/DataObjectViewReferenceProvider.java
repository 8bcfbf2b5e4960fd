/*
 * Links attribute values on data source and data container tags in screen descriptors to views of
 * the entity named by the same tag's class attribute. The element must be an attribute value in a
 * window descriptor and the project must not be indexing. The entity class must also be found
 * through EntitySearch; otherwise an empty array is returned.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class DataObjectViewReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue
                && CubaWindows.isWindowDescriptor(element)
                && !DumbService.isDumb(element.getProject())) {
            XmlAttributeValue value = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(value);
            // Tags with any other name fall through to the final empty result without looking at
            // their class attribute.
            if (tag != null && (CubaConstants.DATASOURCE_TAGS.contains(tag.getName()) || CubaConstants.DATA_CONTAINERS_TAGS.contains(tag.getName()))) {
                String classAttribute = tag.getAttributeValue("class");
                if (classAttribute != null) {
                    PsiClass pc = EntitySearch.getInstance(element.getProject()).findByQualifiedName(classAttribute);
                    if (pc != null) {
                        return new PsiReference[]{new EntityViewReference(pc, value.getValue(), element, false)};
                    }
                }

                // Reached when the tag matches but has no class attribute, or its class name does
                // not resolve to a PsiClass.
                return PsiReference.EMPTY_ARRAY;
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Supplies property-path references for attribute values on include or exclude tags whose direct
 * parent is an entity tag, in files that CubaFts.isFtsFile accepts. The entity tag's class
 * attribute and the attribute value go to EntityPropertyPathReference.createArray, which builds
 * the references. Each failed check returns the empty array: wrong element type, a file outside
 * FTS, dumb mode, no containing tag, a null value, the wrong nesting or a missing class attribute.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.CubaFts;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class IncludeExcludeNameReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue
                && CubaFts.isFtsFile(element)
                && !DumbService.isDumb(element.getProject())) {
            XmlAttributeValue attrValue = (XmlAttributeValue) element;
            XmlTag parentTag = XmlHelper.getContainingTag(attrValue);
            if (parentTag == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            String value = attrValue.getValue();
            if (value == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            String parentTagName = parentTag.getName();
            if ("include".equals(parentTagName) || "exclude".equals(parentTagName)) {
                // Only the direct parent is checked, so an include tag nested deeper under entity
                // gets no references.
                XmlTag entityTag = parentTag.getParentTag();
                if (entityTag != null && "entity".equals(entityTag.getName())) {
                    // For example, value x on an include tag inside an entity tag with class a.B
                    // yields references for x against a.B; a present but empty class attribute is
                    // still passed on.
                    String entityClass = entityTag.getAttributeValue("class");
                    if (entityClass == null) {
                        return PsiReference.EMPTY_ARRAY;
                    }
                    return EntityPropertyPathReference.createArray(entityClass, value, attrValue, false, false);
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Links an attribute value on a query tag in a REST queries file to a view of the entity that the
 * same tag names. The entity name comes from the tag's entity attribute and is resolved to a class
 * through EntitySearch, and the view name plus that class go into an EntityViewReference. No
 * reference is returned while indexes are being rebuilt, when the entity attribute is blank, or
 * when no class is found.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.CubaRestQueries;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RestQueryViewReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // Skipped in dumb mode because the entity lookup below depends on project indexes that are
        // unavailable then.
        if (element instanceof XmlAttributeValue && CubaRestQueries.inQueriesFile(element) && !DumbService.isDumb(element.getProject())) {
            XmlAttributeValue viewName = (XmlAttributeValue) element;

            XmlTag tag = XmlHelper.getContainingTag(viewName);
            if (tag != null && "query".equals(tag.getName())) {
                // The view is resolved against the entity named on the same query tag; without it
                // there is nothing to search in.
                String entityName = tag.getAttributeValue("entity");
                if (StringUtils.isBlank(entityName)) {
                    return PsiReference.EMPTY_ARRAY;
                }

                EntitySearch entitySearch = EntitySearch.getInstance(element.getProject());
                // No class found means no reference at all, so the view name is neither resolved
                // nor reported as unresolved.
                PsiClass pc = entitySearch.find(entityName);
                if (pc == null) {
                    return PsiReference.EMPTY_ARRAY;
                }

                // The view name is the unquoted text of this attribute value.
                return new PsiReference[]{new EntityViewReference(pc, viewName.getValue(), element, false)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}

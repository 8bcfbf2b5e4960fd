/*
 * Links a value inside a "view" tag of a view file to a view of that tag's entity through an
 * EntityViewReference. EntitySearch looks up the entity class from the tag's "class" and "entity"
 * attributes, which needs the project indexes. Because of that, nothing is offered while the IDE
 * is in dumb mode. When neither attribute is set or no class is found, the element gets no
 * references.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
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

public class ViewExtendsViewReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // DumbService.isDumb is true while indexes are being rebuilt. Skipping the element then
        // keeps the EntitySearch lookup below from querying indexes that are not ready.
        if (element instanceof XmlAttributeValue && CubaViews.inViewFile(element) && !DumbService.isDumb(element.getProject())) {
            XmlAttributeValue attributeElement = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(attributeElement);
            String viewTag = "view";
            String vName = attributeElement.getValue();

            if (tag != null && viewTag.equals(tag.getName())) {
                String className = tag.getAttributeValue("class");
                String entity = tag.getAttributeValue("entity");

                // With both attributes missing there is nothing to search by. If only one is set,
                // both values are passed to find, and the other one is null.
                if (className == null && entity == null)
                    return PsiReference.EMPTY_ARRAY;

                EntitySearch search = EntitySearch.getInstance(element.getProject());

                // A null result, for example when no class matches the given names, leaves the
                // method with the empty array.
                PsiClass entityClass = search.find(className, entity);

                if (entityClass != null) {
                    // The raw attribute text is the view name. The false flag and the containing
                    // tag are passed through as given.
                    PsiReference reference = new EntityViewReference(entityClass, vName, element, false, tag);

                    return new PsiReference[]{reference};
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Resolves an attribute value on a "property" tag in a view file to a property of an entity class.
 * ViewPropertyHierarchyWalker finds that class from the property tag's parent tag, not from the
 * property tag itself. If EntitySearch reports a replacing class for the entity, the reference
 * targets the replacing class instead. Any missing parent or unknown entity gives an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.provider.EntityPropertyReference;
import com.telsaria.studio.intellij.util.ViewPropertyHierarchyWalker;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewPropertyNameReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue && CubaViews.inViewFile(element)) {
            XmlAttributeValue attributeElement = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(attributeElement);
            String vName = attributeElement.getValue();
            String propertyTag = "property";

            if (tag != null && propertyTag.equals(tag.getName())) {
                // The owner of the property is looked up from the enclosing tag. A "property" tag
                // that is the root tag has no parent and gets no reference.
                XmlTag parent = tag.getParentTag();

                if (parent == null)
                    return PsiReference.EMPTY_ARRAY;

                PsiClass entityClass = ViewPropertyHierarchyWalker
                        .getInstance(element.getProject())
                        .findEntityClass(parent);

                // A null class means the walker could not determine the owning entity, so the
                // method falls through to the empty array.
                if (entityClass != null) {
                    EntitySearch search = EntitySearch.getInstance(element.getProject());
                    // If entity A is replaced by B, findReplacingClass returns B and the property
                    // name is resolved against B. A null result keeps A.
                    PsiClass replacingClass = search.findReplacingClass(entityClass);

                    if (replacingClass != null) {
                        entityClass = replacingClass;
                    }

                    // The raw attribute text is used as the property name with no null or empty
                    // check.
                    PsiReference reference = new EntityPropertyReference(entityClass, vName, attributeElement);

                    return new PsiReference[]{reference};
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

/*
 * Resolves an attribute value on a "property" tag in a view file to a view of an entity and wraps
 * it in an EntityViewReference. The entity comes from ViewPropertyHierarchyWalker, which is given
 * the property tag itself. ViewPropertyNameReferenceProvider instead passes the parent tag. No
 * replacing class is looked up here, and no dumb-mode check is made.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.telsaria.studio.intellij.util.ViewPropertyHierarchyWalker;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ViewPropertyViewReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue && CubaViews.inViewFile(element)) {
            XmlAttributeValue attributeElement = (XmlAttributeValue) element;

            XmlTag tag = XmlHelper.getContainingTag(attributeElement);
            String vName = attributeElement.getValue();
            String propertyTag = "property";

            if (tag != null && propertyTag.equals(tag.getName())) {
                // Passing the property tag rather than its parent asks for the entity the property
                // leads to, whose views the value names. A null result gives an empty array.
                PsiClass entityClass = ViewPropertyHierarchyWalker.getInstance(element.getProject()).findEntityClass(tag);
                if (entityClass != null) {
                    // This constructor is called without a tag, unlike the one used for "view"
                    // tags. The raw attribute text is the view name and the false flag is passed
                    // as given.
                    PsiReference reference = new EntityViewReference(entityClass, vName, element, false);

                    return new PsiReference[]{reference};
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}

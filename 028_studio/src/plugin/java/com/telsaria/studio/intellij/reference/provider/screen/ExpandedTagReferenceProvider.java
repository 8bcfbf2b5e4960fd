/*
 * Creates a single ExpandedTagReference for an attribute value, tying it to the tag that contains
 * that attribute so its id can be matched against that tag's children.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ExpandedTagReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        XmlAttributeValue attribute = (XmlAttributeValue) element;
        // May be null; the reference then treats it as empty, resolves to nothing and stays soft.
        String expand = attribute.getValue();
        XmlTag expandingTag = XmlHelper.getContainingTag(attribute);
        // Without a containing tag there are no children to search, so no reference is offered.
        if (expandingTag == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        return new PsiReference[] { new ExpandedTagReference(expandingTag, expand, attribute) };
    }
}

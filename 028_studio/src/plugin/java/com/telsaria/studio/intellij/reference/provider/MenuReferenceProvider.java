/*
 * Attaches a MenuItemReference to an XML attribute value in a menu file. The attribute value is
 * used as the item name, and the id of the enclosing tag is passed along so completion does not
 * offer that item its own id. No reference is made during indexing, outside menu files, when the
 * file is not an XmlFile or when there is no containing tag.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class MenuReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The reference resolves through an index, which cannot be used while the IDE is indexing.
        if (DumbService.isDumb(element.getProject()))
            return PsiReference.EMPTY_ARRAY;

        // The cast relies on the provider being registered only for attribute values; any other
        // element type would throw ClassCastException here.
        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;

        if (!CubaMenus.isMenuFile(xmlAttributeValue))
            return PsiReference.EMPTY_ARRAY;

        String menuItemName = xmlAttributeValue.getValue();
        PsiFile menuFile = xmlAttributeValue.getContainingFile();
        if (!(menuFile instanceof XmlFile))
            return PsiReference.EMPTY_ARRAY;

        XmlTag tag = XmlHelper.getContainingTag(xmlAttributeValue);
        if (tag == null)
            return PsiReference.EMPTY_ARRAY;

        // The id is null when the tag has none, and then completion excludes nothing.
        String itemId = tag.getAttributeValue("id");

        return new PsiReference[] {new MenuItemReference((XmlFile) menuFile, menuItemName, xmlAttributeValue, itemId)};
    }
}

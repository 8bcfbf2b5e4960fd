/*
 * Visits PSI elements and stops at the first XML tag whose id attribute equals the wanted id,
 * keeping that tag for getFoundElement. Tags named column, and field tags directly inside a
 * fieldGroup, are passed over even when their id matches, so the walk goes on to later elements.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

class FindTagByIdProcessor implements PsiElementProcessor<PsiElement> {

    protected final String tagId;
    protected XmlTag foundElement;

    public FindTagByIdProcessor(String tagId) {
        this.tagId = tagId;
    }

    public XmlTag getFoundElement() {
        return foundElement;
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (element instanceof XmlTag) {
            XmlTag xmlTag = (XmlTag) element;
            String id = xmlTag.getAttributeValue("id");

            if (tagId.equals(id)) {
                if (!isFieldGroupField(xmlTag)) {
                    if (!"column".equals(xmlTag.getName())) {
                        foundElement = xmlTag;
                        // Returning false tells the PSI walk to stop here, while true keeps it
                        // going.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isFieldGroupField(XmlTag xmlTag) {
        if ("field".equals(xmlTag.getName())) {
            XmlTag parentTag = xmlTag.getParentTag();
            return parentTag != null ? parentTag.getLocalName().equals("fieldGroup") : false;
        } else {
            return false;
        }
    }
}

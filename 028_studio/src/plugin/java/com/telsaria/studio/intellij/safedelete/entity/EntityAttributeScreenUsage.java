/*
 * A usage for a screen XML tag that is bound to an entity attribute. When the safe delete runs,
 * the whole tag is removed, not just the reference inside it.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

public class EntityAttributeScreenUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {

    EntityAttributeScreenUsage(XmlTag element, PsiElement referencedElement) {
        super(element, referencedElement, true);
    }

    @Override
    public void deleteElement() {
        PsiElement element = getElement();
        // If the tag has already gone, nothing happens.
        if (element != null) {
            element.delete();
        }
    }
}

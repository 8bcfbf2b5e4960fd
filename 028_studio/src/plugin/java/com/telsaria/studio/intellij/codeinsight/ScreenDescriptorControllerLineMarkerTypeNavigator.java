/*
 * Feeds the root tag marker's multi-choice navigation with the controllers found by
 * ScreenDescriptorControllerLineMarkerType.findControllers, showing each by its simple name under
 * the caption "Used by controllers" and navigating to the class itself.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.util.List;

class ScreenDescriptorControllerLineMarkerTypeNavigator extends MultiVariantNavigator<PsiClass> {

    @Override
    protected List<PsiClass> getOptions(PsiElement element) {
        return ScreenDescriptorControllerLineMarkerType.findControllers(element);
    }

    @Override
    protected PsiElement getNavigationElement(PsiClass item) {
        return item;
    }

    @Override
    protected String getItemName(PsiClass item) {
        return item.getName();
    }

    @Override
    protected String getCaption() {
        return "Used by controllers";
    }

}

/*
 * Wraps an entity attribute's message property as a PSI element, so the rename framework can
 * rename the property key together with the field; getParent returns the property's own PSI
 * element.
 */
package com.telsaria.studio.intellij.refactoring;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;

class FakeEntityAttributeProperty extends FakePsiElement {

    private final IProperty property;

    private final String oldName;

    FakeEntityAttributeProperty(IProperty property, String oldName) {
        this.property = property;
        this.oldName = oldName;
    }

    @Override
    public PsiElement getParent() {
        return property.getPsiElement();
    }

    @Override
    public PsiElement setName(@NotNull String name) {
        // Only the first match of the old name is replaced, e.g. Order.amount renamed to total
        // becomes Order.total.
        property.setName(property.getName().replaceFirst(oldName, name));
        return this;
    }
}

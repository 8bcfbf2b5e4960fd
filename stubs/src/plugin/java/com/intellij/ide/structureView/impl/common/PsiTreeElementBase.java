// Stand-in for IntelliJ's com.intellij.ide.structureView.impl.common.PsiTreeElementBase (not in kotlin-compiler): a structure view element that holds a PSI element; its children and texts come from the code's overrides.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement {
    private final T element;

    protected PsiTreeElementBase(T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }

    @Override
    public Object getValue() {
        return element;
    }

    public abstract Collection<StructureViewTreeElement> getChildrenBase();

    @Override
    public StructureViewTreeElement[] getChildren() {
        return getChildrenBase().toArray(new StructureViewTreeElement[0]);
    }

    public abstract String getPresentableText();

    public String getLocationString() {
        return null;
    }
}

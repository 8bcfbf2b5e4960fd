/*
 * Root node of the views structure view, anchored on the XML element of the Views DOM element. Its
 * children come from the Views view list in list order, each mapped through ViewPsi.getInstance
 * and wrapped in a ViewNode, and its label names the file that contains the tag.
 */
package com.telsaria.studio.intellij.structure;

import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.model.ViewPsi;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ViewConfigStructureViewBuilderProvider$Root extends PsiTreeElementBase<PsiElement> {
    private Views views;

    public ViewConfigStructureViewBuilderProvider$Root(Views views) {
        super(views.getXmlElement());
        this.views = views;
    }

    @Override
    @NotNull
    public Collection<StructureViewTreeElement> getChildrenBase() {
        // A new list is built on each call, and an empty view list yields a root with no children.
        Collection collection = this.views.getViews().stream().map(ViewPsi::getInstance).map(ViewConfigStructureViewBuilderProvider$ViewNode::new).collect(Collectors.toList());
        return collection;
    }

    @Override
    @Nullable
    public String getPresentableText() {
        // For a file named screens.xml the label reads Views file 'screens.xml'.
        return String.format("Views file '%s'", this.views.getXmlTag().getContainingFile().getName());
    }
}

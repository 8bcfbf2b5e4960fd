/*
 * Builds the structure view for a views XML file: the builder keeps the file, its DOM file element
 * and the provider, and each call to createStructureViewModel returns a StructureViewModelBase
 * over the file whose root is a Root node made from the DOM root element.
 */
package com.telsaria.studio.intellij.structure;

import com.telsaria.studio.backend.dom.view.Views;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ViewConfigStructureViewBuilderProvider$1 extends TreeBasedStructureViewBuilder {
    final XmlFile file;
    final DomFileElement fileElement;
    final ViewConfigStructureViewBuilderProvider provider;

    ViewConfigStructureViewBuilderProvider$1(ViewConfigStructureViewBuilderProvider provider, XmlFile file, DomFileElement fileElement) {
        super();
        this.provider = provider;
        this.file = file;
        this.fileElement = fileElement;
    }

    @Override
    @NotNull
    public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        // The cast requires the DOM root element to be a Views; any other root type throws
        // ClassCastException here.
        return new StructureViewModelBase(this.file, new ViewConfigStructureViewBuilderProvider$Root((Views)this.fileElement.getRootElement()));
    }
}

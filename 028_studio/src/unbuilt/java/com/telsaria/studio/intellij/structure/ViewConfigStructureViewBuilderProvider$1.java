/*
 * Builds the tree structure view for a view-config XML file. The model wraps the file together
 * with a ViewConfigStructureViewBuilderProvider$Root node built from the DOM file element's root,
 * which must be a Views element.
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
   final ViewConfigStructureViewBuilderProvider outer;

   ViewConfigStructureViewBuilderProvider$1(ViewConfigStructureViewBuilderProvider provider, XmlFile file, DomFileElement fileElement) {
      this.outer = provider;
      this.file = file;
      this.fileElement = fileElement;
   }

   @NotNull
   public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
      // The cast assumes the DOM root element is a Views; any other root type throws
      // ClassCastException here.
      StructureViewModelBase model = new StructureViewModelBase(this.file, new ViewConfigStructureViewBuilderProvider$Root(this.outer, (Views)this.fileElement.getRootElement()));
      if (model == null) {
         reportNullArgument(0);
      }

      return model;
   }

   private static void reportNullArgument(int index) {
      String message = String.format("@NotNull method %s.%s must not return null", "com/telsaria/studio/intellij/structure/ViewConfigStructureViewBuilderProvider$1", "createStructureViewModel");
      throw new IllegalStateException(message);
   }
}

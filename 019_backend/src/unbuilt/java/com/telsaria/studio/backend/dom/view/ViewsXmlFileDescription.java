/*
 * Maps views XML files, in either of two namespaces, to the Views DOM root, and through isMyFile
 * accepts a file only when CubaViews.isViewFile recognises it as a views file.
 */
package com.telsaria.studio.backend.dom.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewsXmlFileDescription extends DomFileDescription<Views> {

  public ViewsXmlFileDescription() {
    super(Views.class, "views", "http://www.telsaria.com/schema/cuba/view.xsd", "http://schemas.telsaria.com/cuba/view.xsd");
  }

  @Override
  public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
    return CubaViews.isViewFile(file);
  }
}

/*
 * Maps menu-config XML files, in either of two namespaces, to a SubMenuConfigItem DOM root, and
 * through isMyFile accepts a file only when CubaMenus.isMenuFile recognises it as a menu file.
 */
package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.backend.model.menu.CubaMenus;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuConfigDomDescription extends DomFileDescription<SubMenuConfigItem> {

  public MenuConfigDomDescription() {
    super(SubMenuConfigItem.class, "menu-config",
          "http://schemas.telsaria.com/cuba/menu.xsd",
          "http://www.telsaria.com/schema/cuba/gui/menu-config.xsd");
  }

  @Override
  public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
    return CubaMenus.isMenuFile(file);
  }
}

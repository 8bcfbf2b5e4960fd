/*
 * Registers the DOM model for menu configuration files, with SubMenuConfigItem as the root
 * element, the root tag "menu-config" and two accepted schema namespaces.
 */
package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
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

    public boolean isMyFile(@NotNull XmlFile file, @Nullable Module module) {
        // Whether a file belongs to this model depends only on CubaMenus.isMenuFile; the module is
        // ignored.
        return CubaMenus.isMenuFile(file);
    }
}

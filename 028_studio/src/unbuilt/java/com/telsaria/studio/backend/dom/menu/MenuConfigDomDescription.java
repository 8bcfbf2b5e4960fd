/*
 * Binds XML files rooted at a menu-config tag to SubMenuConfigItem, so the root is handled like
 * any submenu.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.util.xml.DomFileDescription;

public class MenuConfigDomDescription extends DomFileDescription<SubMenuConfigItem> {
    public MenuConfigDomDescription() {
        super(SubMenuConfigItem.class, "menu-config");
    }
}

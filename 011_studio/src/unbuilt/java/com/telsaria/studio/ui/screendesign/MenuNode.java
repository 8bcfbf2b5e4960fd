/*
 * Tree node for a module's menu configuration. It keeps the config for opening the menu editor and
 * labels itself with the last path segment of the reference plus a web or desktop suffix.
 */
package com.telsaria.studio.ui.screendesign;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.EntityTreeNode;

import org.apache.commons.lang.StringUtils;

class MenuNode extends NavigatorItem {
    MenuConfig menuConfig;

    MenuNode(MenuConfig config, EntityTreeNode parent) {
        super(config, parent);
        this.menuConfig = config;
    }

    final MenuConfig getMenuConfig() {
        return menuConfig;
    }

    @Override
    public String toString() {
        String reference = menuConfig.getReference();
        String name = StringUtils.substringAfterLast(reference, "/");
        if (StringUtils.isBlank(name)) {
            name = Strings.nullToEmpty(reference);
        }
        String postfix = menuConfig.getModule() instanceof ApplicationMenu ? " : web menu" : " : desktop menu";
        return name + postfix;
    }
}

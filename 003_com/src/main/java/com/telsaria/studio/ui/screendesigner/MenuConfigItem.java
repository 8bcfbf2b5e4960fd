/*
 * A navigator tree item wrapping a MenuConfig. The navigator reads the config back through
 * getMenuConfig to open the menu designer. Its label is the last segment of the reference plus a
 * web or desktop suffix.
 */
package com.telsaria.studio.ui.screendesigner;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.container2.CategoryNode;

import org.apache.commons.lang.StringUtils;

class MenuConfigItem extends NavigatorItem {

    MenuConfig menuConfig;

    MenuConfigItem(MenuConfig menuConfig, CategoryNode category) {
        super(menuConfig, category);
        this.menuConfig = menuConfig;
    }

    final MenuConfig getMenuConfig() {
        return menuConfig;
    }

    @Override
    public String toString() {
        String reference = menuConfig.getReference();

        // StringUtils gives an empty string when there is no "/" and null for a null reference, so
        // the label falls back to the whole reference or "". For example, "a/b/menu.xml" gives
        // "menu.xml".
        String label = StringUtils.substringAfterLast(reference, "/");
        if (StringUtils.isBlank(label)) {
            label = Strings.nullToEmpty(reference);
        }

        // Every module that is not a Module.Web is labelled as a desktop menu.
        label += menuConfig.getModule() instanceof Module.Web ? " : web menu" : " : desktop menu";

        return label;
    }
}

/*
 * Opens the real path of the given module's menu config at position 0 through the navigator's file
 * opener on each click; NavigatorPanel disables this button in read-only mode.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.Button;

class MenuSettingsClickListener implements Button.ClickListener {

    final MenuNavigatorContent navigator;
    final Module item;

    MenuSettingsClickListener(MenuNavigatorContent outer, Module item) {
        this.navigator = outer;
        this.item = item;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        navigator.navigator.openFile(item.getMenuConfig().getRealPath(), 0);
    }
}

/*
 * Hands the module it was built with to the navigator's handleMenuItemChange on each click, which
 * may open the menu designer for that module.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.Module;
import com.vaadin.ui.Button;

class MenuEditClickListener implements Button.ClickListener {

    final MenuNavigatorContent navigator;
    final Module item;

    MenuEditClickListener(MenuNavigatorContent outer, Module item) {
        this.navigator = outer;
        this.item = item;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        navigator.handleMenuItemChange(item);
    }
}

/*
 * Opens the params dialog: takes a ParamsEditor bean, loads the screen item's current params into
 * it, adds it as a window and focuses it.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.ui.Button;
import com.telsaria.studio.ui.menunav.ParamsEditor;

class ParamsButtonListener implements Button.ClickListener {

    final MenuScreenItemFieldFactory owner;

    ParamsButtonListener(MenuScreenItemFieldFactory owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        ParamsEditor paramsEditor = owner.owner.app3.getBean(ParamsEditor.class);
        paramsEditor.loadParams(owner.owner.menuScreenItem.getParams());

        owner.owner.app3.addWindow(paramsEditor);
        paramsEditor.focus();
    }
}

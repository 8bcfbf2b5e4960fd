/*
 * On click, gets a ParamsEditor bean from the app, loads the edited item's params into it, adds it
 * as a window and focuses it.
 */
package com.telsaria.studio.ui.menunav;

import com.vaadin.ui.Button;

class ParamsClickListener implements Button.ClickListener {

    final MenuItemFieldFactory factory;

    ParamsClickListener(MenuItemFieldFactory outer) {
        this.factory = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        ParamsEditor paramsEditor = factory.editor.app2.getBean(ParamsEditor.class);
        paramsEditor.loadParams(factory.editor.itemModel.getParams());
        factory.editor.app2.addWindow(paramsEditor);
        paramsEditor.focus();
    }
}

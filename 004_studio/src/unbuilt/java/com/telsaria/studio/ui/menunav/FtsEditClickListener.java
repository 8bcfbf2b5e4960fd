package com.telsaria.studio.ui.menunav;

import com.vaadin.ui.Button;

/**
 * The edit button opens the FTS designer through openFtsEditor.
 */
class FtsEditClickListener implements Button.ClickListener {

    final MenuNavigatorContent navigator;

    FtsEditClickListener(MenuNavigatorContent outer) {
        this.navigator = outer;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        navigator.openFtsEditor();
    }
}

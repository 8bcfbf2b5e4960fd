/*
 * Handles a cancel click by closing the window and then calling its closeEntityPage, without
 * calling appendAttributes.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {

    final AttributesAppendWindow window;

    CancelClickListener(AttributesAppendWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        window.close();
        window.closeEntityPage();
    }
}

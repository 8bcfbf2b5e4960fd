/*
 * Handles a select-all click by asking the window to tick its check boxes through
 * setAllChecked(true).
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.vaadin.ui.Button;

class SelectAllClickListener implements Button.ClickListener {

    final AttributesAppendWindow window;

    SelectAllClickListener(AttributesAppendWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        window.setAllChecked(true);
    }
}

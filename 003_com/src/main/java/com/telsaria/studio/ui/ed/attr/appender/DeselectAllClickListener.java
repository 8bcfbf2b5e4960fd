/*
 * Handles a deselect-all click by asking the window to untick its check boxes through
 * setAllChecked(false).
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.vaadin.ui.Button;

class DeselectAllClickListener implements Button.ClickListener {

    final AttributesAppendWindow window;

    DeselectAllClickListener(AttributesAppendWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        window.setAllChecked(false);
    }
}

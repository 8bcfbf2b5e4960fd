/*
 * Closes the not-added dialog, then asks its owning appender window to refresh the entity page.
 * The refresh happens only while that window's refreshOnClose is set.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.vaadin.ui.Button;

class NotAddedOkListener implements Button.ClickListener {

    final NotAddedAttributesWindow window;

    NotAddedOkListener(NotAddedAttributesWindow notAddedAttributesWindow) {
        window = notAddedAttributesWindow;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        window.close();
        window.window.refreshCurrentEntity();
    }
}

/*
 * Cancel button handler for the item-creation window; it drops the window's pending item and then
 * closes the window.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.CreateItemWindow;
import com.vaadin.ui.Button;

public class CancelClickListener implements Button.ClickListener {

    final CreateItemWindow window;

    public CancelClickListener(CreateItemWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Null tells getItem callers that nothing was created.
        window.item = null;
        window.close();
    }
}

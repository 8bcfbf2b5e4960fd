package com.telsaria.studio.ui.menunav;

import com.vaadin.ui.Button;

/**
 * Cancel clears the pending item before closing, which is how callers tell cancel apart from add.
 */
class CancelClickListener implements Button.ClickListener {

    final CreateMenuItemWindow window;

    CancelClickListener(CreateMenuItemWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Null tells getMenuItem callers that nothing was created.
        window.menuItem = null;
        window.close();
    }
}

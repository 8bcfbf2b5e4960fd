/*
 * Closes the new-project window on a button click by calling close on the window passed at
 * construction.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button;

class CloseClickListener implements Button.ClickListener {

    final NewProjectWindow window;

    CloseClickListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.close();
    }
}

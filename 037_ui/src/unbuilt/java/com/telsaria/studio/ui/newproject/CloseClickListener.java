/*
 * Closes the new-project window when Cancel is clicked; nothing is validated or created on this
 * path.
 */
package com.telsaria.studio.ui.newproject;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CloseClickListener implements ClickListener {

    final NewProjectWindow window;

    CloseClickListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        window.close();
    }
}

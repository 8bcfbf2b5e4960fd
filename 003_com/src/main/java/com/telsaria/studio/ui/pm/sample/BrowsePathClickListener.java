/*
 * Button listener for the browse control: each click asks the selection screen to check the
 * session and hands it a new workspace-browser action built on the window.
 */
package com.telsaria.studio.ui.pm.sample;

import com.vaadin.ui.Button;

class BrowsePathClickListener implements Button.ClickListener {

    final SampleProjectLayout window;

    BrowsePathClickListener(SampleProjectLayout window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.projectSelectionScreen.checkSession(window.new ShowWorkspaceBrowserAction(), false);
    }
}

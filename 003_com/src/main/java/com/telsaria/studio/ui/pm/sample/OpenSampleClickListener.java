/*
 * Button listener for the open control: each click asks the selection screen to check the session
 * and hands it a new OK action built on the window.
 */
package com.telsaria.studio.ui.pm.sample;

import com.vaadin.ui.Button;

class OpenSampleClickListener implements Button.ClickListener {

    final SampleProjectLayout window;

    OpenSampleClickListener(SampleProjectLayout window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.projectSelectionScreen.checkSession(window.new OkClickAction(), false);
    }
}

package com.telsaria.studio.ui.pm.sample;

import com.vaadin.ui.Button;

class BrowsePathClickListener implements Button.ClickListener {

    final SampleProjectWindow window;

    BrowsePathClickListener(SampleProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The folder chooser opens only through the selection screen's access check.
        window.selectionScreen.runWithAccessCheck(new ShowPathChooserTask(window), false);
    }
}

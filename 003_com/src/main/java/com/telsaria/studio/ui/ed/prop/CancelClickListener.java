package com.telsaria.studio.ui.ed.prop;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CancelClickListener implements ClickListener {
    final EntitySettingsWindow settingsWindow;

    CancelClickListener(EntitySettingsWindow window) {
        settingsWindow = window;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        // Cleared before closing, so code reading committed afterwards sees a cancel.
        settingsWindow.committed = false;
        settingsWindow.close();
    }
}

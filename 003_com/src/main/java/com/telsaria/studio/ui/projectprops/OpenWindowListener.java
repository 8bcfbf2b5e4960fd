/*
 * Opens the Java file headers window when the panel's button is clicked, handing it the panel's
 * messages, application and header data.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.JavaFileHeadersWindow;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;

public class OpenWindowListener implements Button.ClickListener {
    final MainProjectPropertiesPanel owner;

    public OpenWindowListener(MainProjectPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Every click builds a new modal window from the owner's current javaHeaders.
        JavaFileHeadersWindow window = new JavaFileHeadersWindow(this.owner.msg, this.owner.app, this.owner.javaHeaders);
        window.setModal(true);
        // Modality is set before the window is shown, so it blocks the rest of the UI as soon as
        // it appears.
        this.owner.app.showWindow(window);
    }
}

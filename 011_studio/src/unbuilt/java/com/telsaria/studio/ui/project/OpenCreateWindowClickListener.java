/*
 * Opens a modal JavaFileHeadersWindow on each click. The window is built from the panel's
 * messages, app and fileHeader.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.JavaFileHeadersWindow;
import com.vaadin.ui.Button;

class OpenCreateWindowClickListener implements Button.ClickListener {

    final ProjectPropertiesPanel panel;

    OpenCreateWindowClickListener(ProjectPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        JavaFileHeadersWindow window = new JavaFileHeadersWindow(panel.messages, panel.app, panel.fileHeader);
        // Modal, so the user must close it before using the panel again.
        window.setModal(true);
        panel.app.showWindow(window);
    }
}

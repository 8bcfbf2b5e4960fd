/*
 * Handles a dependency menu click: when the editor is editable, it reloads the panel's entry from
 * its source, adds it to the project module or else the Vaadin dependencies module, and notifies
 * the listener on success.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.vaadin.ui.Button;

import org.vaadin.hene.popupbutton.PopupButton;

class DependencyMenuClickListener implements Button.ClickListener {
    private final PopupButton popupButton;
    private String targetName;
    final DependencyAddPanel panel;

    public DependencyMenuClickListener(DependencyAddPanel dependencyAddPanel, PopupButton popupButton, String targetName) {
        panel = dependencyAddPanel;
        this.popupButton = popupButton;
        this.targetName = targetName;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!panel.editor.isEditable()) {
            return;
        }
        panel.entry.load(panel.source.get());

        // The Vaadin module is tried only if the project module refuses the entry; the popup
        // closes even when both refuse it.
        if (panel.entry.addTo(panel.project.getModule(ProjectModule.class), "msg://" + targetName)) {
            panel.listener.entryAdded(panel.entry);
        } else if (panel.entry.addTo(panel.project.getModule(VaadinDependencies.class), "msg://" + targetName)){
            panel.listener.entryAdded(panel.entry);
        }
        popupButton.setPopupVisible(false);
    }
}

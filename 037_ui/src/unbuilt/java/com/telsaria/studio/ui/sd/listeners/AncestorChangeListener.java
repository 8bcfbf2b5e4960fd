/*
 * Reacts to a new ancestor screen chosen in the panel's ancestor field. It copies the ancestor's
 * data into the screen model and into the panel's id, caption, controller, mode and
 * ancestor-controller fields. It then re-applies the ancestor and refreshes the dependent fields.
 * It does nothing while panel.updating is set, and it raises that flag itself around the refresh
 * so the listeners that check it stay quiet during field changes made there.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.telsaria.studio.common.PathUtils;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class AncestorChangeListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    AncestorChangeListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Skip changes fired while the panel is already refreshing itself.
        if (panel.updating) {
            return;
        }

        ScreenDescriptor ancestorValue = (ScreenDescriptor) panel.ancestorField.getValue();
        // Clearing the ancestor removes both the reference and the descriptor from the screen, but
        // the refresh below still runs.
        if (ancestorValue == null) {
            panel.screen.setAncestorRef(null);
            panel.screen.setAncestorScreen(null);
        } else {
            panel.controllerNameBuilder.setAncestor(ancestorValue);

            // take screen id from the ancestor
            if (panel.idField.isEnabled()) {
                panel.idField.setValue(ancestorValue.getId());
            }

            // The caption is copied only when its field is enabled and the ancestor's caption is
            // non-blank, so an empty ancestor caption never wipes the current one.
            if (panel.captionField.isEnabled() && StringUtils.isNotBlank(ancestorValue.getCaption())) {
                panel.captionField.setCaptionValue(ancestorValue.getCaption());
            }

            String controller = (String) panel.controllerField.getValue();
            // Only a controller still at its default value is replaced, using the controller name
            // derived from the current path; a name the user set stays as it is.
            if (ScreenPanel.isDefaultController(panel, controller)) {
                PathUtils pathUtils = PathUtils.parse(panel.pathField.getValue());
                panel.controllerField.setValue(pathUtils.getControllerName());
            }

            panel.modeField.setValue(panel.defaultMode);

            panel.ancestorControllerField.setValue(ancestorValue.getControllerName());
            if (panel.ancestorField.getValue() != null) {
                panel.screen.setAncestorRef(((ScreenDescriptor) panel.ancestorField.getValue()).getReference());
                panel.screen.setAncestorScreen((ScreenDescriptor) panel.ancestorField.getValue());
            }
        }

        panel.screenHelper.applyAncestor(panel.screen);

        ScreenPanel.setUpdating(panel, true);

        // Mute listeners that check panel.updating while the screen and fields are refreshed; the
        // flag is cleared before afterUpdate runs.
        panel.updating = true;
        panel.screenHelper.refreshScreen(panel.screen);

        panel.refreshStyleFields();
        panel.refreshPathFields();
        panel.refreshCaptionFields();
        ScreenPanel.updateControllerEditable(panel, panel.isDialogMode());

        panel.updating = false;

        panel.afterUpdate();
    }
}

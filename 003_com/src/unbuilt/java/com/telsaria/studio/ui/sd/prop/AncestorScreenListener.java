/*
 * Applies a change in the ancestor screen selection. Clearing the selection removes the ancestor
 * from the screen. Choosing an ancestor applies it through the synchronizer and copies its id,
 * caption, icon and controller name into the fields. In both cases inheritance is updated, the
 * screen is saved and reloaded, and the dependent lists are refreshed.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Screen;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class AncestorScreenListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel panel;

    AncestorScreenListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) return;

        Screen screen = (Screen) panel.ancestorCombo.getValue();
        if (screen == null) {
            panel.screen.setAncestorRef(null);
            panel.screen.setAncestorScreen(null);
        } else {
            panel.screenSynchronizer.applyAncestor(screen);

            // Each copy happens only if the target field is enabled. Caption and icon also need a
            // non-blank value, so a blank ancestor caption keeps the current caption.
            if (panel.idField.isEnabled()) {
                panel.idField.setValue(screen.getId());
            }

            if (panel.captionField.isEnabled() && StringUtils.isNotBlank(screen.getCaption())) {
                panel.captionField.updateValue(screen.getCaption());
            }

            if (panel.iconField.isEnabled() && StringUtils.isNotBlank(screen.getIcon())) {
                panel.iconField.updateValue(screen.getIcon());
            }

            String className = (String) panel.controllerField.getValue();
            // For a known controller, the controller field takes the class name parsed from the
            // reference field.
            if (panel.isKnownController(className)) {
                String controllerReference = panel.referenceField.getValue();
                ClassName controllerClassName = ClassName.parse(controllerReference);
                panel.controllerField.setValue(controllerClassName.getClassName());
            }

            panel.extendsOption.setValue(panel.existingCaption);
            panel.extendsField.setValue(screen.getControllerName());

            // Reads the combo again and stores the ancestor only if it still holds a value.
            if (panel.ancestorCombo.getValue() != null) {
                panel.screen.setAncestorRef(((Screen) panel.ancestorCombo.getValue()).getReference());
                panel.screen.setAncestorScreen(((Screen) panel.ancestorCombo.getValue()));
            }
        }

        panel.screenHelper.updateInheritance(panel.screen);
        panel.saveScreen(true);
        // Set during the reload and refreshes so that listeners checking the flag, including this
        // one, ignore the value changes these steps cause. It is cleared before the inheritance
        // styles are updated.
        panel.activating = true;
        panel.screenHelper.reload(panel.screen);
        panel.refreshDatasources();
        panel.refreshFocusComponents();
        panel.refreshLookupComponents();
        panel.setExtendsFieldsVisible(panel.isControllerEditable());

        panel.activating = false;
        panel.updateInheritanceStyles();
    }
}

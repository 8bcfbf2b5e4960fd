/*
 * Applies a new "extends" value for the screen controller. An invalid controller name reverts the
 * field to the last applied value and shows a warning. Otherwise the language is applied, the
 * screen is made to extend the chosen class, and datasources and lookups are refreshed.
 */
package com.telsaria.studio.ui.sd.prop;

import com.vaadin.data.Property;

class ExtendsChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel panel;

    ExtendsChangeListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) return;

        // skip the event caused by reverting the field value below
        if (panel.changed) {
            panel.changed = false;
            return;
        }

        String className = (String) panel.controllerField.getValue();
        if (!ScreenPropertiesPanel.isValidControllerName(className)) {
            // Set before the revert so that the change event it fires is swallowed by the check
            // above.
            panel.changed = true;
            panel.extendsField.setValue(panel.extendsValue);
            panel.app.showWarning(panel.messages.getMessage("ScreenPropertiesPanel.cannotChangeExtends"));
            return;
        }

        if (panel.extendsField.getValue() != null) {
            try {
                panel.applyLanguage();

                panel.screenManager.applyExtends(panel.screen, (String) panel.extendsField.getValue(), true);
                panel.refreshDatasources();
                panel.refreshLookupComponents();

                // Remembered only after a successful apply, so later reverts go back to it.
                panel.extendsValue = (String) panel.extendsField.getValue();
            } catch (Exception e) {
                panel.logger.error("Error changing 'Extends' attribute", e);
                panel.app.showError(panel.messages.getMessage("ScreenPropertiesPanel.errorChangingExtends"), e.toString());
            }
        }
    }
}

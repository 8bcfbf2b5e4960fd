/*
 * Picker action that first checks the panel's credentials. It then opens an environments browser
 * built from the panel's collected settings and gives it a FieldValueSetter for the panel's
 * environment field.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.ui.pm.clouddeployment.CloudDeploymentPropertiesPanel;
import com.telsaria.studio.ui.common.FieldValueSetter;
import com.telsaria.studio.ui.common.JelasticEnvironmentsBrowser;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class ShowEnvironmentsAction extends PickerField.Action {

    final CloudDeploymentPropertiesPanel panel;

    ShowEnvironmentsAction(CloudDeploymentPropertiesPanel panel, String actionName) {
        super(actionName);
        this.panel = panel;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField field) {
        // Any RuntimeException from the credential check, or from building or showing the browser,
        // is caught and its message shown as a tray message. A failed credential check therefore
        // opens no window.
        try {
            panel.validateCredentials();
            panel.app.showWindow(new JelasticEnvironmentsBrowser(
                    panel.app,
                    panel.messages.getMessage("CloudDeploymentPropertiesPage.environments"),
                    panel.collectSettings(),
                    new FieldValueSetter(panel.environmentField)));
        } catch (RuntimeException e) {
            panel.app.showTrayMessage(e.getMessage());
        }
    }
}

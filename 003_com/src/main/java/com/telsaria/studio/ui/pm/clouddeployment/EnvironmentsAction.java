package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import com.telsaria.studio.ui.common.JelasticEnvironmentsBrowser;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.ui.Button;

/**
 * Picker action that opens the environment browser, which writes the chosen value into the panel's
 * environment field.
 */
class EnvironmentsAction extends AbstractPickerField.Action {

    final CloudDeploymentPropertiesPanel panel;

    EnvironmentsAction(CloudDeploymentPropertiesPanel panel, String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent clickEvent, AbstractPickerField pickerField) {
        // Only one browser window at a time.
        if (panel.app.containsWindow(JelasticEnvironmentsBrowser.class))
            return;

        try {
            // The account fields are validated first. A failure here or in loading is posted as an
            // ExceptionEvent instead of propagating.
            panel.validateAccountFields();

            Jelastic jelastic = panel.generateJelastic();
            JelasticEnvironmentsBrowser browser = new JelasticEnvironmentsBrowser(panel.app,
                    panel.msg.get("CloudDeploymentPropertiesPage.environments"), jelastic,
                    new JelasticEnvironmentsBrowser.CommitToField(panel.environmentField));
            // The browser loads in its constructor; it is shown only if that load succeeded.
            if (!browser.isInitFailed()) {
                panel.app.showWindow(browser);
            }
        } catch (RuntimeException e) {
            panel.eventEngine.post(new ExceptionEvent(panel, e));
        }
    }
}

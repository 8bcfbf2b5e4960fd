package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.ui.common.FieldValueCallback;
import com.telsaria.studio.ui.common.JelasticEnvironmentsBrowser;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.ui.Button;

/**
 * Picker action that opens the environment browser, which writes the chosen value into the panel's
 * URL field.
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
        if (panel.app.isWindowOpen(JelasticEnvironmentsBrowser.class))
            return;

        try {
            // Fields are committed first so the credentials reflect current input. A failure here
            // or in loading is published as an ExceptionEvent instead of propagating.
            panel.commitFields();

            Credentials c = panel.getCredentials();
            JelasticEnvironmentsBrowser browser = new JelasticEnvironmentsBrowser(panel.app,
                    panel.messages.getMessage("CloudDeploymentPropertiesPage.environments"), c,
                    new FieldValueCallback(panel.urlField));
            // The browser loads in its constructor; it is shown only if that load succeeded.
            if (!browser.isLoadFailed()) {
                panel.app.showWindow(browser);
            }
        } catch (RuntimeException e) {
            panel.eventBus.publish(new ExceptionEvent(panel, e));
        }
    }
}

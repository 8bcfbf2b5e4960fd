/*
 * Opens the picker field's value as a URL in a new browser tab; a blank value or a missing page
 * does nothing.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.Page;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class OpenUrlAction extends AbstractPickerField.Action {
    final CloudDeploymentPropertiesPanel panel;

    OpenUrlAction(CloudDeploymentPropertiesPanel panel, String name) {
        super(name);
        this.panel = panel;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent clickEvent, AbstractPickerField pickerField) {
        String value = pickerField.getValue();
        if (StringUtils.isBlank(value)) {
            return;
        }
        Page page = panel.app.getPage();
        if (page != null) {
            if (!StringUtils.startsWith(value, "http")) {
                value = "http://" + value;
            }
            page.open(value, "_blank");
        }
    }
}

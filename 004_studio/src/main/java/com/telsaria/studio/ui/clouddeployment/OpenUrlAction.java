/*
 * Picker action that opens the field's text in a new browser tab. It does nothing when the value
 * is blank or when the panel's app has no page.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.ui.pm.clouddeployment.CloudDeploymentPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.server.Page;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class OpenUrlAction extends PickerField.Action {

    final CloudDeploymentPropertiesPanel panel;

    OpenUrlAction(CloudDeploymentPropertiesPanel panel, String actionName) {
        super(actionName);
        this.panel = panel;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
        String url = field.getValue();
        if (StringUtils.isBlank(url)) {
            return;
        }

        Page page = panel.app.getPage();
        if (page == null) {
            return;
        }
        if (!StringUtils.startsWith(url, "http")) {
            url = "http://" + url;
        }
        page.open(url, "_blank");
    }
}

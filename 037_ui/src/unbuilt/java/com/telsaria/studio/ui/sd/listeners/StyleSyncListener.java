/*
 * Keeps the controller and screen name in step with the path field, deriving both from the path
 * parsed by PathUtils; a null or empty path changes nothing.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.google.common.base.Strings;
import com.telsaria.studio.common.PathUtils;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class StyleSyncListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    StyleSyncListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.updating) {
            return;
        }

        String screenPath = panel.pathField.getValue();
        if (Strings.isNullOrEmpty(screenPath)) {
            return;
        }
        PathUtils pathUtils = PathUtils.parse(screenPath);
        if (panel.isDialogMode()) {
            // The controller name is replaced only in dialog mode.
            panel.controllerField.setValue(pathUtils.getControllerName());
        }

        // The name is overwritten only when it is already non-blank and the field lacks the
        // "inherited" style, so an empty or inherited name stays as it is.
        if (StringUtils.isNotBlank((String) panel.nameField.getValue())
                && !ComponentHelper.containsStyleName(panel.nameField, "inherited")) {
            panel.nameField.setValue(pathUtils.getScreenName());
        }
    }
}

/*
 * String validator that accepts a decimal port number in a fixed range.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.data.validator.AbstractStringValidator;

class PortValidator extends AbstractStringValidator {

    final AdvancedProjectPropertiesPanel panel;

    PortValidator(AdvancedProjectPropertiesPanel panel, String errorMessage) {
        super(errorMessage);
        this.panel = panel;
    }

    protected boolean isValidValue(Object value) {
        return isValidPort((String) value);
    }

    protected boolean isValidPort(String port) {
        try {
            int val = Integer.parseInt(port);
            // Accepts 1 to 65533: "8080" passes, while "0", "65534", "-1" and "abc" fail; a null
            // value also fails, since parseInt throws NumberFormatException for it.
            return val > 0 && val < 65534;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

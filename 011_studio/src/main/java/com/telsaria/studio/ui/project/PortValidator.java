/*
 * Validates port text. The value must parse as a decimal int from 1 to 65533 inclusive; otherwise
 * the message given to the constructor is reported.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.vaadin.data.validator.AbstractStringValidator;

class PortValidator extends AbstractStringValidator {

    private final AdvancedProjectPropertiesPanel owner;

    PortValidator(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String errorMessage) {
        super(errorMessage);
        this.owner = advancedProjectPropertiesPanel;
    }

    protected boolean isValidPort(String value) {
        try {
            int port = Integer.parseInt(value);

            // For example "8080" passes, while "0", "65534", "-1" or "abc" fail.
            return port > 0 && port < 65534;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    protected boolean isValidValue(String value) {
        return isValidPort(value);
    }
}

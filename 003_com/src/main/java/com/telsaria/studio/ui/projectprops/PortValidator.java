/*
 * Validates that a string is a port number, with isValidValue handing the whole check to
 * isValidPort.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.vaadin.data.validator.AbstractStringValidator;

public class PortValidator extends AbstractStringValidator {
    final AdvancedProjectPropertiesPanel owner;

    public PortValidator(AdvancedProjectPropertiesPanel owner, String errorMessage) {
        super(errorMessage);
        this.owner = owner;
    }

    protected boolean isValidPort(String value) {
        // Accepts 1 to 65533. For example, 8080 passes, while 0, 65534, 65535 and any
        // non-numeric text fail.
        int port;
        // parseInt rejects surrounding spaces and values beyond int range, so " 80" or
        // "99999999999" return false here instead of throwing, and a null value also ends in this
        // catch.
        try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return port > 0 && port < (65536 - 2);
    }

    @Override
    protected boolean isValidValue(String value) {
        return isValidPort(value);
    }
}

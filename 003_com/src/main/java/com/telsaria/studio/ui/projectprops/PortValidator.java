package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.vaadin.data.validator.AbstractStringValidator;

class PortValidator extends AbstractStringValidator {
    final AdvancedProjectPropertiesPanel owner;

    PortValidator(AdvancedProjectPropertiesPanel owner, String errorMessage) {
        super(errorMessage);
        this.owner = owner;
    }

    protected boolean isValidPort(String value) {
        int port;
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

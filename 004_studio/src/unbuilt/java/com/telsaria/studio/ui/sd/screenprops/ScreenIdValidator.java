/*
 * Rejects "mainWindow" and "loginWindow" as screen ids, each with its own message. Any value
 * passes while fields are being reloaded or while the id field is disabled. Empty values are
 * checked by the base class.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.common.validation.field.AbstractNotEmptyValidator;

class ScreenIdValidator extends AbstractNotEmptyValidator {
    final ScreenPropertiesPanel owner;

    ScreenIdValidator(ScreenPropertiesPanel owner, String caption) {
        super(caption);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (owner.updating) {
            return true;
        }
        if (!owner.idField.isEnabled()) {
            return true;
        }
        // The error message is set before returning false so that it names the rule that failed.
        if ("mainWindow".equals(value)) {
            setErrorMessage(owner.messages.getMessage("ScreenPropertiesPanel.invalidId"));
            return false;
        }
        if ("loginWindow".equals(value)) {
            setErrorMessage(owner.messages.getMessage("ScreenPropertiesPanel.invalidLoginWindowId"));
            return false;
        }
        return true;
    }
}

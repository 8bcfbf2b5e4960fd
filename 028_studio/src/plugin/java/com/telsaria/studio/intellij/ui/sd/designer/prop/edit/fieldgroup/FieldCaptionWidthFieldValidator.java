package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.intellij.ui.validation.ValueModelValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JComponent;

class FieldCaptionWidthFieldValidator implements ValueModelValidator {
    private JComponent component;

    public FieldCaptionWidthFieldValidator(JComponent component) {
        this.component = component;
    }

    @Override
    public ValidationInfo validate(Object newValue) {
        if (newValue == null) {
            return null;
        }
        String value = String.valueOf(newValue);
        if (StringUtil.isNotEmpty(value)) {
            if (value.startsWith("msg://")) {
                return null;
            } else {
                if (value.endsWith("px")) {
                    // Cuts at the first "px": "120px" becomes "120" and parses, while "10em" keeps
                    // its text and fails.
                    value = value.substring(0, value.indexOf("px"));
                }
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // The message quotes the value after any "px" has been cut off.
                    return new ValidationInfo(String.format("Invalid width value \"%s\".\nShould be integer, integer with \"px\" postfix\nor message pack reference to mentioned above value\n(e.g. msg://sizeValue)", value), component);
                }
            }
        }
        return null;
    }
}

/*
 * Checks the text of a validator's value field against the validator type currently chosen in the
 * same form. The type is read on each check, so changing it changes which parse is applied.
 * Decimal types need a BigDecimal, double types a Double, and min/max an Integer. Blank text and
 * other types always pass.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorTypes;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;

import java.math.BigDecimal;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

class ValueValidator extends AbstractValueModelValidator<String> {

    private final FormPresentationModel<ValidatorModel> presentationModel;

    public ValueValidator(String propertyName, JComponent component,
                          FormPresentationModel<ValidatorModel> presentationModel) {
        super(propertyName, component);
        this.presentationModel = presentationModel;
    }

    @Override
    protected boolean isValidValue(String value) {
        // A type string that maps to no known type gives null and skips all checks.
        ValidatorTypes type = ValidatorTypes.fromString((String) presentationModel.getValue("type"));
        if (type != null) {
            switch (type) {
                case DECIMAL_MIN:
                case DECIMAL_MAX:
                    return isValidDecimalValue(value);
                case DOUBLE_MIN:
                case DOUBLE_MAX:
                    return isValidDoubleValue(value);
                case MIN:
                case MAX:
                    return isValidIntegerValue(value);
            }
        }

        // Types not listed in the switch, and an unset type, accept any value.
        return true;
    }

    private boolean isValidDoubleValue(String value) {
        // The message is set before parsing so that a failed check reports the rule that was
        // applied.
        setErrorMessage(MainResourceBundle.message("fieldDoubleMsg"));
        try {
            // Null, empty or whitespace-only text passes, leaving the value optional.
            if (StringUtils.isNotBlank(value)) {
                new Double(value);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidIntegerValue(String value) {
        setErrorMessage(MainResourceBundle.message("fieldIntegerMsg"));
        try {
            if (StringUtils.isNotBlank(value)) {
                // Integer parsing rejects decimals and overflow, e.g. "1.5" and "2147483648" both
                // fail here.
                new Integer(value);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidDecimalValue(String value) {
        setErrorMessage(MainResourceBundle.message("fieldDecimalMsg"));
        try {
            if (StringUtils.isNotBlank(value)) {
                // BigDecimal accepts exponent forms such as "1e3" but not "NaN", which the double
                // check accepts.
                new BigDecimal(value);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
}

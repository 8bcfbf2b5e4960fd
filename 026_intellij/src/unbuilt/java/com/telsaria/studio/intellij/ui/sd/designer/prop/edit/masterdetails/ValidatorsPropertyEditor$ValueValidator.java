/*
 * Checks the text of a validator's value property against the validator type currently chosen in
 * the same form. The type is read from the presentation model on every check, so a type change
 * affects the next validation. Integer, double and decimal bounds are parsed with the matching
 * Java type; any other type, or a type that does not resolve, accepts the value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel;
import com.telsaria.studio.intellij.ui.validation.AbstractValueModelValidator;

import java.math.BigDecimal;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

class ValueValidator extends AbstractValueModelValidator<String> {

    private final FormPresentationModel<ValidatorModel> presentationModel;

    public ValueValidator(String errorMessage, JComponent component, FormPresentationModel<ValidatorModel> presentationModel) {
        super(errorMessage, component);
        this.presentationModel = presentationModel;
    }

    @Override
    protected boolean isValidValue(String newValue) {
        // With type MIN, "12" passes but "1.5" fails; with DOUBLE_MIN, "1.5" passes; with
        // DECIMAL_MAX, "1e3" passes because BigDecimal accepts exponent notation.
        ValidatorModel.ValidatorTypes type = ValidatorModel.ValidatorTypes.fromString((String) presentationModel.getValue("type"));
        if (type != null) {
            switch (type) {
                case MIN:
                case MAX:
                    return isValidIntegerValue(newValue);
                case DOUBLE_MIN:
                case DOUBLE_MAX:
                    return isValidDoubleValue(newValue);
                case DECIMAL_MIN:
                case DECIMAL_MAX:
                    return isValidDecimalValue(newValue);
            }
        }

        return true;
    }

    /**
     * Each check first sets its own error message, so a failure reports the number kind expected
     * by the current type. Blank text passes, leaving emptiness to the required check.
     */
    private boolean isValidDoubleValue(String value) {
        setErrorMessage(MainResourceBundle.message("fieldDoubleMsg"));
        try {
            if (StringUtils.isNotBlank(value))
                new Double(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidIntegerValue(String value) {
        setErrorMessage(MainResourceBundle.message("fieldIntegerMsg"));
        try {
            // Values outside the int range, such as "3000000000", throw NumberFormatException and
            // fail.
            if (StringUtils.isNotBlank(value))
                new Integer(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidDecimalValue(String value) {
        setErrorMessage(MainResourceBundle.message("fieldDecimalMsg"));
        try {
            if (StringUtils.isNotBlank(value))
                new BigDecimal(value);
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

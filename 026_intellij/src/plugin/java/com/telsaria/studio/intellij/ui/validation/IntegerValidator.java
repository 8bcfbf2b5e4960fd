/*
 * Accepts a value when it is null, an Integer, or a String that parses as an int, and rejects
 * every other type; the parsed number is discarded, since only whether parsing throws matters.
 */
package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

public class IntegerValidator extends AbstractValueModelValidator<Object> {

    public IntegerValidator(final String message, final JComponent component) {
        super(message, component);
    }

    @Override
    protected boolean isValidValue(Object object) {
        if (object == null || object instanceof Integer) return true;
        if (object instanceof String) {
            // Blank strings such as "" or "  " skip parsing and count as valid, so an empty field
            // passes.
            if (StringUtils.isNotBlank((String) object)) {
                try {
                    new Integer((String) object);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public Class<Object> getType() {
        return Object.class;
    }
}

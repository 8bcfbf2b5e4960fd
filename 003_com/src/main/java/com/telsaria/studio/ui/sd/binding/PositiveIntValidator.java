/*
 * Accepts blank strings and any string that parses as an int above zero, and rejects everything
 * else. The message goes to the base validator.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import org.apache.commons.lang.StringUtils;

class PositiveIntValidator extends AbstractStringValidatorExt {
    final DatasourceEditor owner;

    public PositiveIntValidator(DatasourceEditor owner, String message) {
        super(message);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        } else {
            try {
                // For example, 5 passes. 0, -3, 2.5 and numbers beyond int range fail, the last
                // two through the exception.
                return Integer.valueOf(Integer.parseInt(value)) > 0;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }
}

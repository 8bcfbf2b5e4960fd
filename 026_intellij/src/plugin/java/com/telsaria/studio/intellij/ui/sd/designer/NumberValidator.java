/*
 * Checks that a value parses as a number by passing its string form to the supplied parser. A null
 * or blank value passes, and a NumberFormatException from the parser gives the shared number
 * message.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;

import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

class NumberValidator implements SdValidator {

    private Consumer<String> parser;

    NumberValidator(Consumer<String> parser) {
        this.parser = parser;
    }

    @Override
    public String validatePropertyValue(@Nullable Object value) {
        String newStringValue = value != null ? value.toString() : null;
        if (StringUtils.isNotBlank(newStringValue)) {
            try {
                // Only the exception matters and the parsed result is discarded, so
                // Integer::parseInt rejects "1.5" and "99999999999", which is beyond int range.
                parser.accept(newStringValue);
            } catch (NumberFormatException e) {
                return TabularPropertiesEditor.NUMBER_VALIDATION_MESSAGE;
            }
        }
        return null;
    }
}

/*
 * Validates the name typed in the new theme variable window. A name must match the dollar-prefixed
 * pattern and must not already be in the given collection, and the error message is switched to
 * match whichever check failed.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewThemeVariableWindow;
import com.vaadin.data.validator.AbstractStringValidator;

import java.util.Collection;
import java.util.regex.Pattern;

class ThemeVariableNameValidator extends AbstractStringValidator {
    /**
     * A dollar sign, one or more word characters, then any number of hyphen-joined word groups:
     * $brand-color-dark matches, while $-x, $a- and brand do not.
     */
    private final Pattern namePattern = Pattern.compile("^(\\$(\\w+)(-\\w+)*)");
    private Collection<String> existingNames;

    final NewThemeVariableWindow window;

    ThemeVariableNameValidator(NewThemeVariableWindow newThemeVariableWindow, Collection existingNames) {
        super(newThemeVariableWindow.msg.getMessage("NewThemeVariableWindow.nameValidationError"));
        window = newThemeVariableWindow;
        this.existingNames = existingNames;
    }

    /**
     * The format check runs first, so a malformed name that also exists reports the format error.
     * Each failure sets its own message before returning false, so the field shows the reason for
     * the latest failure.
     */
    protected boolean matchesName(String name) {
        boolean matches = namePattern.matcher(name).matches();
        if (!matches) {
            setErrorMessage(window.msg.getMessage("NewThemeVariableWindow.nameValidationError"));
            return false;
        }
        if (existingNames.contains(name)) {
            setErrorMessage(window.msg.getMessage("NewThemeVariableWindow.nameAlreadyExists"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean isValidValue(String value) {
        return matchesName(value);
    }
}

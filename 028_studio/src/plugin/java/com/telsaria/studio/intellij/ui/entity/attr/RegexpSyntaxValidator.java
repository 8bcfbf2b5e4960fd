/*
 * Checks that a non-empty string compiles as a java.util.regex pattern, and accepts null and empty
 * input.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JComponent;

class RegexpSyntaxValidator extends AbstractStringValidator {

    public RegexpSyntaxValidator(JComponent component) {
        super("", component);
    }

    @Override
    protected boolean isValidValue(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            try {
                Pattern.compile(value);
            } catch (PatternSyntaxException e) {
                // The exception text describes the syntax problem and replaces the empty message
                // given to the superclass; "[a-z" fails and "[a-z]+" passes.
                setErrorMessage("Invalid Java regular expression: " + e.getMessage());
                return false;
            }
        }
        return true;
    }
}

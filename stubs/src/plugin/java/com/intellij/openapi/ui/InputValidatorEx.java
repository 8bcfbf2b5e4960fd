// Stand-in for IntelliJ's com.intellij.openapi.ui.InputValidatorEx (not in kotlin-compiler): an input
// validator that also names what is wrong with the input.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

public interface InputValidatorEx extends InputValidator {
    @Nullable
    String getErrorText(String inputString);

    @Override
    default boolean checkInput(String inputString) {
        return getErrorText(inputString) == null;
    }

    @Override
    default boolean canClose(String inputString) {
        return checkInput(inputString);
    }
}

// Stand-in for IntelliJ's com.intellij.openapi.ui.InputValidator (not in kotlin-compiler): the check an
// input dialog runs on what the user typed.
package com.intellij.openapi.ui;

public interface InputValidator {
    boolean checkInput(String inputString);

    boolean canClose(String inputString);
}

// Stand-in for IntelliJ's com.intellij.openapi.ui.ValidationInfo (IDE platform, not in
// kotlin-compiler): the message a dialog's doValidate gives when its input is not acceptable.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

public final class ValidationInfo {
    @NotNull
    public final String message;

    public ValidationInfo(@NotNull String message) {
        this.message = message;
    }
}

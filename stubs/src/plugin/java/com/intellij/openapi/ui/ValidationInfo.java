// Stand-in for IntelliJ's com.intellij.openapi.ui.ValidationInfo (IDE platform, not in
// kotlin-compiler): the message a dialog's doValidate gives when its input is not acceptable, and the
// component it is about.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValidationInfo {
    @NotNull
    public final String message;
    @Nullable
    public final JComponent component;

    public ValidationInfo(@NotNull String message) {
        this(message, null);
    }

    public ValidationInfo(@NotNull String message, @Nullable JComponent component) {
        this.message = message;
        this.component = component;
    }
}

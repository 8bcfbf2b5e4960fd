/*
 * Contract for checking a dialog component, returning a ValidationInfo describing a problem, or
 * null.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public interface DialogElementValidator<T extends JComponent> {
    @Nullable
    ValidationInfo validate();
}

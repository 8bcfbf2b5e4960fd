// Stand-in for IntelliJ's com.intellij.openapi.ui.ComponentValidator (not in kotlin-compiler): attached to
// a component, it shows the current validation problem on it (a red border and the message as tool
// tip) and clears it when given null.
package com.intellij.openapi.ui;

import java.awt.Color;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.Nullable;

/**
 * Marks the installed component with a red line border and the message as its tool tip, where the
 * IDE shows a popup; null puts back the border and tool tip read at install.
 */
public class ComponentValidator {
    private static final String KEY = "ComponentValidator";

    private JComponent component;
    private Border originalBorder;
    private String originalToolTip;

    /**
     * This stub ignores parentDisposable.
     */
    public ComponentValidator(Disposable parentDisposable) {
    }

    public static Optional<ComponentValidator> getInstance(@Nullable JComponent component) {
        return component == null ? Optional.empty()
                : Optional.ofNullable((ComponentValidator) component.getClientProperty(KEY));
    }

    public ComponentValidator installOn(JComponent component) {
        this.component = component;
        this.originalBorder = component.getBorder();
        this.originalToolTip = component.getToolTipText();
        component.putClientProperty(KEY, this);
        return this;
    }

    public void updateInfo(@Nullable ValidationInfo info) {
        if (component == null) {
            return;
        }
        if (info == null) {
            component.setBorder(originalBorder);
            component.setToolTipText(originalToolTip);
        } else {
            Color color = DialogWrapper.ERROR_FOREGROUND_COLOR;
            component.setBorder(originalBorder == null ? BorderFactory.createLineBorder(color)
                    : BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), originalBorder));
            component.setToolTipText(info.message);
        }
        component.repaint();
    }
}
